package org.belvinex.commande

import android.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Le démarrage de l'appli dans Robolectric (son hôte ici), contre le téléphone de -Dtelephone :
 * imprime chaque nouvel écran, appuie sur les touches de -Dtouches (libellés ou actions, séparés
 * par « , » ; un libellé de la liste des livres ouverte choisit ce livre), puis s'arrête.
 * Hors des tests de `mvn test` : mvn test -Dtest=Lanceur -Dtelephone=127.0.0.1:8765 -Dtouches=…
 */
@RunWith(RobolectricTestRunner::class)
class Lanceur {

    @Test fun lancer() {
        reglerAdresse(System.getProperty("telephone") ?: "127.0.0.1:${ClientTelephone.PORT_DEFAUT}")
        val controleur = Robolectric.buildActivity(ActivitePrincipale::class.java).setup()
        val a = controleur.get()
        var vu: Menus.Menu? = null
        var messages = 0
        fun suivre(ms: Long, fini: () -> Boolean = { false }) = try {
            attendre("", ms) {
                a.menuAffiche?.takeIf { it != vu }?.let { m ->
                    vu = m
                    println("\n== ${m.titre}\n   ${m.info.replace("\n", "\n   ")}")
                    for (b in m.boutons + m.bas) println("   [${b.libelle.replace("\n", " ")}] ${b.action}")
                }
                if (ShadowToast.shownToastCount() > messages) {
                    messages = ShadowToast.shownToastCount()
                    println("   « ${ShadowToast.getTextOfLatestToast()} »")
                }
                fini()
            }
        } catch (_: IllegalStateException) {}
        suivre(20_000) { a.touches().isNotEmpty() }
        for (nom in System.getProperty("touches", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            println("\n>> $nom")
            val liste = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            val livre = liste?.takeIf { it.isShowing }?.let { shadowOf(it).items.map(Any::toString).indexOf(nom) } ?: -1
            if (livre >= 0) shadowOf(liste).clickOnItem(livre) else toucher(a.touche(nom))
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }
                ?.let { d -> shadowOf(d).items?.forEach { println("   - $it") } }
            suivre(2_000)
        }
        suivre(2_000)
        controleur.destroy()
    }
}
