package org.belvinex.commande

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Télécommande d'un téléphone BelviNex par son API HTTP.
 *
 * Trois modes de liaison :
 *
 *  • TÉLÉPHONE MÉMORISÉ. Si un numéro de téléphone est mémorisé, la
 *    recherche n'accepte que ce téléphone-là (ou un BelviNex sans
 *    identifiant). S'il reste introuvable alors que d'autres BelviNex
 *    acceptent de nouveaux appareils, on le signale.
 *
 *  • AJOUT D'UN APPAREIL. Un BelviNex en ajout d'appareil remet une CLÉ,
 *    que la commande garde et envoie dans l'en-tête X-Cle.
 *
 *  • Mode libre (sans numéro) : on accepte le premier BelviNex venu.
 *
 * Les adresses trouvées par la recherche réseau sont essayées avec la
 * dernière adresse mémorisée et la passerelle du réseau.
 */
class ClientTelephone(private val context: Context) {

    private val memoire: SharedPreferences by lazy {
        context.getSharedPreferences("liaison", Context.MODE_PRIVATE)
    }

    /** Clé distribuée par le BelviNex lors de l'AJOUT D'UN APPAREIL
     *  (vide tant que non appairé). */
    private var cle: String
        get() = memoire.getString("cle", "") ?: ""
        private set(v) { memoire.edit().putString("cle", v).apply() }

    /** Identifiant stable de CET appareil. */
    private val idAppareil: String
        get() = memoire.getString("appareil", null) ?: run {
            val nouveau = UUID.randomUUID().toString()
                .replace("-", "").take(12)
            memoire.edit().putString("appareil", nouveau).apply()
            nouveau
        }

    /** Identité du téléphone relié (vide = encore libre). */
    val telephoneLie: String get() = memoire.getString("telephone", "") ?: ""
    val nomTelephone: String get() = memoire.getString("nomTelephone", "") ?: ""

    fun oublierTelephone() {
        memoire.edit().remove("telephone").remove("nomTelephone")
            .remove("derniere").remove("cle").apply()
    }

    private fun ouvrir(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        if (cle.isNotEmpty()) setRequestProperty("X-Cle", cle)
    }

    /** Sonde rapide d'une adresse : BelviNex répond-il, et de quel appareil ? */
    private class Essai(
        val adresse: String,
        /** 200 = appairé (clé correcte), 403 = refus ; toute autre
         *  réponse n'est pas retenue. */
        val code: Int,
        val id: String,
        val nom: String,
        /** true si son appairage est OUVERT (AJOUTER UN APPAREIL). */
        val ouvert: Boolean
    )

