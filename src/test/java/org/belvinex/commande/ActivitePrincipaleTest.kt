package org.belvinex.commande

import android.app.AlertDialog
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import telephone.TelephoneFactice
import java.time.Duration

/** Les tâches de l'appli, de son démarrage, contre le téléphone factice. */
@RunWith(RobolectricTestRunner::class)
class ActivitePrincipaleTest {

    private var telephone = TelephoneFactice(0)
    private lateinit var controleur: ActivityController<ActivitePrincipale>
    private val a get() = controleur.get()
    private val memoire get() = RuntimeEnvironment.getApplication().getSharedPreferences("liaison", Context.MODE_PRIVATE)

    @Before fun adresse() = reglerAdresse("127.0.0.1:${telephone.port()}")

    @After fun fin() {
        if (::controleur.isInitialized && !a.isDestroyed) controleur.destroy()
        telephone.arreter()
    }

    private fun demarrer(): ActivitePrincipale {
        controleur = Robolectric.buildActivity(ActivitePrincipale::class.java).setup()
        return a
    }

    /** Le téléphone relié à sa TV, dans ce contexte. */
    private fun tv(contexte: String, info: String = "") {
        telephone.regler("teleReliee", "true")
        telephone.regler("ctxTele", contexte)
        telephone.regler("infoTele", info)
    }

    private fun attendreTitre(titre: String) = attendre("écran $titre") { a.menuAffiche?.titre == titre }

    private fun attendreActions(vararg actions: String) =
        attendre("actions ${actions.toList()}") { telephone.actions() == actions.toList() }

    @Test fun demarrage_montreLaRecherche() {
        telephone.arreter()
        demarrer()
        assertEquals(Menus.recherche("", ""), a.menuAffiche)
        assertTrue(a.touches().isEmpty())
    }

    @Test fun sortie_arreteLaRechercheEtLibereLeVerrou() {
        telephone.arreter()
        val wifi = demarrer().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        assertEquals(1, shadowOf(wifi).activeLockCount)
        controleur.destroy()
        assertEquals(0, shadowOf(wifi).activeLockCount)
    }

    @Test fun modeLibre_relieEtMemoriseLeTelephone() {
        telephone.regler("ecran", "loupe")
        demarrer()
        attendreTitre("LOUPE (téléphone)")
        assertEquals("factice", a.client.telephoneLie)
        assertEquals("Téléphone factice", a.client.nomTelephone)
    }

    @Test fun ajoutDAppareil_recoitLaCleEtRelie() {
        telephone.regler("mode", "ajout")
        demarrer()
        attendreTitre("ACCUEIL (téléphone)")
        assertTrue(memoire.getString("cle", "")!!.isNotEmpty())
    }

    @Test fun avisDeLaRecherche_refusPuisPlusieursEnAjout() {
        telephone.regler("mode", "ferme")
        demarrer()
        attendre("avis de refus") { a.menuAffiche?.info?.contains("ne connaît pas encore cette télécommande") == true }
        val autre = TelephoneFactice(0)
        try {
            autre.regler("mode", "ajout")
            autre.regler("id", "autre")
            telephone.regler("mode", "ajout")
            a.client.adressesNsd.add("127.0.0.1:${autre.port()}")
            attendre("avis d'ajouts multiples") { a.menuAffiche?.info?.startsWith("Plusieurs téléphones BelviNex") == true }
            assertEquals("RECHERCHE DE BELVINEX…", a.menuAffiche?.titre)
        } finally { autre.arreter() }
    }

    @Test fun telephoneMemorise_seulCeluiLaEstPrisEtSonAbsenceSignalee() {
        memoire.edit().putString("telephone", "mien").putString("nomTelephone", "Mien").commit()
        telephone.regler("mode", "ajout")
        demarrer()
        attendre("téléphone introuvable", 30_000) {
            a.menuAffiche?.info?.startsWith("Le téléphone « Mien » est introuvable ; Téléphone factice accepte") == true
        }
        telephone.regler("id", "mien")
        attendreTitre("ACCUEIL (téléphone)")
    }

