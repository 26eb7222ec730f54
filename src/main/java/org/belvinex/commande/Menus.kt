/*
 * Builds the remote-control screens as plain data (Menu holding Bouton lists) from the state the
 * phone reports; nothing is stored, so every call builds a fresh menu. Control enters through
 * pour: a null state gives the search screen, a running traitement gives a screen with only its
 * progress, a linked TV with a known context goes to avecTele, and everything else goes to
 * sansTele. Each button's action string carries its route: t prefixes a key name with
 * "tele-touche-", p passes the command unchanged, and the local-… constants stay inside the app.
 * The cadence helper formats milliseconds with one truncated decimal, so 2500 shows "2,5 s", 3000
 * shows "3 s" and 2050 shows "2,0 s".
 */
package org.belvinex.commande

import java.util.Locale

/**
 * LES MENUS de la télécommande, construits à partir de l'état que le téléphone envoie.
 *
 * Familles d'actions :
 *  - « local-… » et « zone-defilement » : traitées par l'appli elle-même ;
 *  - « tele-touche-… » : une touche transmise à l'écran TV ;
 *  - autre chose : la commande part telle quelle vers le téléphone.
 */
object Menus {

    /**
     * Each colour is written as a hex Long literal and narrowed with toInt(), which keeps the low
     * 32 bits. Any value with the top bit set therefore becomes a negative Int. BLANC is the
     * default colour of every button.
     */
    const val BLANC = 0xFF2E2E2E.toInt()
    const val BLEU = 0xFF1565C0.toInt()
    const val JAUNE = 0xFFF9A825.toInt()
    const val ROUGE = 0xFFC62828.toInt()
    const val VERT = 0xFF2E7D32.toInt()

    /** Bouton qui envoie une touche à l'écran TV. */
    private fun t(libelle: String, touche: String, couleur: Int = BLANC, large: Boolean = false, repete: Boolean = false) =
        Bouton(libelle, "tele-touche-$touche", couleur, large, repete)

    /** Bouton dont l'action est la commande elle-même. */
    private fun p(libelle: String, commande: String, couleur: Int = BLANC, large: Boolean = false, repete: Boolean = false) =
        Bouton(libelle, commande, couleur, large, repete)

    /**
     * One touchable key. Its action is routed only by its prefix. The repete flag is set here only
     * on zoom, contrast, scroll and step keys. A poids above 1f marks the dominant key of a
     * screen: 1.6f for the book selector, 2f for recapture PHOTO and 4f for capture PHOTO and the
     * scroll zone. Only the PAGE N°/CAPTURE key gets largeur = 2f, applied through copy().
     */
    data class Bouton(
        val libelle: String,
        val action: String,
        val couleur: Int = BLANC,
        val large: Boolean = false,
        val repete: Boolean = false,
        /** Part relative du bouton (1f = normale). */
        val poids: Float = 1f,
        /** Sous-titre facultatif, en petite ligne sous le libellé. */
        val sousTitre: String = "",
        /** Largeur relative du bouton (1f = normale). */
        val largeur: Float = 1f,
    )

    /**
     * One whole screen. The search and processing screens pass an empty button list, so the
     * default of 2 columns does nothing there. Screens whose PHOTO subtitle already repeats the
     * title and info set sansEntete so the text is not shown twice. No menu built here fills bas.
     */
    data class Menu(
        val titre: String,
        val info: String,
        val boutons: List<Bouton>,
        /** Colonnes de la grille (1 = une pile). */
        val colonnes: Int = 2,
        /** Sans bandeau « TITRE + info ». */
        val sansEntete: Boolean = false,
        /** Rangée d'actions à part, sous le reste ; vide = aucune. */
        val bas: List<Bouton> = emptyList(),
    )

    /** Ouvre la liste des livres. */
    const val LISTE_LIVRES = "local-livres"

    /** Aucune action. */
    const val RIEN = "local-rien"

    /** Referme le panneau d'options et revient à la lecture. */
    const val FERMER_REGLAGES = "local-lecture"

