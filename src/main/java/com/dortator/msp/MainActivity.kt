package com.dortator.msp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * L'app è il portale vero (SITO) dentro a una WebView.
 *
 *   - i link che escono dal sito si aprono nel browser di sistema;
 *   - se non c'è rete: schermata "Niente rete" con "Riprova";
 *   - pull-to-refresh per ricaricare la pagina;
 *   - dopo l'avvio si controlla in background se c'è un aggiornamento.
 */
class MainActivity : Activity() {

    private lateinit var senzaRete: View    // schermata di errore
    private var erroreInCorso = false
    private lateinit var web: WebView
    private lateinit var tira: SwipeRefreshLayout
    private val attesa = Handler(Looper.getMainLooper())    // controllo aggiornamenti in attesa

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ---------- WebView ----------
        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#061b13"))
            settings.apply {
                javaScriptEnabled       = true
                domStorageEnabled       = true
                cacheMode               = WebSettings.LOAD_DEFAULT
                loadWithOverviewMode    = true
                useWideViewPort         = true
                mediaPlaybackRequiresUserGesture = true
            }
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_NEVER
            webViewClient   = ClienteMsp()
            webChromeClient = WebChromeClient()
        }

        // ---------- pull-to-refresh ----------
        tira = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT))
            setColorSchemeColors(Color.parseColor("#f3c548"))
            setProgressBackgroundColorSchemeColor(Color.parseColor("#0c2f24"))
            setOnRefreshListener { web.reload() }
        }

        // ---------- schermata "Niente rete" ----------
        senzaRete = costruisciSchermataSenzaRete()

        // ---------- root: WebView sotto, errore sopra ----------
        val radice = FrameLayout(this).apply {
            addView(tira, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                 ViewGroup.LayoutParams.MATCH_PARENT))
            addView(senzaRete, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT))
            // The error screen is added last so that, when visible, it covers the refresh layout.
            // It starts hidden.
            senzaRete.visibility = View.GONE
        }
        setContentView(radice)

        // On recreation, for example after rotation, the saved history is restored instead of
        // reloading the home page.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(SITO)
        }

        // Controllo aggiornamenti in background, un po' dopo l'avvio.
        attesa.postDelayed({
            Aggiornamento.controlla(this@MainActivity, versioneInstallata())
        }, 30_000)
    }

    // Versione installata dell'app; 0 se non si riesce a leggerla.
    private fun versioneInstallata(): Int =
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // toInt() drops the upper 32 bits of the long version code. The value is compared with
            // the site's int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode
        } catch (e: Exception) {
            // Returning 0 means any positive versionCode from the site counts as an update.
            0
        }

    // ---------- schermata "Niente rete" ----------
    private fun costruisciSchermataSenzaRete(): View {
        val d = resources.displayMetrics.density
        // p converts dp to pixels. For example, 32 dp at density 2.0 becomes 64 px.
        fun p(v: Int) = (v * d).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#061b13"))
            setPadding(p(32), p(32), p(32), p(32))

            addView(TextView(context).apply {
                text = "Niente rete"
                setTextColor(Color.WHITE)
                textSize = 22f
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = "Non riesco a raggiungere portale-sport.example.\nControlla la connessione e riprova."
                setTextColor(Color.parseColor("#9fb0a3"))
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, p(10), 0, p(22))
            })
            addView(Button(context).apply {
                text = "Riprova"
                setOnClickListener {
                    // The flag is cleared before reloading so that onPageFinished can hide the
                    // error screen again. If the reload also fails, onReceivedError sets the flag
                    // again.
                    erroreInCorso = false
                    senzaRete.visibility = View.GONE
                    web.loadUrl(SITO)
                }
            })
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // The WebView's back/forward history is saved alongside the activity state and is read
        // back by restoreState in onCreate.
        web.saveState(out)
    }

    override fun onDestroy() {
        // Il controllo non ancora partito muore con l'attività: quella ricreata ne avvia uno suo.
        attesa.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Al ritorno ricarico la pagina, ma non mentre è mostrata la
        // schermata di errore.
        if (!erroreInCorso) {
            // The reload is posted rather than called directly, so it runs after the current
            // resume work on the main looper.
            Handler(Looper.getMainLooper()).post { web.reload() }
        }
    }

    // ---------- WebViewClient: gestisce navigazione + errore ----------
    private inner class ClienteMsp : WebViewClient() {

        // Tutto ciò che non è il sito lo lascio uscire nel browser vero.
        override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
            // URLs without a host, such as mailto: or tel:, cannot load in the WebView: like other
            // hosts they go to the app that handles them, and stay only if there is none.
            val host = req.url.host
            // Matching is on the exact host. Other subdomains of the site count as external and
            // open in the browser.
            if (MIEI.any { host == it }) return false
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, req.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } catch (e: ActivityNotFoundException) { false }
        }

        // Stop con lo spinner del pull-to-refresh.
        override fun onPageFinished(view: WebView, url: String) {
            tira.isRefreshing = false
            // After an error, onPageFinished still fires for the error page. The flag keeps the
            // error screen visible until Riprova clears it.
            if (!erroreInCorso) senzaRete.visibility = View.GONE
        }

        // Errore di rete (DNS giù, niente WiFi). Se succede sulla pagina
        // principale, mostro la schermata di errore vera.
        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
            // Failures of subresources such as images or scripts are ignored. Only a failure of
            // the main document shows the error screen.
            if (!req.isForMainFrame) return
            erroreInCorso = true
            tira.isRefreshing = false
            senzaRete.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val SITO = "https://portale-sport.example/"
        private val MIEI = listOf("portale-sport.example", "www.portale-sport.example")
    }
}
