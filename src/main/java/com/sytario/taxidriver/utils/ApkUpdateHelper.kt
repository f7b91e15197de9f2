/*
 * Replaces the running app with a newer APK fetched from a URL. On Android 8 and later startUpdate
 * first checks that the app may install packages; if not, it parks the URL and fallback in two
 * shared fields, opens the system settings screen, and onInstallPermissionResult resumes from
 * them. The download runs on a background thread into a cache directory, is checked for the same
 * package name and signature set as the installed app, and is then handed to the system installer
 * through a FileProvider URI. A blank URL, a refused permission or a failed download ends in the
 * fallback callback instead.
 */
package com.sytario.taxidriver.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.sytario.taxidriver.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads an update APK from the given link into the app cache and starts its installation.
 */
object ApkUpdateHelper {
    private const val TAG = "ApkUpdateHelper"
    /**
     * Request code for the settings screen; results carrying it should be passed to
     * onInstallPermissionResult.
     */
    const val REQUEST_INSTALL_PERMISSION = 1004

    /**
     * A fixed name means each download overwrites the previous file instead of piling up copies in
     * the cache.
     */
    private const val APK_FILE_NAME = "taxi_update.apk"

    /**
     * Only one pending request is held: a second startUpdate without permission replaces the first
     * URL and fallback.
     */
    private var pendingUrl: String? = null
    private var pendingFallback: (() -> Unit)? = null

    /**
     * Checks the install permission, then downloads and installs the APK.
     * Without the permission, the settings screen is opened and the request is kept
     * until [onInstallPermissionResult] is called.
     */
    fun startUpdate(activity: AppCompatActivity, url: String, onFallbackBrowser: () -> Unit) {
        if (url.isBlank()) {
            onFallbackBrowser()
            return
        }
        // Below Android 8 there is no per-app install permission, so the check is skipped and the
        // download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            pendingUrl = url
            pendingFallback = onFallbackBrowser
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION)
            Toast.makeText(activity, R.string.apk_install_permission_hint, Toast.LENGTH_LONG).show()
            return
        }
        downloadAndInstall(activity, url, onFallbackBrowser)
    }

    /**
     * To be called from [AppCompatActivity.onActivityResult] when returning from the install permission screen.
     */
    fun onInstallPermissionResult(activity: AppCompatActivity) {
        // Returns silently when nothing is pending; the fields are cleared before acting, so a
        // repeated result call does nothing.
        val url = pendingUrl ?: return
        val fallback = pendingFallback ?: return
        pendingUrl = null
        pendingFallback = null

        // Pending state is only set on Android 8 and later, so in practice this branch fails only
        // when the user did not grant the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.packageManager.canRequestPackageInstalls()) {
            downloadAndInstall(activity, url, fallback)
        } else {
            fallback()
        }
    }

    private fun downloadAndInstall(activity: AppCompatActivity, url: String, onFallbackBrowser: () -> Unit) {
        // Non-cancelable so the user cannot dismiss it while the background thread is still
        // downloading; it is dismissed only on the UI thread.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_application)
            .setMessage(R.string.apk_download_in_progress)
            .setCancelable(false)
            .create()
        progressDialog.show()

        // A plain thread is used because downloadApk makes blocking network and file calls that
        // must stay off the main thread.
        Thread {
            try {
                val apkFile = downloadApk(activity, url)
                activity.runOnUiThread {
                    // When the activity is finishing, the dialog and installer are skipped, and on
                    // failure the fallback is not called either.
                    if (!activity.isFinishing) {
                        progressDialog.dismiss()
                        installApk(activity, apkFile)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "download failed: ${e.message}", e)
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        progressDialog.dismiss()
                        Toast.makeText(activity, R.string.apk_download_failed, Toast.LENGTH_SHORT).show()
                        onFallbackBrowser()
                    }
                }
            }
        }.start()
    }

    private fun downloadApk(activity: Activity, url: String): File {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().url(url).build()
        val resp: Response = client.newCall(request).execute()
        // The response is closed before throwing so its connection is released; a 404, for
        // example, becomes "HTTP 404" and ends in the fallback.
        if (!resp.isSuccessful) {
            resp.close()
            throw IllegalStateException("HTTP ${resp.code}")
        }
        val body = resp.body ?: throw IllegalStateException("empty body")

        // External cache is preferred, with internal cache when external storage is unavailable;
        // the provider configuration has to cover both for getUriForFile to accept the file.
        val cacheDir: File = activity.externalCacheDir ?: activity.cacheDir
        val apkFile = File(cacheDir, APK_FILE_NAME)
        if (apkFile.exists()) apkFile.delete()

        body.byteStream().use { input ->
            FileOutputStream(apkFile).use { output ->
                input.copyTo(output)
            }
        }
        // A file whose package name or signing certificates differ from the installed app is
        // deleted, so it never reaches the installer.
        if (!isSignedLikeInstalledApp(activity, apkFile)) {
            apkFile.delete()
            throw IllegalStateException("package or signature mismatch")
        }
        return apkFile
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(activity: Activity, apkFile: File): Boolean {
        val pm = activity.packageManager
        // Null here means the file could not be parsed as an APK.
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        // Compared as sets so certificate order does not matter; an APK reporting no signatures
        // never matches, even if the installed app also reports none.
        val archiveSigs = archive.signatures?.toSet().orEmpty()
        val installedSigs = installed.signatures?.toSet().orEmpty()
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun installApk(activity: Activity, apkFile: File) {
        val uri: Uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets the installer start as its own task, and the read grant gives it
            // temporary access to the content URI it could not otherwise open.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }
}
