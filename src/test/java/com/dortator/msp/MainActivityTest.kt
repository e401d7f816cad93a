/*
 * Tests the launcher activity through its WebView, driven by calling the WebViewClient's callbacks
 * directly instead of loading real pages. They cover link routing, pull-to-refresh, the "Niente
 * rete" panel and its Riprova button, back navigation, reloading on return to the app and
 * restoring history after recreation. Views are found by walking the window's view tree with cerca
 * and matching type and text. The properties look them up again on every access, so after recreate
 * they refer to the new views. The companion's avvia and cerca are shared with AggiornamentoTest.
 */
package com.dortator.msp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controllo: ActivityController<Activity>
    private val attivita get() = controllo.get()
    private val web get() = cerca(attivita, WebView::class.java)
    private val cliente get() = shadowOf(web).webViewClient
    private val tira get() = cerca(attivita, SwipeRefreshLayout::class.java)
    /**
     * The panel is the parent of the "Niente rete" text, and it is the parent whose visibility is
     * checked.
     */
    private val senzaRete get() = cerca(attivita, TextView::class.java) { it.text == "Niente rete" }.parent as View

    @Before
    fun avviaComeIlLauncher() {
        controllo = avvia()
    }

    @Test
    fun avvio_apreIlPortaleNellaWebView() {
        println("MainActivity avviata dal launcher, carica: ${web.url}")
        assertEquals(SITO, web.url)
        assertEquals(View.GONE, senzaRete.visibility)
        // Icon and theme come from the manifest's application element.
        assertEquals(R.mipmap.ic_launcher, attivita.applicationInfo.icon)
        assertEquals(R.style.TemaMsp, attivita.applicationInfo.theme)
    }

    @Test
    fun linkFuoriDalSito_oSenzaHost_apronoLAppEsterna() {
        // The second link has no host (mailto), and it must go outside the app like a foreign
        // host.
        for (url in listOf("https://altro.example/notizia", "mailto:redazione@portale-sport.example")) {
            // true means the WebView does not load the link itself; the activity starts an
            // external VIEW Intent instead.
            assertTrue(url, cliente.shouldOverrideUrlLoading(web, richiesta(url)))
            val aperto = shadowOf(attivita).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, aperto.action)
            assertEquals(Uri.parse(url), aperto.data)
            assertTrue(aperto.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun linkDelSito_oSenzaBrowser_restanoNellaWebView() {
        // Both the bare domain and its www subdomain count as the site.
        for (url in listOf("https://portale-sport.example/calcio", "https://www.portale-sport.example/"))
            assertFalse(url, cliente.shouldOverrideUrlLoading(web, richiesta(url)))
        assertNull(shadowOf(attivita).nextStartedActivity)
        // checkActivities(true) makes startActivity fail when nothing resolves the Intent, so with
        // no browser the link stays in the WebView (false).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(cliente.shouldOverrideUrlLoading(web, richiesta("https://altro.example/")))
    }

    @Test
    fun tirare_ricaricaLaPagina_eLoSpinnerSiFermaAFinePagina() {
        val prima = shadowOf(web).reloadInvocations
        // Il gesto finisce con un'animazione che qui non si disegna: chiamo il listener che il
        // SwipeRefreshLayout chiama alla fine del gesto.
        val campo = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (campo.get(tira) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(prima + 1, shadowOf(web).reloadInvocations)
        // The spinner is set by hand, so the next line alone has to be what stops it.
        tira.isRefreshing = true
        cliente.onPageFinished(web, SITO)
        assertFalse(tira.isRefreshing)
    }

    @Test
    fun erroreDellaPagina_mostraNienteRete_eRiprovaRicaricaIlSito() {
        tira.isRefreshing = true
        cliente.onReceivedError(web, richiesta(SITO), errore())
        assertEquals(View.VISIBLE, senzaRete.visibility)
        assertFalse(tira.isRefreshing)
        // Loading another page first lets the check below prove that Riprova loads SITO, not the
        // current page.
        web.loadUrl("https://portale-sport.example/calcio")
        cerca(attivita, Button::class.java) { it.text == "Riprova" }.performClick()
        assertEquals(View.GONE, senzaRete.visibility)
        assertEquals(SITO, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun nienteRete_soloPerLaPagina_eResta_finoARiprova() {
        // An error on a subresource (not the main frame) leaves the panel hidden.
        cliente.onReceivedError(web, richiesta("https://portale-sport.example/logo.png", principale = false), errore())
        assertEquals(View.GONE, senzaRete.visibility)
        cliente.onReceivedError(web, richiesta(SITO), errore())
        // A page finishing after a main-frame error does not hide the panel.
        cliente.onPageFinished(web, SITO)
        assertEquals(View.VISIBLE, senzaRete.visibility)
        val prima = shadowOf(web).reloadInvocations
        // Unlike the full stop/restart cycle in ritornoNellApp, pause/resume with the panel shown
        // must not reload.
        controllo.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(prima, shadowOf(web).reloadInvocations)
    }

    @Test
    @Suppress("DEPRECATION")
    fun indietro_tornaNellaStoria_eSenzaStoriaEsce() {
        shadowOf(web).pushEntryToHistory(SITO)
        shadowOf(web).pushEntryToHistory("https://portale-sport.example/calcio")
        // With two history entries, back goes to SITO; with no earlier entry left, the second back
        // finishes the activity.
        attivita.onBackPressed()
        assertEquals(SITO, web.url)
        assertFalse(attivita.isFinishing)
        attivita.onBackPressed()
        assertTrue(attivita.isFinishing)
    }

    @Test
    fun ritornoNellApp_ricaricaLaPagina() {
        val prima = shadowOf(web).reloadInvocations
        controllo.pause().stop().restart().start().resume()
        // Idling runs anything the activity posted on resume before the reload count is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(prima + 1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun rotazione_ripristinaLaStoria() {
        shadowOf(web).pushEntryToHistory("https://portale-sport.example/calcio")
        // recreate saves and restores instance state, so the WebView's history must survive it.
        controllo.recreate()
        assertEquals("https://portale-sport.example/calcio", web.url)
    }

    /**
     * A minimal request; principale false stands for a subresource such as an image.
     */
    private fun richiesta(url: String, principale: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principale
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, as when the device has no network.
     */
    private fun errore() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    companion object {
        const val SITO = "https://portale-sport.example/"

        /** Avvia MainActivity come il launcher: dall'intent MAIN/LAUNCHER del manifest. */
        @Suppress("UNCHECKED_CAST")
        fun avvia(): ActivityController<Activity> {
            val app = RuntimeEnvironment.getApplication()
            // Fails here if the manifest declares no MAIN/LAUNCHER activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val classe = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible.
            return Robolectric.buildActivity(classe, intent).setup()
        }

        /** La prima vista di tipo [c] (e che soddisfa [p]) nella finestra dell'attività. */
        fun <T : View> cerca(a: Activity, c: Class<T>, p: (T) -> Boolean = { true }): T =
            cerca(a.window.decorView, c, p)!!

        /**
         * Depth-first, parent before children; returns the first match, and views that are not
         * ViewGroups have no children to search.
         */
        private fun <T : View> cerca(v: View, c: Class<T>, p: (T) -> Boolean): T? =
            if (c.isInstance(v) && p(c.cast(v))) c.cast(v)
            else (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { cerca((v as ViewGroup).getChildAt(it), c, p) }
    }
}
