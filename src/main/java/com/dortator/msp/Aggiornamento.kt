package com.dortator.msp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Aggiornamento dell'app.
 *
 * Il sito sa quale versione c'è online e dove scaricarla: lo chiedo a
 * VERSIONE_URL, che mi risponde con un piccolo JSON
 * (versionCode, url dell'apk, note). Se online c'è una versione più
 * recente di quella installata, scarico l'apk e propongo all'utente
 * di installarlo.
 *
 * L'installazione si appoggia a FileProvider.
 */
object Aggiornamento {

    private const val VERSIONE_URL = "https://portale-sport.example/app/versione"
    private const val TAG          = "MspUpdate"

    /** Controlla in background; se c'è una versione nuova chiede di installarla. */
    fun controlla(activity: Activity, versioneInstallata: Int) {
        Thread {
            try {
                // Any failure in this block, whether network, a malformed JSON body or I/O, lands
                // in the single catch below and only logs. Nothing is shown to the user and no
                // retry is scheduled.
                val info  = JSONObject(scarica(VERSIONE_URL))
                // A missing or non-numeric versionCode reads as 0. Because of the <= test below,
                // it then never counts as newer than any installed version.
                val versioneOnline = info.optInt("versionCode", 0)
                // Equal versions are also skipped, so only a strictly higher number triggers a
                // download.
                if (versioneOnline <= versioneInstallata) {
                    Log.i(TAG, "Nessun aggiornamento (qui $versioneInstallata, sul sito $versioneOnline)")
                    return@Thread
                }
                val url = info.optString("url", "")
                if (url.isEmpty()) return@Thread
                // Scarica l'apk nella cache dell'app.
                val apk = File(activity.cacheDir, "aggiornamento.apk")
                scaricaFile(url, apk)
                // 200_000 bytes is a floor, not an integrity check. A truncated or error-page body
                // below it is discarded, but a larger wrong file still needs the signature test
                // below.
                if (apk.length() < 200_000) {       // difesa: file troppo piccolo = errore
                    Log.w(TAG, "APK incompleto (${apk.length()} byte): lo butto")
                    apk.delete(); return@Thread
                }
                // The file stays in the cache and is only offered for installation if both the
                // package name and the signers match the running app.
                if (!stessaFirma(activity, apk)) {
                    Log.w(TAG, "APK con pacchetto o firma diversi da quelli installati: lo butto")
                    apk.delete(); return@Thread
                }
                val note = info.optString("note", "")
                // The dialog must be built on the main thread. This worker thread only hands over
                // the verified file.
                activity.runOnUiThread { proponi(activity, apk, versioneOnline, note) }
            } catch (e: Exception) {
                Log.w(TAG, "Controllo non riuscito: ${e.message}")
            }
        }.start()
    }

    /** L'apk scaricato deve essere la stessa app, firmata come quella installata. */
    private fun stessaFirma(activity: Activity, apk: File): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flag = PackageManager.GET_SIGNING_CERTIFICATES
                // A null result means the archive could not be parsed, and it is treated as a
                // signature mismatch.
                val archivio = pm.getPackageArchiveInfo(apk.path, flag) ?: return false
                if (archivio.packageName != activity.packageName) return false
                val nuovo = archivio.signingInfo ?: return false
                // With multiple signers, apkContentsSigners lists them all. With a single signer,
                // signingCertificateHistory also holds rotated past certificates, so containsAll
                // passes when the installed signer appears anywhere in that history.
                val nuove = if (nuovo.hasMultipleSigners()) nuovo.apkContentsSigners
                            else nuovo.signingCertificateHistory
                val mie = pm.getPackageInfo(activity.packageName, flag).signingInfo?.apkContentsSigners
                if (nuove.isNullOrEmpty() || mie.isNullOrEmpty()) return false
                // Every signer of the installed app must be present in the new file. Extra
                // certificates in the new file do not cause a rejection.
                nuove.toSet().containsAll(mie.toList())
            } else {
                @Suppress("DEPRECATION")
                val flag = PackageManager.GET_SIGNATURES
                val archivio = pm.getPackageArchiveInfo(apk.path, flag) ?: return false
                if (archivio.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val nuove = archivio.signatures
                @Suppress("DEPRECATION")
                val mie = pm.getPackageInfo(activity.packageName, flag).signatures
                if (nuove.isNullOrEmpty() || mie.isNullOrEmpty()) return false
                // Before P, the two signature sets must match exactly.
                nuove.toSet() == mie.toSet()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Non riesco a leggere la firma dell'apk: ${e.message}")
            false
        }
    }

    private fun proponi(activity: Activity, apk: File, versione: Int, note: String) {
        // If the activity is closing or already destroyed (for example recreated after a rotation)
        // by the time the download finishes, nothing is shown and the file simply stays in the cache.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("C'è una versione nuova")
            .setMessage(note.ifEmpty { "È disponibile la versione $versione dell'app Portale Sport." })
            .setPositiveButton("Aggiorna") { _, _ -> installa(activity, apk) }
            .setNegativeButton("Più tardi", null)
            .show()
    }

    private fun installa(activity: Activity, apk: File) {
        try {
            // The authority must equal the one declared for the FileProvider in the manifest, or
            // this throws and is logged below.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.file", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without needing direct
                // access to the cache file.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Non riesco a proporre l'installazione: ${e.message}")
        }
    }

    // ---------- download ----------

    private fun scarica(indirizzo: String): String {
        // This call is made from the worker thread in controlla. Running it on the main thread
        // would throw NetworkOnMainThreadException.
        val c = URL(indirizzo).openConnection() as HttpURLConnection
        c.connectTimeout = 15000
        c.readTimeout    = 15000
        c.setRequestProperty("User-Agent", "PortaleSport/${Build.MODEL}")
        // A non-2xx response makes inputStream throw, which ends the check in controlla's catch.
        return c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun scaricaFile(indirizzo: String, destinazione: File) {
        val c = URL(indirizzo).openConnection() as HttpURLConnection
        c.connectTimeout = 20000
        // The read timeout is longer than in scarica because it applies between reads of a large
        // file.
        c.readTimeout    = 60000
        c.inputStream.use { dentro ->
            destinazione.outputStream().use { fuori -> dentro.copyTo(fuori) }
        }
    }
}
