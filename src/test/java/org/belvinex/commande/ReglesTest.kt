package org.belvinex.commande

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telephone.TelephoneFactice

/** Les règles sur lesquelles reposent les tâches : lecture de /etat et /livres, menus. */
@RunWith(RobolectricTestRunner::class)
class ReglesTest {

    private val telephone = TelephoneFactice(0)
    private val client = ClientTelephone(RuntimeEnvironment.getApplication())

    @After fun fin() { client.fermer(); telephone.arreter() }

    private val base = ClientTelephone.Etat("Atlas", 10, "accueil", null, false, "", "", false, "", "", "", "", "", "")

    private fun relier() {
        reglerAdresse("127.0.0.1:${telephone.port()}")
        client.connecter {}
        attendre("liaison") { client.adresse != null }
    }

    @Test fun etat_folioAbsentNulOuNombreEtValeursParDefaut() {
        relier()
        val e = client.etat()!!
        assertNull(e.folio)
        assertEquals(1500L, e.cadence)
        assertEquals(-1f, e.avancementTraitement)
        telephone.regler("folio", "null")
        assertNull(client.etat()!!.folio)
        telephone.regler("folio", "12")
        telephone.regler("couverture.titreLu", "Fables")
        client.etat()!!.let { assertEquals(12, it.folio); assertEquals("Fables", it.couvTitreLu) }
        telephone.regler("livres", "4:Mythes:-1:oui")
        assertEquals(listOf(ClientTelephone.Livre(4, "Mythes", -1, true)), client.livres())
        assertEquals("Reçu : page+", client.commande("page+"))
    }

    @Test fun traitement_cacheLesTouchesEtTronqueLAvancement() {
        val m = Menus.pour(base.copy(traitement = "OCR", avancementTraitement = 0.456f, teleReliee = true, ctxTele = "loupe"))
        assertEquals("TRAITEMENT EN COURS", m.titre)
        assertEquals("OCR · 45 %\nPatientez : les touches reviennent à la fin.", m.info)
        assertEquals(emptyList<Menus.Bouton>(), m.boutons)
        assertEquals("OCR\nPatientez : les touches reviennent à la fin.", Menus.pour(base.copy(traitement = "OCR")).info)
    }

    @Test fun aiguillage_tvSansContexteEtEcransInconnus() {
        assertEquals("ACCUEIL (téléphone)", Menus.pour(base.copy(teleReliee = true)).titre)
        assertEquals("QUIZ", Menus.pour(base.copy(teleReliee = true, ctxTele = "quiz")).titre)
        assertEquals("TÉLÉPHONE", Menus.pour(base.copy(ecran = "quiz")).titre)
    }

    @Test fun selecteurDeLivres_listeSeulementSIlYEnAPlusieurs() {
        val tv = base.copy(teleReliee = true, ctxTele = "livres", infoTele = "7|Atlas")
        val livres = listOf(ClientTelephone.Livre(7, "", 1, false), ClientTelephone.Livre(8, "Contes", 2, false))
        assertEquals(Menus.Bouton("▼  Sans titre · 1 page", Menus.LISTE_LIVRES, large = true, poids = 1.6f),
            Menus.pour(tv, livres = livres).boutons.first())
        assertEquals(Menus.Bouton("Atlas", Menus.RIEN, large = true, poids = 1.6f),
            Menus.pour(tv, livres = livres.drop(1)).boutons.first())
        assertEquals("…", Menus.pour(tv.copy(infoTele = "7|")).boutons.first().libelle)
    }

    @Test fun cadenceEtAffichageSuivant() {
        fun cadence(ms: Long) = Menus.pour(base.copy(ecran = "capture", cadence = ms)).boutons
            .first { it.action == "cadence+" }.sousTitre
        assertEquals(listOf("2,5 s", "3 s", "2,0 s"), listOf(cadence(2500), cadence(3000), cadence(2050)))
        assertEquals(listOf("N/B", "TEXTE", "INVERSÉ", "N/B · TEXTE · INVERSÉ"),
            listOf("A · inversé", "A · noir et blanc", "A · texte", "Texte").map(Menus::affichageSuivant))
    }

    @Test fun reprisesEtCouvertures_touchesSelonLEtat() {
        assertEquals(listOf("capture", "zoom-", "zoom+", "forcer-reprise", "annuler-reprise"),
            Menus.pour(base.copy(ecran = "reprise", repriseForcable = true)).boutons.map { it.action })
        assertEquals(listOf("couverture-garder", "couverture-reprendre"),
            Menus.pour(base.copy(ecran = "couverture", couvEtape = "titre")).boutons.map { it.action })
        assertEquals("GARDER « sans titre »",
            Menus.pour(base.copy(teleReliee = true, ctxTele = "couverture-titre", couvTitreLu = "X")).boutons[1].libelle)
    }
}