    /** Ouvre le panneau d'options de la lecture. */
    const val OUVRIR_REGLAGES = "local-reglages"

    /** La zone de défilement de la lecture. */
    const val ZONE_DEFILEMENT = "zone-defilement"

    /** Le menu affiché pendant la recherche du téléphone ; `avis` remplace le message par défaut. */
    fun recherche(avis: String, nom: String): Menu = Menu(
        "RECHERCHE DE BELVINEX…",
        avis.ifEmpty {
            "Le téléphone BelviNex ${if (nom.isNotEmpty()) "« $nom » " else ""}" +
                "doit être allumé, sur le même Wi-Fi."
        },
        emptyList(), 1,
    )

    /** Le prochain affichage de la lecture, d'après l'affichage actuel en fin d'info. */
    fun affichageSuivant(info: String): String {
        // The text after the last " · " names the current display. With no separator, the given
        // default returns "", so "Atlas · p. 3 · texte" yields "texte" while plain "Atlas" yields
        // "".
        val etat = info.substringAfterLast(" · ", "")
        // The label returned is the next mode in the cycle inversé → noir et blanc → texte →
        // inversé. Matching is exact and case-sensitive, so any other ending lists all three
        // modes.
        return when (etat) {
            "inversé" -> "N/B"
            "noir et blanc" -> "TEXTE"
            "texte" -> "INVERSÉ"
            else -> "N/B · TEXTE · INVERSÉ"
        }
    }

    /** Le titre d'un livre, son nombre de pages et s'il est terminé. */
    fun libelleLivre(l: ClientTelephone.Livre): String {
        // ifBlank also replaces titles made only of whitespace, not just empty ones.
        val titre = l.titre.ifBlank { "Sans titre" }
        // A negative page count means the count is left out entirely. The plural is added only
        // above 1, so 0 gives " · 0 page", 1 gives " · 1 page" and 2 gives " · 2 pages".
        val pages = if (l.pages >= 0) " · ${l.pages} page${if (l.pages > 1) "s" else ""}" else ""
        val fini = if (l.termine) " · ✓ terminé" else ""
        // For example, title "Atlas" with 12 pages, finished, gives "Atlas · 12 pages · ✓
        // terminé".
        return titre + pages + fini
    }

    /** Le menu à servir pour cet état ; `null` = pas encore relié, on cherche le téléphone. Les
     *  livres ne servent qu'à l'écran de la liste. */
    fun pour(e: ClientTelephone.Etat?, reglages: Boolean = false, livres: List<ClientTelephone.Livre> = emptyList()): Menu {
        // No state yet, so this shows a fixed search text. Unlike recherche(), it takes no notice
        // and no phone name.
        if (e == null) {
            return Menu("RECHERCHE DE BELVINEX…",
                "Le téléphone BelviNex doit être allumé, sur le même Wi-Fi.",
                emptyList())
        }
        // Processing comes before any TV or phone screen and hides every key until traitement
        // becomes empty again.
        if (e.traitement.isNotEmpty()) {
            // Pendant un traitement, aucune touche : seul l'avancement s'affiche.
            val pct = if (e.avancementTraitement >= 0f) " · ${(e.avancementTraitement * 100).toInt()} %" else ""
            // avancementTraitement is taken as a fraction and truncated, so 0.456 shows " · 45 %".
            // Any negative value drops the percentage and leaves only the processing name.
            return Menu("TRAITEMENT EN COURS", "${e.traitement}$pct\nPatientez : les touches reviennent à la fin.", emptyList())
        }
        // The TV path needs both the link flag and a non-empty context. A linked TV with an empty
        // ctxTele still gets the phone-only menu keyed on ecran. reglages and livres matter only
        // on the TV path.
        return if (e.teleReliee && e.ctxTele.isNotEmpty()) avecTele(e, reglages, livres) else sansTele(e)
    }

