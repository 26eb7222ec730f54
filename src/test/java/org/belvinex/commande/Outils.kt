package org.belvinex.commande

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/* Aides des tests et du lanceur : le réglage de l'adresse, l'écran de l'activité et ses touches. */

/** L'adresse du téléphone : le réglage « derniere » de la liaison. */
fun reglerAdresse(adresse: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("liaison", Context.MODE_PRIVATE)
        .edit().putString("derniere", adresse).commit()
}

/** Fait tourner le fil de l'écran jusqu'à la condition (dans le délai). */
fun attendre(quoi: String, delai: Long = 10_000, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + delai
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < fin) { "toujours pas : $quoi" }
        Thread.sleep(50)
    }
}

/** Les touches à l'écran, dans l'ordre du dessin. */
fun ActivitePrincipale.touches(): List<View> = buildList {
    fun parcourir(v: View) {
        if (v.tag is Menus.Bouton) add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) parcourir(v.getChildAt(i))
    }
    parcourir(window.decorView)
}

/** La touche de ce libellé ou de cette action. */
fun ActivitePrincipale.touche(nom: String): View =
    touches().first { (it.tag as Menus.Bouton).let { b -> b.libelle == nom || b.action == nom } }

/** Un doigt posé sur la vue. */
fun poser(v: View, action: Int, y: Float = 0f) {
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Une touche brève, ou un glissé de `dy` pixels entre le doigt posé et levé. */
fun toucher(v: View, dy: Float = 0f) {
    poser(v, MotionEvent.ACTION_DOWN, 200f)
    if (dy != 0f) poser(v, MotionEvent.ACTION_MOVE, 200f + dy)
    poser(v, MotionEvent.ACTION_UP, 200f + dy)
}
