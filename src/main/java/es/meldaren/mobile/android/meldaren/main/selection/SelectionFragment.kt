/*
 * Hosts a single WebView that loads a site page from a string resource and keeps navigation on
 * that site while sending everything else elsewhere. initializeViews must run first: it sets the
 * URL fields, installs the two inner clients, configures the WebView settings and attaches the
 * Gigya web bridge. The WebViewClient shows and hides the progress bar around each load, routes
 * app-scheme links to other apps and off-site links to a Chrome custom tab, and answers HTTP auth
 * only for site hosts. The WebChromeClient feeds load progress into the same bar and turns
 * JavaScript alert and confirm calls into native dialogs.
 */
package es.meldaren.mobile.android.meldaren.main.selection

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent

import com.gigya.socialize.GSObject
import com.gigya.socialize.android.GSWebBridge
import com.gigya.socialize.android.event.GSWebBridgeListener
import com.google.android.gms.common.wrappers.PackageManagerWrapper
import com.google.android.gms.common.wrappers.Wrappers
import com.google.android.material.snackbar.Snackbar

import es.meldaren.R
import es.meldaren.mobile.android.meldaren.MainActivity
import es.meldaren.mobile.android.meldaren.common.BaseFragment

import kotlinx.android.synthetic.main.fragment_selection.view.*