    /** Les deux touches de cadence ; leur sous-titre donne la cadence actuelle en secondes. */
    private fun cadence(e: ClientTelephone.Etat) = arrayOf(
        Bouton("CADENCE −", "cadence-",
            sousTitre = e.cadence.let { "${it / 1000}${if (it % 1000 == 0L) "" else ",${it % 1000 / 100}"} s" }),
        Bouton("CADENCE +", "cadence+",
            sousTitre = e.cadence.let { "${it / 1000}${if (it % 1000 == 0L) "" else ",${it % 1000 / 100}"} s" }))

    /**
     * This joins the book name and the folio, so "Atlas" with folio 12 gives "Atlas · page 12". A
     * blank book and a null folio give "", and the callers' takeIf(isNotBlank) then leaves the
     * PHOTO subtitle without a second line.
     */
    private fun page(e: ClientTelephone.Etat) =
        (if (e.livre.isBlank()) "" else "${e.livre} · ") + (e.folio?.let { "page $it" } ?: "")

    /**
     * Maps each TV context to keys, most of them sent as key names. The same key means different
     * things per screen: DPAD_DOWN zooms out in the magnifiers but scrolls down in "loupeocr-vue",
     * and "0" toggles inversion. reglages matters only in the two reading contexts, where it swaps
     * the reading keys for the options panel. That panel returns with FERMER_REGLAGES and labels
     * its display key with affichageSuivant(info).
     */
    private fun avecTele(e: ClientTelephone.Etat, reglages: Boolean, livres: List<ClientTelephone.Livre>): Menu {
        // infoTele is shown as the menu text. In the "livres" context it is also parsed for the
        // selected book.
        val info = e.infoTele
        // Contexts are matched exactly. Any unknown one falls through to a menu titled with its
        // upper-cased name.
        return when (e.ctxTele) {
            "accueil" -> Menu("ACCUEIL", info, listOf(
                t("CONTINUER LA LECTURE", "MEDIA_PLAY_PAUSE", large = true),
                t("MES LIVRES", "PROG_GREEN", VERT, true),
                t("LOUPE", "PROG_BLUE", BLEU),
                t("LOUPE AUDIO", "PROG_YELLOW", JAUNE),
            ), colonnes = 2)
            // Couverture et recapture partagent le même écran ; seuls le titre et le texte changent.
            "reprise", "couverture" -> {
                // Both contexts share one layout. Only recapture replaces infoTele with e.reprise
                // as its text.
                val reprise = e.ctxTele == "reprise"
                val titre = if (reprise) "RECAPTURE" else "COUVERTURE"
                val texte = if (reprise) e.reprise else info
                // The PHOTO subtitle is the title, then a newline and the text only when that text
                // is not blank.
                Menu(titre, texte, listOf(
                    Bouton("PHOTO", "tele-touche-PROG_GREEN", VERT, large = true, poids = 2f,
                        sousTitre = titre + (texte.takeIf(String::isNotBlank)?.let { "\n$it" } ?: "")),
                    t("ZOOM −", "DPAD_DOWN", repete = true),
                    t("ZOOM +", "DPAD_UP", repete = true),
                    t("ANNULER", "PROG_RED", ROUGE, true),
                ), sansEntete = true)
            }
            // Le titre lu sur la couverture : l'adopter, garder l'actuel ou reprendre la photo.
            "couverture-titre" -> Menu(
                "TITRE DU LIVRE",
                if (e.couvTitreLu.isNotEmpty()) "Lu : « ${e.couvTitreLu} »" else "Aucun titre lu",
                buildList {
                    // Adopting is offered only when the cover reading produced a title.
                    // DPAD_CENTER confirms it on the TV.
                    if (e.couvTitreLu.isNotEmpty()) {
                        add(t("ADOPTER LE TITRE LU", "DPAD_CENTER", VERT, true))
                    }
                    // A blank current title is shown as "sans titre" in the label only. The key
                    // still sends PROG_RED.
                    add(t("GARDER « ${e.couvTitreActuel.ifBlank { "sans titre" }} »", "PROG_RED", ROUGE, true))
                    add(t("REPRENDRE LA PHOTO", "PROG_BLUE", BLEU, true))
                })
            // L'info commence par l'identifiant du livre sélectionné, suivi de « | » et de son libellé.
            "livres" -> {
                // infoTele is expected as "id|label", so "42|Atlas" gives 42. A non-numeric prefix
                // or a missing '|' gives null here.
                val courant = info.substringBefore('|').toIntOrNull()
                // A book in the list with this id is shown through libelleLivre, which adds its
                // page count and finished mark. Otherwise the text after '|' is used. That text is
                // the whole info when there is no '|', and "…" when it is blank.
                val ouvert = livres.firstOrNull { it.id == courant }?.let(::libelleLivre)
                    ?: info.substringAfter('|').ifBlank { "…" }
                // The header text is empty because the selector key itself shows the book. That
                // key opens the list only when more than one book is known; otherwise its action
                // is RIEN.
                Menu("MES LIVRES", "", listOf(
                    // Le livre sélectionné ; touché, il ouvre la liste s'il y en a d'autres.
                    Bouton(
                        (if (livres.size > 1) "▼  " else "") + ouvert,
                        if (livres.size > 1) LISTE_LIVRES else RIEN,
                        large = true, poids = 1.6f,
                    ),
                    t("LIRE CE LIVRE", "DPAD_CENTER", large = true),
                    t("CAPTURER CE LIVRE", "PROG_GREEN", VERT),
                    t("COUVERTURE", "PROG_BLUE", BLEU),
                    t("FERMER", "PROG_RED", ROUGE, true),
                ))
            }
            "page-n" -> Menu("ALLER À LA PAGE", info, listOf(
                t("1", "1"),
                t("2", "2"),
                t("3", "3"),
                t("4", "4"),
                t("5", "5"),
                t("6", "6"),
                t("7", "7"),
                t("8", "8"),
                t("9", "9"),
                t("EFFACER", "DEL"),
                t("0", "0"),
                t("ALLER", "DPAD_CENTER", VERT),
                t("ANNULER", "BACK", ROUGE, true),
            ), colonnes = 3)
            "loupeocr" -> Menu("LOUPE AUDIO", info, listOf(
                t("▶ LIRE", "SPACE", VERT, true),
                t("■ SILENCE", "MEDIA_STOP"),
                p("1 PAGE / 2 PAGES", "page-unique"),
                t("ZOOM −", "DPAD_DOWN", repete = true),
                t("ZOOM +", "DPAD_UP", repete = true),
                t("INVERSÉ", "0", BLEU),
                t("LAMPE", "PROG_YELLOW", JAUNE),
                t("ACCUEIL", "PROG_RED", ROUGE, true),
            ))
            "loupeocr-vue" -> Menu("LOUPE AUDIO · PAGE LUE", info, listOf(
                t("▶ LIRE / SILENCE", "SPACE", VERT, true),
                t("TEXTE / IMAGE", "PROG_BLUE", BLEU),
                t("▲ HAUT", "DPAD_UP", repete = true),
                t("▼ BAS", "DPAD_DOWN", repete = true),
                t("ZOOM −", "1", repete = true),
                t("ZOOM +", "3", repete = true),
                t("⚙ RÉGLAGES (photo)", "SETTINGS"),
                t("CAPTURE", "PROG_YELLOW", JAUNE, true),
                t("ACCUEIL", "PROG_RED", ROUGE, true),
            ))
            "loupe" -> Menu("LOUPE", info, listOf(
                t("ZOOM −", "DPAD_DOWN", repete = true),
                t("ZOOM +", "DPAD_UP", repete = true),
                t("CONTRASTE −", "7", repete = true),
                t("CONTRASTE +", "9", repete = true),
                t("INVERSÉ", "0", BLEU),
                t("LAMPE", "PROG_YELLOW", JAUNE),
                t("ACCUEIL", "PROG_RED", ROUGE, true),
            ))
            "parametres" -> Menu("PARAMÈTRES", info, listOf(
                t("+  ▶", "DPAD_RIGHT", repete = true),
                t("▲", "DPAD_UP"),
                t("−  ◀", "DPAD_LEFT", repete = true),
                t("▼", "DPAD_DOWN"),
                t("OK", "DPAD_CENTER", VERT, true),
                t("FERMER", "BACK", ROUGE, true),
            ))
            "capture" -> Menu("CAPTURE", info.ifEmpty { page(e) }, listOf(
                // La touche qui compte est la plus grande ; son sous-titre reprend l'info ou la page.
                Bouton("PHOTO", "tele-touche-PROG_GREEN", VERT, large = true, poids = 4f,
                    sousTitre = "CAPTURE" + (info.ifEmpty { page(e) }.takeIf(String::isNotBlank)?.let { "\n$it" } ?: "")),
                t("AUTO", "8"),
                t("LOT", "PROG_BLUE", BLEU),
                *cadence(e),
                t("ZOOM −", "DPAD_DOWN", repete = true),
                t("ZOOM +", "DPAD_UP", repete = true),
                t("LAMPE", "PROG_YELLOW", JAUNE),
                t("PAGES", "BACK"),
                t("FIN DE CAPTURE", "PROG_RED", ROUGE, true),
            ), sansEntete = true)
            // La lecture et son panneau d'options.
            "lecture", "lecture-voix" -> if (reglages) Menu(
                "OPTIONS",
                info,
                listOf(
                    t("PARAMÈTRES (écran TV)", "PROG_YELLOW", JAUNE, true),
                    t("AFFICHAGE : ${affichageSuivant(info)}", "PROG_BLUE", BLEU, true),
                    t("ZOOM −", "MEDIA_REWIND", repete = true),
                    t("ZOOM +", "MEDIA_FAST_FORWARD", repete = true),
                    Bouton("◀ RETOUR À LA LECTURE", FERMER_REGLAGES, large = true),
                )) else Menu(
                if (e.ctxTele == "lecture-voix") "LECTURE À VOIX HAUTE" else "LECTURE",
                info,
                listOf(
                    t("ACCUEIL", "PROG_RED", ROUGE, true),
                    Bouton("OPTIONS", OUVRIR_REGLAGES, JAUNE),
                    t(if (e.ctxTele == "lecture-voix") "■ STOP" else "▶ AUDIO", "SPACE"),
                    Bouton("DÉFILEMENT OU CLIC", ZONE_DEFILEMENT, large = true, poids = 4f),
                    t("◀", "DPAD_LEFT"),
                    t(if (e.retourCapture) "CAPTURE" else "PAGE N°", "PROG_GREEN", VERT).copy(largeur = 2f),
                    t("▶", "DPAD_RIGHT"),
                ), colonnes = 3)
            // Écran inconnu : son nom en titre et un retour à l'accueil.
            else -> Menu(e.ctxTele.uppercase(Locale.ROOT), info, listOf(
                t("ACCUEIL", "PROG_RED", ROUGE, true),
            ))
        }
    }

