package org.belvinex.commande

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * L'écran de la télécommande : cherche le téléphone (ClientTelephone), lit son état à sa cadence
 * et dessine le menu qui lui correspond (Menus), construit en code. Les touches « local-… » et
 * la zone de défilement sont traitées ici ; les autres partent vers le téléphone.
 */
class ActivitePrincipale : Activity() {

    internal lateinit var client: ClientTelephone
    /** Le menu à l'écran. */
    internal var menuAffiche: Menus.Menu? = null
    /** Dernier état lu (null pendant la recherche) et livres lus avec lui. */
    @Volatile private var etat: ClientTelephone.Etat? = null
    @Volatile private var livres: List<ClientTelephone.Livre> = emptyList()
    /** Panneau d'options de la lecture ouvert ? */
    private var reglages = false
    /** Une touche à répétition est tenue : pas de rafraîchissement qui l'enlèverait. */
    private var toucheTenue = false
    /** Numéro de la boucle de lecture en cours ; un autre numéro l'arrête. */
    private val boucle = AtomicInteger()
    /** Les commandes partent une à une, dans l'ordre, hors du fil de l'écran. */
    private val envois = Executors.newSingleThreadExecutor()
    private val principal = Handler(Looper.getMainLooper())
    private lateinit var racine: LinearLayout

    private val avis: (String) -> Unit = { msg ->
        runOnUiThread { if (etat == null) afficher(Menus.recherche(msg, client.nomTelephone)) }
    }
    private val trouve: (String) -> Unit = { lancerBoucle() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        racine = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        setContentView(racine)
        client = ClientTelephone(this)
        afficher(Menus.recherche("", client.nomTelephone))
        client.connecter(avis, trouve)
    }

    override fun onDestroy() {
        boucle.incrementAndGet()
        principal.removeCallbacksAndMessages(null)
        client.fermer()
        envois.shutdown()
        super.onDestroy()
    }

    /** Lit l'état à la cadence du téléphone ; perdu, on le recherche. */
    private fun lancerBoucle() {
        val n = boucle.incrementAndGet()
        Thread {
            while (true) {
                val e = client.etat()
                if (boucle.get() != n) return@Thread
                if (e == null) {
                    etat = null
                    runOnUiThread { afficher(Menus.pour(null)) }
                    client.rechercher(avis, trouve)
                    return@Thread
                }
                livres = if (e.ctxTele == "livres") client.livres() ?: emptyList() else emptyList()
                etat = e
                runOnUiThread { if (!toucheTenue) redessiner() }
                try { Thread.sleep(e.cadence) } catch (_: InterruptedException) { return@Thread }
            }
        }.apply { isDaemon = true; name = "LectureEtat" }.start()
    }

    private fun redessiner() {
        etat?.let { afficher(Menus.pour(it, reglages, livres)) }
    }