class SelectionFragment : BaseFragment() {
    lateinit var exitSnackBar: Snackbar
    // Read by isSiteHost, so the client callbacks rely on initializeViews having set both fields
    // before the first page loads; reading either one earlier throws
    // UninitializedPropertyAccessException.
    lateinit var staticUrl: String
    lateinit var staticUrlDomain: String
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_selection, container, false)
    }

    companion object{
        fun newInstance() = SelectionFragment()
    }

    override fun initializeViews(savedInstanceState: Bundle?) {
        super.initializeViews(savedInstanceState)
        staticUrl = getString(R.string.static_url_selection_tab)
        staticUrlDomain = getString(R.string.static_url_domain)
        // The load starts before the clients and settings below are applied; the reload at the end
        // fetches the page again once all of them and the bridge are in place.
        requireView().wb_signin.loadUrl(staticUrl)
        requireView().wb_signin.webViewClient = MyWebViewClient()
        requireView().wb_signin.webChromeClient = MyWebChromeClient()
        requireView().wb_signin.settings.javaScriptEnabled = true
        requireView().wb_signin.settings.domStorageEnabled = true
        requireView().wb_signin.settings.blockNetworkLoads = false
        // Every request carries the WebView's default user agent with " appDNPlus" appended.
        requireView().wb_signin.settings.userAgentString += " appDNPlus"
        // Together with the disabled app cache, each load goes to the network rather than to
        // stored copies.
        requireView().wb_signin.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        requireView().wb_signin.settings.setAppCacheEnabled(false)
        requireView().wb_signin.settings.allowContentAccess = true
        exitSnackBar = Snackbar.make(requireView().fl_signin_fragment_main_container, R.string.press_back_again, Snackbar.LENGTH_SHORT )
        attachWebViewToGigya()
        requireView().wb_signin.reload()
    }

    fun openWhatsApp(
        view: View,
        messageContent: String) {
        // The package check inside the try decides which branch runs: a missing WhatsApp package
        // ends in the snackbar, and any other failure is caught by the second handler.
        val packageManager: PackageManagerWrapper = Wrappers.packageManager(context)
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // Throws NameNotFoundException when WhatsApp is not installed
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA)
            intent.setPackage("com.whatsapp")
            intent.putExtra(Intent.EXTRA_TEXT, messageContent)
            // setPackage limits the share to WhatsApp, and the chooser still lets the user confirm
            // the target.
            startActivity(Intent.createChooser(intent, "Compartir con..."))
        } catch (e: PackageManager.NameNotFoundException) {
            val regularSnackbar = (activity as MainActivity).regularSnackbar
            regularSnackbar.setText("No se pudo abrir WhatsApp")
            regularSnackbar.show()
        }catch (e: Exception){
            System.out.print(e.stackTrace)
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        private lateinit var customTabsIntent: CustomTabsIntent
        /**
         * The builder is reused, and a new CustomTabsIntent is built from it for each off-site
         * launch.
         */
        private var builder = CustomTabsIntent.Builder()
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (requireView().pb_fragment_signin_webview_loader != null) {
                requireView().pb_fragment_signin_webview_loader.visibility = View.VISIBLE
                // A progress of 1 makes the bar visible straight away, before onProgressChanged
                // reports real values.
                requireView().pb_fragment_signin_webview_loader.progress = 1
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (requireView().pb_fragment_signin_webview_loader != null) {
                requireView().pb_fragment_signin_webview_loader.visibility = View.GONE
                requireView().pb_fragment_signin_webview_loader.progress = 0
            }
        }

        // App schemes go to other apps, pages outside the site domain open in a custom tab
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.e("AndroidRide", url)
            if (url == null) {
                return false
            }
            when {
                // The scheme checks must come before the host check. A URI such as "tel:123" has
                // no host, so the host branch would otherwise treat it as off-site and open it in
                // a custom tab.
                url.startsWith("tel:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                url.startsWith("whatsapp:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                url.startsWith("maps:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                url.startsWith("mailto:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                url.startsWith("market:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                url.startsWith("geo:") -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startLinkApp(intent)
                    return true
                }
                // A URL whose host is null, such as "about:blank", yields null from let, which is
                // != true, so it is handled as off-site as well.
                Uri.parse(url).host?.let { isSiteHost(it) } != true -> {
                    if (url.contains(getString(R.string.whatsapp_url))) {
                        openWhatsApp(requireView(), requireView().wb_signin.url!!)
                    } else {
                        try {
                            customTabsIntent = builder.build()
                            // launchUrl throws ActivityNotFoundException when no browser can
                            // handle the tab, and the toast below reports that case.
                            customTabsIntent.launchUrl(context!!, Uri.parse(url))
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(context, "Appropriate app not found", Toast.LENGTH_LONG)
                                .show()
                            Log.e("AndroidRide", ex.toString())
                        }
                    }
                    return true
                }
                else ->{
                    // Returning false lets the WebView load site URLs itself.
                    return false
                }
            }
        }

        // A device with no app for the link gets a toast instead of a crash
        private fun startLinkApp(intent: Intent) {
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(context, "Appropriate app not found", Toast.LENGTH_LONG).show()
                Log.e("AndroidRide", ex.toString())
            }
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
        ) {
            // Credentials are given only to hosts that pass isSiteHost; other hosts fall back to
            // the base WebViewClient handling.
            if (host != null && isSiteHost(host)) {
                handler?.proceed("HTTP_AUTH_USER","HTTP_AUTH_PASSWORD")
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        /**
         * Matches the start URL's exact host, the domain itself, or any subdomain of it. If
         * static_url_domain is "example.com" with no scheme, Uri.parse finds no host and
         * substringBefore('/') gives "example.com". Then "m.example.com" matches through the
         * ".example.com" suffix, while "badexample.com" does not. An empty domain accepts only the
         * start host.
         */
        private fun isSiteHost(host: String): Boolean {
            val startHost = Uri.parse(staticUrl).host
            val domain = Uri.parse(staticUrlDomain).host ?: staticUrlDomain.substringBefore('/')
            if (startHost != null && host.equals(startHost, ignoreCase = true)) {
                return true
            }
            if (domain.isEmpty()) {
                return false
            }
            return host.equals(domain, ignoreCase = true) ||
                host.endsWith(".$domain", ignoreCase = true)
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * The bar receives the raw 0–100 value; onPageStarted and onPageFinished control whether
         * it is shown.
         */
        override fun onProgressChanged(view: WebView?, progress: Int) {
            super.onProgressChanged(view, progress)
            if (requireView().pb_fragment_signin_webview_loader != null) {
                requireView().pb_fragment_signin_webview_loader.progress = progress
            }
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setCancelable(true)
                .show()
            // The result is confirmed at once instead of when the dialog closes, so the page's
            // script carries on while the message is still on screen.
            result?.confirm()
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Each way of leaving the dialog resolves the JsResult: OK confirms it, and Cancel,
            // back or a tap outside cancels it. Returning true tells the WebView that this client
            // handles the prompt.
            AlertDialog.Builder(requireContext())
                .setTitle(view?.title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    result?.confirm()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                .setCancelable(true)
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }
    }

    // Registers the WebView with GSWebBridge using a listener that ignores plugin events, then
    // passes the start URL to the bridge's URL handling. It runs after the settings are applied
    // and before the final reload.
    private fun attachWebViewToGigya(){
        GSWebBridge.attach(activity, requireView().wb_signin, object : GSWebBridgeListener() {
            override fun onPluginEvent(webView: WebView?, event: GSObject?, callbackId: String?) {
            }
        })
        GSWebBridge.handleUrl(requireView().wb_signin, staticUrl)
    }
}