    /** Téléphone seul : les commandes partent directement vers le téléphone. */
    private fun sansTele(e: ClientTelephone.Etat): Menu = when (e.ecran) {
        "accueil" -> Menu("ACCUEIL (téléphone)", e.livre, listOf(
            p("CONTINUER LA LECTURE", "lire", large = true),
            p("CAPTURER", "capturer", VERT, true),
            p("LOUPE", "loupe", BLEU),
            p("LOUPE AUDIO", "loupeocr", JAUNE),
        ))
        "capture" -> Menu("CAPTURE (téléphone)", e.guidage.ifEmpty { page(e) },
            listOf(
                Bouton("PHOTO", "capture", VERT, large = true, poids = 4f,
                    sousTitre = "CAPTURE (téléphone)" +
                        (e.guidage.ifEmpty { page(e) }.takeIf(String::isNotBlank)?.let { "\n$it" } ?: "")),
                p("AUTO", "auto"),
                p("LOT", "lot", BLEU),
                *cadence(e),
                p("ZOOM −", "zoom-", repete = true),
                p("ZOOM +", "zoom+", repete = true),
                p("LAMPE", "torche", JAUNE, true),
                p("FIN DE CAPTURE", "fin", ROUGE, true),
            ), sansEntete = true)
        "reprise" -> Menu("RECAPTURE (téléphone)", e.reprise,
            buildList {
                // On the phone side the PHOTO key sends "capture". Its subtitle adds e.reprise on
                // a second line only when that text is not blank.
                add(Bouton("PHOTO", "capture", VERT, large = true, poids = 2f,
                    sousTitre = "RECAPTURE (téléphone)" + (e.reprise.takeIf(String::isNotBlank)?.let { "\n$it" } ?: "")))
                add(p("ZOOM −", "zoom-", repete = true))
                add(p("ZOOM +", "zoom+", repete = true))
                // Saving despite the check is offered only when the phone reports repriseForcable.
                // Otherwise the only way out is ANNULER.
                if (e.repriseForcable) {
                    add(p("ENREGISTRER QUAND MÊME", "forcer-reprise", JAUNE, true))
                }
                // ANNULER is always added last, after the optional force key.
                add(p("ANNULER", "annuler-reprise", ROUGE, true))
            },
            sansEntete = true)
        "couverture" -> if (e.couvEtape == "titre") Menu(
            "TITRE DU LIVRE",
            if (e.couvTitreLu.isNotEmpty()) "Lu : « ${e.couvTitreLu} »" else "Aucun titre lu",
            buildList {
                // This mirrors the TV "couverture-titre" screen, but the phone reaches it through
                // ecran "couverture" with couvEtape "titre". Every other step shows only PHOTO and
                // ANNULER. The adopt key appears only when a title was read.
                if (e.couvTitreLu.isNotEmpty()) {
                    add(p("ADOPTER LE TITRE LU", "couverture-adopter", VERT, true))
                }
                // As on the TV screen, a blank current title is displayed as "sans titre", while
                // the command stays "couverture-garder".
                add(p("GARDER « ${e.couvTitreActuel.ifBlank { "sans titre" }} »", "couverture-garder", ROUGE, true))
                add(p("REPRENDRE LA PHOTO", "couverture-reprendre", BLEU, true))
            }) else Menu("COUVERTURE (téléphone)", "", listOf(
            p("PHOTO", "capture", VERT, true),
            p("ANNULER", "annuler-couverture", ROUGE, true),
        ))
        "loupe" -> Menu("LOUPE (téléphone)", "", listOf(
            p("ZOOM −", "zoom-", repete = true),
            p("ZOOM +", "zoom+", repete = true),
            p("INVERSÉ", "inverse", BLEU),
            p("LAMPE", "torche", JAUNE),
            p("ACCUEIL", "accueil", ROUGE, true),
        ))
        "loupeocr" -> Menu("LOUPE AUDIO (téléphone)", "", listOf(
            p("▶ LIRE", "capture", VERT, true),
            p("■ SILENCE", "silence"),
            p("CAPTURE", "nouvelle"),
            p("1 PAGE / 2 PAGES", "page-unique"),
            p("ZOOM −", "zoom-", repete = true),
            p("ZOOM +", "zoom+", repete = true),
            p("INVERSÉ", "inverse", BLEU),
            p("LAMPE", "torche", JAUNE),
            p("ACCUEIL", "accueil", ROUGE, true),
        ))
        "lecture" -> Menu("LECTURE (téléphone)", page(e), listOf(
            p("◀ PAGE", "page-"),
            p("PAGE ▶", "page+"),
            p("▶ AUDIO / ■ ARRÊTER", "lire-page", large = true),
            p("RECAPTURER CETTE PAGE", "recapturer", large = true),
            p("ACCUEIL", "accueil", ROUGE, true),
        ))
        else -> Menu("TÉLÉPHONE", "Écran non piloté à distance", listOf(
            p("ACCUEIL", "accueil", ROUGE, true),
        ))
    }
}