    /** Dessine le menu (rien si c'est déjà celui de l'écran). */
    private fun afficher(m: Menus.Menu) {
        if (m == menuAffiche) return
        menuAffiche = m
        racine.removeAllViews()
        if (!m.sansEntete) {
            racine.addView(TextView(this).apply {
                text = m.titre
                textSize = 22f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setOnTouchListener(TitreTenu())
            })
            racine.addView(TextView(this).apply { text = m.info; textSize = 16f; gravity = Gravity.CENTER })
        }
        // Une touche large seule sur sa rangée ; les autres par « colonnes ».
        val rangees = mutableListOf<MutableList<Menus.Bouton>>()
        for (b in m.boutons) {
            val r = rangees.lastOrNull()
            if (b.large || r == null || r.size >= m.colonnes || r.first().large) rangees.add(mutableListOf(b))
            else r.add(b)
        }
        for (r in rangees) racine.addView(rangee(r), LinearLayout.LayoutParams(MATCH_PARENT, 0, r.maxOf { it.poids }))
        if (m.bas.isNotEmpty()) racine.addView(rangee(m.bas), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun rangee(boutons: List<Menus.Bouton>) = LinearLayout(this).apply {
        for (b in boutons) addView(touche(b), LinearLayout.LayoutParams(0, MATCH_PARENT, b.largeur).apply { setMargins(4, 4, 4, 4) })
    }

    private fun touche(b: Menus.Bouton) = Button(this).apply {
        tag = b
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        text = if (b.sousTitre.isEmpty()) b.libelle else SpannableString("${b.libelle}\n${b.sousTitre}").apply {
            setSpan(RelativeSizeSpan(0.6f), b.libelle.length + 1, length, 0)
        }
        setBackgroundColor(b.couleur)
        setTextColor(if (Color.luminance(b.couleur) > 0.4f) Color.BLACK else Color.WHITE)
        when {
            b.action == Menus.ZONE_DEFILEMENT -> setOnTouchListener(Defilement())
            b.repete -> setOnTouchListener(Repetition(b.action))
            else -> setOnClickListener { appuyer(b.action) }
        }
    }

    /** Les actions de l'appli elle-même ; les autres partent vers le téléphone. */
    private fun appuyer(action: String) {
        when (action) {
            Menus.OUVRIR_REGLAGES -> { reglages = true; redessiner() }
            Menus.FERMER_REGLAGES -> { reglages = false; redessiner() }
            Menus.LISTE_LIVRES -> choisirLivre()
            else -> if (!action.startsWith("local-")) envoyer(action)
        }
    }

    /** Envoie la commande ; le message qui revient s'affiche. */
    private fun envoyer(action: String) = envois.execute {
        val msg = client.commande(action)
        if (!msg.isNullOrEmpty()) runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    /** La liste des livres ; le livre choisi est atteint par les flèches de la TV. */
    private fun choisirLivre() {
        val l = livres
        val courant = etat?.infoTele?.substringBefore('|')?.toIntOrNull()
        val depart = l.indexOfFirst { it.id == courant }
        AlertDialog.Builder(this).setItems(l.map(Menus::libelleLivre).toTypedArray()) { _, i ->
            repeat(abs(i - depart)) { envoyer(if (i > depart) "tele-touche-DPAD_DOWN" else "tele-touche-DPAD_UP") }
        }.show()
    }

    /** Touche à répétition : envoyée à pas réguliers tant qu'elle est tenue. */
    private inner class Repetition(private val action: String) : View.OnTouchListener, Runnable {
        override fun run() {
            envoyer(action)
            principal.postDelayed(this, PAS_REPETITION)
        }
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { toucheTenue = true; v.isPressed = true; run() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    toucheTenue = false; v.isPressed = false; principal.removeCallbacks(this)
                }
            }
            return true
        }
    }

    /** Zone de défilement : une flèche par pas de glissé vertical, DPAD_CENTER pour une touche brève. */
    private inner class Defilement : View.OnTouchListener {
        private var y0 = 0f
        private var glisse = false
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            val pas = PAS_DEFILEMENT * resources.displayMetrics.density
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { y0 = ev.y; glisse = false }
                MotionEvent.ACTION_MOVE -> while (abs(ev.y - y0) >= pas) {
                    glisse = true
                    // Vers le haut : DPAD_DOWN ; vers le bas : DPAD_UP.
                    if (ev.y < y0) { envoyer("tele-touche-DPAD_DOWN"); y0 -= pas }
                    else { envoyer("tele-touche-DPAD_UP"); y0 += pas }
                }
                MotionEvent.ACTION_UP -> if (!glisse) envoyer("tele-touche-DPAD_CENTER")
            }
            return true
        }
    }

    /** Le titre tenu 5 secondes propose de chercher un nouveau téléphone. */
    private inner class TitreTenu : View.OnTouchListener, Runnable {
        override fun run() {
            AlertDialog.Builder(this@ActivitePrincipale)
                .setPositiveButton("CHERCHER UN NOUVEAU TÉLÉPHONE") { _, _ -> nouveauTelephone() }
                .show()
        }
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> principal.postDelayed(this, 5000)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> principal.removeCallbacks(this)
            }
            return true
        }
    }

    private fun nouveauTelephone() {
        boucle.incrementAndGet()
        etat = null
        client.oublierTelephone()
        afficher(Menus.recherche("", client.nomTelephone))
        client.rechercher(avis, trouve)
    }

    companion object {
        /** Pas de la répétition d'une touche tenue (ms). */
        const val PAS_REPETITION = 300L
        /** Distance d'un pas de défilement (dp). */
        const val PAS_DEFILEMENT = 48f
    }
}
