package org.belvinex.commande;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_fond = 2130771968;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130837504;

    public static int ic_launcher_foreground = 2130837505;

    public static int ic_launcher_round = 2130837506;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2130903040;
  }
}
