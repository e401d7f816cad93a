/*
 * Tests the update check Aggiornamento.controlla against a real HTTP server on loopback, which
 * serves the version JSON and an APK from a temporary folder. Before each test, the server is
 * created on the folder and https is routed to it with instradaIlSito, and only then is the
 * activity launched; the server is closed after the test. Each test writes the files with prepara,
 * runs a check with installed version 1 (or lets launch's own check fire), then polls the main
 * looper with aspetta. Results are read from the latest AlertDialog, the next started Intent, the
 * MspUpdate log and whether the downloaded apk exists in cacheDir.
 */
package com.dortator.msp

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.dortator.msp.MainActivityTest.Companion.avvia
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.SitoPortale

@RunWith(RobolectricTestRunner::class)
class AggiornamentoTest {

    @get:Rule val cartella = TemporaryFolder()
    private lateinit var sito: SitoPortale
    private lateinit var controllo: ActivityController<Activity>
    /**
     * These getters are evaluated on every access, so they always reflect the controller's current
     * activity and the latest dialog.
     */
    private val attivita get() = controllo.get()
    private val apk get() = File(attivita.cacheDir, "aggiornamento.apk")
    private val dialogo: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Only messages with tag MspUpdate; they pile up across checks until ShadowLog.clear().
     */
    private val log get() = ShadowLog.getLogsForTag("MspUpdate").map { it.msg }

    @Before
    fun sitoSuLoopback() {
        sito = SitoPortale(cartella.root)
        // Routing must come before avvia: the launched activity schedules its own check, which the
        // first test fires after 30 seconds.
        instradaIlSito(sito.porta)
        controllo = avvia()
    }

    @After
    fun chiudiIlSito() = sito.close()