    /** Sonde d'une adresse : GET /etat (appareil commande). */
    private fun essayer(a: String): Essai? {
        val conn = try {
            ouvrir("http://$a$CHEMIN_ESSAI").apply {
                connectTimeout = 1500; readTimeout = 2000
            }
        } catch (_: Exception) { return null }
        return try {
            val code = conn.responseCode
            val txt = (if (code == 200) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText() ?: ""
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            when {
                // 200 → clé de l'appareil acceptée (appairé).
                code == 200 && j.has("nbPages") ->
                    Essai(a, 200, j.optString("id"), j.optString("nom"), false)
                // 403 → BelviNex répond mais refuse l'appareil ;
                //   « appairage » dit si l'ajout d'appareil est ouvert.
                code == 403 ->
                    Essai(a, 403, j.optString("id"), j.optString("nom"),
                        j.optBoolean("appairage", false))
                else -> null            // autre service quelconque
            }
        } catch (_: Exception) { null }
        finally { conn.disconnect() }
    }

    /** Demande l'appairage d'un appareil ouvert : renvoie la clé remise
     *  par le BelviNex, ou null (appairage clos, occupé, inaccessible). */
    private fun appairer(a: String): String? {
        return try {
            val nom = URLEncoder.encode(Build.MODEL ?: "", "UTF-8")
            val conn = URL("http://$a/appairer?type=$TYPE_APPAREIL" +
                "&nom=$nom&appareil=$idAppareil").openConnection() as HttpURLConnection
            conn.connectTimeout = 2000; conn.readTimeout = 3000
            try {
                if (conn.responseCode != 200) null
                else JSONObject(conn.inputStream.bufferedReader().readText())
                    .optString("cle").ifEmpty { null }
            } finally { conn.disconnect() }
        } catch (_: Exception) { null }
    }

    /**
     * Relie cette télécommande au bon BelviNex.
     *
     * Avec un numéro de téléphone mémorisé : on attend CE téléphone-là
     * (sinon, après un délai, on le signale si d'autres BelviNex acceptent
     * de nouveaux appareils). Sans numéro : mode libre, on accepte le
     * premier venu.
     *
     * @param avis signale « plusieurs BelviNex » ou « téléphone introuvable ».
     * @param trouve adresse « hôte:port » du BelviNex choisi (une fois).
     */
    fun connecter(avis: (String) -> Unit = {}, trouve: (String) -> Unit) {
        val n = numeroRecherche.incrementAndGet()
        dejaTrouve.set(false)
        rechercheActive = true
        adressesNsd.clear()

        // Reliure d'un candidat : mémorise id/nom/adresse et notifie.
        val relier: (Essai) -> Unit = { e ->
            if (numeroRecherche.get() == n && dejaTrouve.compareAndSet(false, true)) {
                adresse = e.adresse
                val editeur = memoire.edit().putString("derniere", e.adresse)
                if (e.id.isNotEmpty()) {
                    editeur.putString("telephone", e.id)
                        .putString("nomTelephone", e.nom)
                }
                editeur.apply()
                Log.i(TAG,
                    "relié à ${e.nom.ifEmpty { "BelviNex" }} (${e.id}) : ${e.adresse}")
                rechercheActive = false
                try { ecouteurRecherche?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
                ecouteurRecherche = null
                trouve(e.adresse)
            }
        }

        Thread {
            // Délai au-delà duquel un téléphone mémorisé resté invisible est
            // signalé introuvable, si d'autres BelviNex ouverts existent.
            val delaiSilence = 20_000L
            var t0 = 0L
            var dernierAvis = ""
            while (rechercheActive && numeroRecherche.get() == n && !dejaTrouve.get()) {
                val adresses = (adressesNsd.toList() +
                        listOf(memoire.getString("derniere", null),
                               adressePasserelle()?.let { "$it:$PORT_DEFAUT" })
                            .filterNotNull()).distinct()
                val lie = telephoneLie
                val reponses = adresses.mapNotNull { essayer(it) }

                // Cible acceptable : mode libre, même téléphone, OU un
                // BelviNex sans identifiant.
                val cibles = reponses.filter {
                    lie.isEmpty() || it.id == lie || it.id.isEmpty()
                }

                // Chronomètre d'identité : écoulé, on relâche la garde.
                if (lie.isNotEmpty() && cibles.isEmpty()) {
                    if (t0 == 0L) t0 = System.currentTimeMillis()
                } else t0 = 0L
                val relachee = t0 > 0L &&
                    System.currentTimeMillis() - t0 > delaiSilence
                val autresOuverts = if (relachee)
                    reponses.filter { it.code == 403 && it.ouvert && it.id != lie }
                        .distinctBy { it.id } else emptyList()

                val cibleAcceptable = cibles.firstOrNull { it.code == 200 }
                val refus = cibles.filter { it.code == 403 }
                    .distinctBy { it.id }
                val ouverts = refus.filter { it.ouvert }

                val msg = when {
                    // Le téléphone mémorisé reste introuvable alors que
                    // d'autres BelviNex acceptent de nouveaux appareils.
                    autresOuverts.isNotEmpty() -> {
                        val nomL = nomTelephone.ifEmpty { "BelviNex" }
                        "Le téléphone « $nomL » est introuvable ; " +
                        "${noms(autresOuverts)} accepte de nouveaux " +
                        "appareils. Pour s'y relier : $GESTE_NOUVEAU."
                    }
                    cibleAcceptable != null -> {
                        relier(cibleAcceptable)     // reliure (met aussi à jour l'adresse)
                        return@Thread
                    }
                    ouverts.size == 1 -> {
                        // Un seul BelviNex en ajout d'appareil : on demande la clé.
                        val o = ouverts.first()
                        val c = appairer(o.adresse)
                        if (c != null) {
                            cle = c
                            Log.i(TAG,
                                "appairé à ${o.nom}")
                            relier(o)
                            return@Thread
                        }
                        "" // appairage clos/occupé : on retentera au prochain tour
                    }
                    ouverts.size > 1 ->
                        "Plusieurs téléphones BelviNex sont en ajout " +
                        "d'appareil (${noms(ouverts)}) : fermez l'ajout " +
                        "sur les autres (PARAMÈTRES › Liaison › TERMINÉ)."
                    refus.isNotEmpty() ->
                        "${noms(refus)} ne connaît pas encore " +
                        "$CET_APPAREIL : sur le téléphone, PARAMÈTRES › Liaison › " +
                        "AJOUTER UN APPAREIL."
                    else -> ""                  // rien d'accessible pour l'instant
                }
                if (msg != dernierAvis) {
                    if (msg.isNotEmpty() && numeroRecherche.get() == n) avis(msg)
                    dernierAvis = msg
                }
                try { Thread.sleep(1500) } catch (_: InterruptedException) { break }
            }
        }.apply { isDaemon = true; name = "RechercheTelephone" }.start()

        // Diffusion multicast (mDNS) : verrou WiFi + recherche.
        connecterNsd()
    }

    /** Noms des BelviNex d'une liste, séparés par des virgules. */
    private fun noms(liste: List<Essai>): String =
        liste.joinToString(", ") { it.nom.ifEmpty { "BelviNex" } }

    /** Relance la recherche depuis le début. */
    fun rechercher(avis: (String) -> Unit = {}, trouve: (String) -> Unit) {
        arreterRecherche()
        connecter(avis, trouve)
    }

    /** Adresse IPv4 de la passerelle par défaut. */
    private fun adressePasserelle(): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getLinkProperties(cm.activeNetwork)?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
    } catch (_: Exception) { null }

    // ── Recherche réseau (diffusion multicast - mDNS) ─────
    @Volatile private var rechercheActive = false
    private val dejaTrouve = AtomicBoolean(false)
    /** Numéro de la recherche en cours ; une recherche relancée arrête l'ancienne. */
    private val numeroRecherche = AtomicInteger()
    private var nsd: NsdManager? = null
    private var ecouteurRecherche: NsdManager.DiscoveryListener? = null
    private var verrouMulticast: WifiManager.MulticastLock? = null
    /** Adresses BelviNex remontées par la diffusion (résolues). */
    internal val adressesNsd = ConcurrentHashMap.newKeySet<String>()

    private fun connecterNsd() {
        try {
            // Verrou multicast : sans lui, les paquets de diffusion peuvent
            // être filtrés. Sans compteur de références ; libéré à la fermeture.
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            try { verrouMulticast?.release() } catch (_: Exception) {}
            verrouMulticast = wifi.createMulticastLock("BelviNex").apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "verrou multicast impossible : ${e.message}")
        }

        val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsd = mgr
        try { ecouteurRecherche?.let { mgr.stopServiceDiscovery(it) } } catch (_: Exception) {}
        val ecouteur = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {
                Log.i(TAG, "recherche de $type")
            }
            override fun onStartDiscoveryFailed(type: String, code: Int) {
                Log.w(TAG, "recherche refusée : $code")
            }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {
                Log.i(TAG, "perdu : ${info.serviceName}")
            }
            override fun onServiceFound(info: NsdServiceInfo) {
                if (!info.serviceName.startsWith("BelviNex")) return
                resoudre(mgr, info, 0)
            }
        }
        ecouteurRecherche = ecouteur
        try { mgr.discoverServices(TYPE_SERVICE, NsdManager.PROTOCOL_DNS_SD, ecouteur) }
        catch (e: Exception) { Log.w(TAG, "recherche impossible : ${e.message}") }
    }

    /** Résolution avec réessais espacés (résolution déjà en cours). */
    private fun resoudre(mgr: NsdManager, info: NsdServiceInfo, essai: Int) {
        try {
            mgr.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo, erreur: Int) {
                    if (erreur == NsdManager.FAILURE_ALREADY_ACTIVE && essai < 8 && rechercheActive) {
                        Thread {
                            try { Thread.sleep(400L + essai * 300L) } catch (_: Exception) {}
                            resoudre(mgr, info, essai + 1)
                        }.start()
                    } else Log.w(TAG, "résolution refusée : $erreur")
                }
                override fun onServiceResolved(i: NsdServiceInfo) {
                    val h = i.host ?: return
                    // IPv6 (lien local) : URL entre crochets, « % » en %25.
                    val hote = if (h is Inet6Address)
                        "[${h.hostAddress.replace("%", "%25")}]"
                    else h.hostAddress ?: return
                    Log.i(TAG, "BelviNex trouvé : ${i.serviceName} ${hote}:${i.port}")
                    adressesNsd.add("$hote:${i.port}")
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "résolution impossible : ${e.message}")
        }
    }

    /** Arrêt de la recherche (adresse conservée). */
    fun arreterRecherche() {
        rechercheActive = false
        try { ecouteurRecherche?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        ecouteurRecherche = null
    }

    /** Fermeture complète (arrêt de la recherche + libération du verrou). */
    fun fermer() {
        arreterRecherche()
        try { verrouMulticast?.release() } catch (_: Exception) {}
    }

    /** Adresse « hôte:port » du BelviNex relié ; null tant que rien
     *  n'est trouvé. */
    @Volatile var adresse: String? = null
        private set

    private fun lire(chemin: String, delai: Int = 4000): ByteArray? {
        val a = adresse ?: return null
        return try {
            ouvrir("http://$a$chemin").let {
                it.connectTimeout = 2000; it.readTimeout = delai
                try { if (it.responseCode == 200) it.inputStream.use { s -> s.readBytes() } else null }
                finally { it.disconnect() }
            }
        } catch (e: Exception) { null }
    }

    /** État lu dans les réponses du BelviNex. */
    data class Etat(
        val livre: String, val nbPages: Int, val ecran: String, val folio: Int?,
        /** Télécommande reliée au BelviNex ? */
        val teleReliee: Boolean,
        /** Contexte de la télécommande. */
        val ctxTele: String,
        /** Texte d'information pour la télécommande. */
        val infoTele: String,
        val retourCapture: Boolean,
        /** Texte d'aide à la reprise, vide sinon. */
        val reprise: String,
        // ── Objet « couverture » de /etat.
        val couvEtape: String, val couvTitreLu: String, val couvTitreActuel: String,
        val guidage: String,
        val versionTelephone: String,
        /** Traitement d'un livre en cours ; vide si rien. */
        val traitement: String = "",
        val avancementTraitement: Float = -1f,
        /** Cadence de rafraîchissement suggérée. */
        val cadence: Long = 1500L,
        /** Une reprise peut être forcée depuis la télécommande. */
        val repriseForcable: Boolean = false
    )

    /** Un livre du classement BelviNex. */
    data class Livre(val id: Int, val titre: String, val pages: Int, val termine: Boolean)

    /** /etat : état courant, ou null (réseau, réponse illisible). */
    fun etat(): Etat? {
        val brut = lire(CHEMIN_ESSAI, 3000) ?: return null
        val j = try { JSONObject(String(brut)) } catch (_: Exception) { return null }
        val c = j.optJSONObject("couverture")
        return Etat(
            j.optString("livre"), j.optInt("nbPages"),
            j.optString("ecran", "accueil"),
            if (j.isNull("folio") || !j.has("folio")) null else j.optInt("folio"),
            j.optBoolean("teleReliee", false),
            j.optString("ctxTele", ""), j.optString("infoTele", ""),
            j.optBoolean("retourCapture", false),
            j.optString("reprise", ""),
            c?.optString("etape", "") ?: "",
            c?.optString("titreLu", "") ?: "",
            c?.optString("titreActuel", "") ?: "",
            j.optString("guidage", ""),
            j.optString("versionAppli", ""),
            j.optString("traitement", ""),
            j.optDouble("avancementTraitement", -1.0).toFloat(),
            j.optLong("cadence", 1500),
            j.optBoolean("repriseForcable", false)
        )
    }

    /** /livres : liste des livres, ou null (réseau, réponse illisible). */
    fun livres(): List<Livre>? {
        val brut = lire("/livres") ?: return null
        val j = try { JSONObject(String(brut)) } catch (_: Exception) { return null }
        val arr = j.optJSONArray("livres") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val l = arr.getJSONObject(i)
            Livre(l.optInt("id"), l.optString("titre"),
                  l.optInt("pages", -1), l.optBoolean("termine", false))
        }
    }

    /** Déclenche une action à distance. Renvoie le message lu, ou null
     *  (réseau, réponse illisible). */
    fun commande(action: String): String? {
        val brut = lire("/commande/$action") ?: return null
        return try { JSONObject(String(brut)).optString("message") } catch (_: Exception) { null }
    }

    companion object {
        const val TYPE_SERVICE = "_belvinex._tcp."
        const val PORT_DEFAUT = 8765
        private const val TYPE_APPAREIL = "commande"
        private const val CET_APPAREIL = "cette télécommande"
        /** Geste à faire sur le téléphone pour chercher un nouveau téléphone. */
        private const val GESTE_NOUVEAU =
            "touchez le titre 5 secondes, puis CHERCHER UN NOUVEAU TÉLÉPHONE"
        private const val TAG = "ClientTelephone"
        /** Chemin de sonde de l'état. */
        private const val CHEMIN_ESSAI = "/etat?client=commande"
    }
}
