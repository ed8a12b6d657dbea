/*
 * Hosts the web panel with its native companions: onCreate inflates the layout, then either shows
 * only the tamper view or calls startPanel. startPanel themes the splash, sets up the WebView with
 * the CodexBridge interface, creates the native player and OSD, wires Back and Retry and loads the
 * panel. loadPanel is the one path by which a URL reaches the WebView. nativePlayer doubles as the
 * started flag that onNewIntent and the lifecycle callbacks check. The APK update downloads and
 * installs on the IO dispatcher, resuming through continueApkInstall once the install permission
 * is granted.
 */
package com.raltarel.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.raltarel.app.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panel shell: the web panel in a WebView with CodexBridge, the native player and OSD over it.
 * A build that fails Integrity.verify shows only the tamper screen.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Read by the tests; assigned in onCreate before any other member touches it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Set only in startPanel and cleared in onDestroy, so null means the panel never started or
     * the activity is gone; onNewIntent and the lifecycle callbacks skip it then.
     */
    var nativePlayer: NativePlayer? = null
    var nativeOsd: NativeOsd? = null
    private var sphereLogo: SphereLogoView? = null
    /**
     * Last URL handed to loadPanel, which Retry reloads; starts at the API base.
     */
    private var panelUrl = BuildConfig.API_BASE
    /**
     * URL held while the user grants the install permission; continueApkInstall consumes it.
     */
    private var pendingApkUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The layout is already set, so on failure the tamper view can be shown; returning here
        // leaves nativePlayer null, no bridge registered and no URL loaded.
        if (!Integrity.verify(this)) {
            binding.splash.visibility = View.GONE
            binding.webView.visibility = View.GONE
            binding.tamper.visibility = View.VISIBLE
            return
        }
        startPanel()
    }

    /** Everything that runs once the integrity check has passed. */
    internal fun startPanel() {
        // With no stored accent parseColor receives null and throws, as it does for an unparsable
        // value, so both cases fall back to the resource accent.
        val accent = runCatching {
            Color.parseColor(getSharedPreferences("codex_native", Context.MODE_PRIVATE).getString("theme_accent", null))
        }.getOrDefault(ContextCompat.getColor(this, R.color.codex_accent))
        binding.splashLogo.visibility = View.GONE
        sphereLogo = SphereLogoView(this, ContextCompat.getDrawable(this, R.drawable.splash_logo), accent).also {
            binding.logoWrap.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        binding.playerLoading.indeterminateTintList = ColorStateList.valueOf(accent)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.addJavascriptInterface(CodexBridge(this), "CodexBridge")
        // Any finished page hides the splash; subresource errors are ignored, and only a
        // main-frame failure switches to the offline view.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                binding.splash.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showOffline()
            }
        }
        nativePlayer = NativePlayer(this, binding.nativePlayer, lifecycleScope)
        nativeOsd = NativeOsd(this)
        binding.btnRetry.setOnClickListener { loadPanel(panelUrl) }
        // Back first closes the OSD, then walks the WebView history; with neither, the callback
        // disables itself and dispatches again so the press reaches the default handling instead
        // of this callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    nativeOsd?.isVisible == true -> nativeOsd?.hide()
                    binding.webView.canGoBack() -> binding.webView.goBack()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
                }
            }
        })
        // An https VIEW intent that started the activity takes precedence over the base URL.
        loadPanel(deepLink(intent) ?: BuildConfig.API_BASE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // installApk's commit status intent targets this activity; when the installer needs the
        // user to confirm, its confirmation intent arrives in EXTRA_INTENT and is started here.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
        // Deep links are ignored until startPanel has run, for example while the tamper screen is
        // shown.
        if (nativePlayer != null) deepLink(intent)?.let { loadPanel(it) }
    }

    /**
     * Only ACTION_VIEW with an https data URI counts; anything else yields null.
     */
    private fun deepLink(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.takeIf { it.scheme == "https" }?.toString()

    private fun loadPanel(url: String) {
        // Recorded before the connectivity check, so Retry after an offline attempt reloads this
        // URL rather than the base.
        panelUrl = url
        @Suppress("DEPRECATION")
        val online = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
        if (!online) {
            showOffline()
            return
        }
        binding.offline.visibility = View.GONE
        binding.webView.loadUrl(url)
    }

    private fun showOffline() {
        binding.splash.visibility = View.GONE
        binding.offline.visibility = View.VISIBLE
        binding.offline.bringToFront()
    }

    override fun onStart() {
        super.onStart()
        CodexAppState.foreground = true
        nativePlayer?.onAppForeground()
    }

    override fun onStop() {
        // The shared foreground flag drops before the player is told and before super.onStop runs.
        CodexAppState.foreground = false
        nativePlayer?.onAppBackground()
        super.onStop()
    }

    override fun onDestroy() {
        nativePlayer?.release()
        nativePlayer = null
        super.onDestroy()
    }

    fun updateSplashAccent(color: Int) {
        sphereLogo?.setAccentColor(color)
    }

    fun isTelevisionDevice(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun areNativeNotificationsEnabled(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

    fun requestNativeNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions return
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        runOnUiThread {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    fun setPlanWatermark(text: String?) {
        runOnUiThread {
            binding.planWatermark.text = text.orEmpty()
            // Null becomes empty text; null or blank text, such as a single space, hides the
            // watermark.
            binding.planWatermark.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Downloads the APK and hands it to the package installer. Without the install permission the
     * user is sent to grant it and the url waits for continueApkInstall.
     */
    fun installApkUpdate(url: String?): Boolean {
        // A null or blank URL returns false with no side effects.
        if (url.isNullOrBlank()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // The URL is kept, the system screen for this package's install permission is opened,
            // and the caller gets false.
            pendingApkUrl = url
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return false
        }
        lifecycleScope.launch {
            try {
                // The download and the session writes block, so both run on the IO dispatcher; any
                // exception, including a non-2xx response, ends in the log below.
                withContext(Dispatchers.IO) { installApk(downloadApk(url)) }
            } catch (e: Exception) {
                Log.w("CodexUpdate", "APK update failed", e)
            }
        }
        // True means the work was launched, not that installation finished.
        return true
    }

    fun continueApkInstall(): Boolean {
        val url = pendingApkUrl ?: return false
        // If the permission is still missing, the URL stays pending so a later call can retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) return false
        // Cleared before the retry, so a second call after success returns false.
        pendingApkUrl = null
        return installApkUpdate(url)
    }

    private fun downloadApk(url: String): File {
        // Fixed cache path, overwritten on every download.
        val file = File(cacheDir, "update.apk")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // A status outside 200..299, such as 404, throws before any byte is written to the
            // file.
            if (conn.responseCode !in 200..299) throw RuntimeException("Error HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        return file
    }

    private fun installApk(apk: File) {
        val installer = packageManager.packageInstaller
        // A full install session; its id is also used as the PendingIntent request code, which
        // keeps each session's status intent distinct.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // From API 31 a PendingIntent must state its mutability; the installer adds status
            // extras to this one, and onNewIntent reads them.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val status = PendingIntent.getActivity(this, sessionId, Intent(this, MainActivity::class.java), flags or PendingIntent.FLAG_UPDATE_CURRENT)
            session.commit(status.intentSender)
        }
    }
}