    @Test
    fun dopo30Secondi_scaricaLApk_eAggiornaLoPassaAllInstaller() {
        prepara("""{"versionCode": 2, "url": "https://portale-sport.example/app/msp.apk", "note": "Nuovo calendario"}""")
        // Moves the main looper's clock forward 30 seconds so the check scheduled at launch runs;
        // the dialog is not there at once, so aspetta polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(aspetta { dialogo != null })
        assertEquals("C'è una versione nuova", shadowOf(dialogo).title)
        assertEquals("Nuovo calendario", shadowOf(dialogo).message)
        dialogo!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The installer Intent gets a content URI from the app's file authority with read
        // permission, so another app can read the apk in cacheDir.
        val installa = shadowOf(attivita).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installa.action)
        assertEquals("application/vnd.android.package-archive", installa.type)
        assertEquals("content", installa.data!!.scheme)
        assertEquals("com.dortator.msp.file", installa.data!!.authority)
        assertTrue(installa.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun versioneUguale_oSenzaUrl_nonScaricaNulla() {
        // Remote versionCode 1 equals installed version 1, so the only outcome is a log line.
        val uguale = logDelControllo("""{"versionCode": 1, "url": "https://portale-sport.example/app/msp.apk"}""")
        assertTrue(uguale.startsWith("Nessun aggiornamento"))
        ShadowLog.clear()
        prepara("""{"versionCode": 2}""")
        Aggiornamento.controlla(attivita, 1)
        // Without url, neither a log nor a dialog may appear; a false here means all 100 rounds of
        // aspetta, about 5 seconds, went by.
        assertFalse(aspetta { log.isNotEmpty() || dialogo != null })
        assertFalse(apk.exists())
    }

    @Test
    fun apkPiccolo_altroPacchetto_altraFirma_vengonoButtati() {
        // Each case is (apk bytes, archive package, archive signature) with the expected log
        // prefix; 199_999 is one byte under the default, while the other two differ from the
        // installed package or the "0a0b" signature.
        val casi = listOf(
            Triple(199_999, attivita.packageName, "0a0b") to "APK incompleto",
            Triple(200_000, "com.altro.app", "0a0b") to "APK con pacchetto o firma diversi",
            Triple(200_000, attivita.packageName, "0c0d") to "APK con pacchetto o firma diversi")
        // The same folder is reused: prepara overwrites the files and logDelControllo clears the
        // log, so each round sees only its own line.
        for ((caso, atteso) in casi) {
            val scritto = logDelControllo("""{"versionCode": 2, "url": "https://portale-sport.example/app/msp.apk"}""",
                                          caso.first, caso.second, caso.third)
            assertTrue(scritto, scritto.startsWith(atteso))
            assertFalse(apk.exists())
            assertNull(dialogo)
        }
    }

    @Test
    fun senzaNote_ilDialogoDiceLaVersione() {
        // With an empty note the message is built from versionCode, here 7.
        prepara("""{"versionCode": 7, "url": "https://portale-sport.example/app/msp.apk", "note": ""}""")
        Aggiornamento.controlla(attivita, 1)
        assertTrue(aspetta { dialogo != null })
        assertEquals("È disponibile la versione 7 dell'app Portale Sport.", shadowOf(dialogo).message)
    }

    @Test
    fun attivitaDistruttaDuranteIlControllo_nessunDialogo() {
        prepara("""{"versionCode": 2, "url": "https://portale-sport.example/app/msp.apk"}""")
        Aggiornamento.controlla(attivita, 1)
        // The activity is destroyed before the looper runs the check, so the dialog never gets a
        // live activity to show in.
        controllo.pause().stop().destroy()
        assertFalse(aspetta { dialogo != null })
    }

    @Test
    fun fileMancanteSulSito_soloUnLog() {
        // prepara writes only app/msp.apk, so the server answers 404 for manca.apk.
        val scritto = logDelControllo("""{"versionCode": 2, "url": "https://portale-sport.example/app/manca.apk"}""")
        assertTrue(scritto.startsWith("Controllo non riuscito"))
        assertNull(dialogo)
    }

    /**
     * Mette sul sito il JSON della versione e un apk di [byte] byte; fa da dispositivo per le
     * firme: l'app installata è firmata "0a0b", l'apk scaricato è [pacchetto] firmato [firma].
     */
    private fun prepara(json: String, byte: Int = 200_000, pacchetto: String = attivita.packageName, firma: String = "0a0b") {
        File(cartella.root, "app").mkdirs()
        File(cartella.root, "app/versione").writeText(json)
        // A zero-filled apk of the given length; only its size counts here, since identity comes
        // from the archive info below.
        File(cartella.root, "app/msp.apk").writeBytes(ByteArray(byte))
        val pm = shadowOf(attivita.packageManager)
        pm.getInternalMutablePackageInfo(attivita.packageName).signingInfo = firmato("0a0b")
        // Keyed on apk.path, where the download lands, so reading the archive info of the
        // downloaded file returns this package and signature.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = pacchetto; signingInfo = firmato(firma) })
    }

    /** Prepara il sito come [prepara], fa il controllo (installata la 1) e ne dà l'unico log. */
    private fun logDelControllo(json: String, byte: Int = 200_000, pacchetto: String = attivita.packageName, firma: String = "0a0b"): String {
        ShadowLog.clear()
        prepara(json, byte, pacchetto, firma)
        Aggiornamento.controlla(attivita, 1)
        // json is the failure message, so a failing case shows which input it came from.
        assertTrue(json, aspetta { log.isNotEmpty() })
        return log.single()
    }

    private fun firmato(firma: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(firma))) }

    /** Fa girare il looper principale finché [fatto], per 5 secondi al massimo. */
    private fun aspetta(fatto: () -> Boolean): Boolean {
        // 100 rounds of 50 ms sleep give about 5 seconds; the sleep lets work off the main thread
        // progress between idles.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (fatto()) return true
            Thread.sleep(50)
        }
        return false
    }

    companion object {
        /**
         * Gli indirizzi https dell'app (SITO, VERSIONE_URL) vanno al SitoPortale su loopback, in
         * http, così il codice di connessione di Aggiornamento resta quello vero. Il gestore si
         * imposta una volta per JVM: la porta la legge ogni volta dalla proprietà.
         */
        fun instradaIlSito(porta: Int) {
            // setProperty returns the previous value, so non-null means a factory is already
            // installed in this JVM; URL.setURLStreamHandlerFactory throws on a second call, so
            // only the port is updated.
            if (System.setProperty("msp.sito.porta", porta.toString()) != null) return
            val loopback = InetAddress.getLoopbackAddress().hostAddress
            URL.setURLStreamHandlerFactory { protocollo ->
                if (protocollo != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", loopback, System.getProperty("msp.sito.porta").toInt(), u.file).openConnection()
                }
            }
        }
    }
}