    @Test fun ecrans_tvEtTelephoneDessinentLeursTouches() {
        tv("lecture", "Atlas · p. 3")
        demarrer()
        attendreTitre("LECTURE")
        assertEquals("Atlas · p. 3", a.menuAffiche?.info)
        assertEquals(7, a.touches().size)
        // Une touche large seule sur sa rangée ; la hauteur d'une rangée suit le poids ; PAGE N° est double.
        val zone = a.touche(Menus.ZONE_DEFILEMENT).parent as LinearLayout
        assertEquals(1, zone.childCount)
        assertEquals(4f, (zone.layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals(3, (a.touche("PAGE N°").parent as LinearLayout).childCount)
        assertEquals(2f, (a.touche("PAGE N°").layoutParams as LinearLayout.LayoutParams).weight)

        telephone.regler("teleReliee", "false")
        telephone.regler("ecran", "capture")
        attendreTitre("CAPTURE (téléphone)")
        assertEquals(listOf("capture", "auto", "lot", "cadence-", "cadence+", "zoom-", "zoom+", "torche", "fin"),
            a.touches().map { (it.tag as Menus.Bouton).action })
    }

    @Test fun touches_telephoneEtTvPartentEtLeMessageSAffiche() {
        telephone.regler("ecran", "lecture")
        demarrer()
        attendreTitre("LECTURE (téléphone)")
        toucher(a.touche("PAGE ▶"))
        attendreActions("page+")
        attendre("message") { ShadowToast.getTextOfLatestToast() == "Reçu : page+" }

        tv("loupe")
        attendreTitre("LOUPE")
        toucher(a.touche("INVERSÉ"))
        attendreActions("page+", "tele-touche-0")
    }

    @Test fun toucheTenue_repeteLEnvoi() {
        telephone.regler("ecran", "loupe")
        demarrer()
        attendreTitre("LOUPE (téléphone)")
        val zoom = a.touche("zoom+")
        poser(zoom, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ActivitePrincipale.PAS_REPETITION))
        poser(zoom, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        attendreActions("zoom+", "zoom+", "zoom+", "zoom+")
    }

    @Test fun telephonePerdu_rechercheEtRetourDesTouches() {
        demarrer()
        attendreTitre("ACCUEIL (téléphone)")
        val port = telephone.port()
        telephone.arreter()
        attendre("recherche") { a.menuAffiche == Menus.pour(null) }
        assertTrue(a.touches().isEmpty())
        telephone = TelephoneFactice(port)
        attendreTitre("ACCUEIL (téléphone)")
    }

    @Test fun options_ouvertesPuisRetourALaLecture() {
        tv("lecture", "Atlas · texte")
        demarrer()
        attendreTitre("LECTURE")
        toucher(a.touche("OPTIONS"))
        assertEquals("OPTIONS", a.menuAffiche?.titre)
        a.touche("AFFICHAGE : INVERSÉ")
        toucher(a.touche(Menus.FERMER_REGLAGES))
        assertEquals("LECTURE", a.menuAffiche?.titre)
        assertTrue(telephone.actions().isEmpty())
    }

    @Test fun listeDesLivres_leLivreChoisiEstAtteintParLesFleches() {
        tv("livres", "2|Contes")
        telephone.regler("livres", "1:Atlas:12:oui;2:Contes:3:non;3:Fables:-1:non;4:Mythes:1:non")
        demarrer()
        attendreTitre("MES LIVRES")
        toucher(a.touche(Menus.LISTE_LIVRES))
        val liste = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(listOf("Atlas · 12 pages · ✓ terminé", "Contes · 3 pages", "Fables", "Mythes · 1 page"),
            shadowOf(liste).items.map { it.toString() })
        shadowOf(liste).clickOnItem(3)
        attendreActions("tele-touche-DPAD_DOWN", "tele-touche-DPAD_DOWN")
        toucher(a.touche(Menus.LISTE_LIVRES))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        attendreActions("tele-touche-DPAD_DOWN", "tele-touche-DPAD_DOWN", "tele-touche-DPAD_UP")
    }

    @Test fun zoneDeDefilement_glissesEtTouche() {
        tv("lecture")
        demarrer()
        attendreTitre("LECTURE")
        val zone = a.touche(Menus.ZONE_DEFILEMENT)
        val pas = ActivitePrincipale.PAS_DEFILEMENT * a.resources.displayMetrics.density
        toucher(zone, -2.5f * pas)
        attendreActions("tele-touche-DPAD_DOWN", "tele-touche-DPAD_DOWN")
        toucher(zone, pas)
        toucher(zone)
        attendreActions("tele-touche-DPAD_DOWN", "tele-touche-DPAD_DOWN", "tele-touche-DPAD_UP", "tele-touche-DPAD_CENTER")
    }

    @Test fun titreTenu_chercheUnNouveauTelephone() {
        demarrer()
        attendreTitre("ACCUEIL (téléphone)")
        fun tenirLeTitre() {
            val titre = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            poser(titre, MotionEvent.ACTION_DOWN)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tenirLeTitre()
        assertEquals("", a.client.telephoneLie)
        assertEquals(Menus.recherche("", ""), a.menuAffiche)

        // Tenu pendant une recherche : l'ancienne s'arrête, une seule continue.
        reglerAdresse("127.0.0.1:${telephone.port()}")
        attendreTitre("ACCUEIL (téléphone)")
        telephone.arreter()
        attendre("recherche") { a.menuAffiche == Menus.pour(null) }
        tenirLeTitre()
        attendre("une seule recherche") { Thread.getAllStackTraces().keys.count { it.name == "RechercheTelephone" } == 1 }
    }
}
