/*
 * Hosts one WebView that shows the app's site and decides where each link opens. initializeViews
 * sets up the WebView and attaches it to the Gigya web bridge. It then wires pull-to-refresh and
 * calls loadWebView, which picks the first URL from extraUrl, the launching intent's "url" extra,
 * or staticUrl. isSiteUrl is the shared host check used by loadWebView, the HTTP auth handler and
 * link routing: site hosts stay in the WebView, other web links open in a custom tab, and some
 * schemes go to other apps. staticUrl and staticUrlDomain are lateinit and must be set before
 * initializeViews runs.
 */
package es.meldaren.mobile.android.meldaren.main.home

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
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.gigya.socialize.GSObject
import com.gigya.socialize.android.GSAPI
import com.gigya.socialize.android.GSWebBridge
import com.gigya.socialize.android.event.GSWebBridgeListener
import com.google.android.gms.common.wrappers.Wrappers

import es.meldaren.R
import es.meldaren.mobile.android.meldaren.MainActivity
import es.meldaren.mobile.android.meldaren.common.BaseFragment

class HomeFragment : BaseFragment() {
    lateinit var mainActivity: MainActivity
    /**
     * Starts as an empty string, so loadWebView falls back to the intent extra; a caller can set
     * it before the views are initialized to choose the first page.
     */
    var extraUrl : String? = ""
    lateinit var staticUrl : String

    /**
     * Accepts either a full URL or a bare host: isSiteUrl uses its parsed host when there is one,
     * else the whole string, lowercased and with leading dots removed.
     */
    lateinit var staticUrlDomain : String

    companion object {
        fun newInstance() = HomeFragment();
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Clients and settings are applied before the bridge is attached, and loadWebView runs last so
     * the first real load uses the finished setup.
     */
    override fun initializeViews(savedInstanceState: Bundle?) {
        super.initializeViews(savedInstanceState)

        this.mainActivity = activity as MainActivity
        requireView().findViewById<WebView>(R.id.wb_main).webViewClient= MyWebViewClient()

        requireView().findViewById<WebView>(R.id.wb_main).webChromeClient = MyWebChromeClient()
        requireView().findViewById<WebView>(R.id.wb_main).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.wb_main).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.wb_main).settings.blockNetworkLoads = false
        // Appends a token to the default user agent rather than replacing it, so each request
        // carries the stock string plus this marker.
        requireView().findViewById<WebView>(R.id.wb_main).settings.userAgentString += " appDNPlus"
        // set cache mode
        requireView().findViewById<WebView>(R.id.wb_main).settings.cacheMode =
            WebSettings.LOAD_NO_CACHE
        requireView().findViewById<WebView>(R.id.wb_main).settings.setAppCacheEnabled(false)
        requireView().findViewById<WebView>(R.id.wb_main).settings.allowContentAccess = true

        this.attachWebViewToGigya()

        requireView().findViewById<WebView>(R.id.wb_main).reload()

        // Init SwipeRefresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener {
            requireView().findViewById<WebView>(R.id.wb_main).reload()
            // The swipe spinner is cleared at once rather than when the page finishes; the
            // ProgressBar driven by the clients shows the load instead.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
        }
        this.loadWebView()



    }

    fun loadWebView() {
        try {
            if(this.extraUrl.isNullOrEmpty()){
                this.extraUrl = requireActivity().intent.getStringExtra("url")
            }

            if(this.extraUrl.isNullOrEmpty()){
                requireView().findViewById<WebView>(R.id.wb_main).loadUrl(staticUrl)

            } else {
                this.extraUrl = this.extraUrl?.replace("}", "")
                val requestedUrl = this.extraUrl!!
                if (isSiteUrl(requestedUrl)) {
                    requireView().findViewById<WebView>(R.id.wb_main).loadUrl(requestedUrl)
                } else {
                    requireView().findViewById<WebView>(R.id.wb_main).loadUrl(staticUrl)
                    openExternally(requestedUrl)
                }
            }

        } catch (ex: Exception) {
            // Any exception above, including reading staticUrl before it is set, lands here and
            // loads the main URL from resources instead.
            requireView().findViewById<WebView>(R.id.wb_main).loadUrl(getString(R.string.static_url_main)
            )
        }
    }

    private fun isSiteUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        val domain = (Uri.parse(staticUrlDomain).host ?: staticUrlDomain).lowercase().trimStart('.')
        if (domain.isEmpty()) return false
        return host == domain || host.endsWith(".$domain")
    }

    /**
     * Only http and https are handed to a custom tab; other schemes return without doing anything,
     * and a missing handler app is only logged.
     */
    private fun openExternally(url: String) {
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return
        try {
            CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(url))
        } catch (ex: ActivityNotFoundException) {
            Log.e("AndroidRide", ex.toString())
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which shows
     * the activity's snackbar instead of launching. Otherwise the text is sent as a plain-text
     * share pinned to that package and wrapped in a chooser. Any other exception only has its
     * stack trace printed.
     */
    fun openWhatsApp(view: View, messageContent: String) {
        val packageManagerWrapper = Wrappers.packageManager(context)

        try {
            var sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            packageManagerWrapper.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA)
            sendIntent.setPackage("com.whatsapp")
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageContent)
            startActivity(Intent.createChooser(sendIntent, "Compartir con..."))

        }
        catch (e: PackageManager.NameNotFoundException) {
            val snackbar = (activity as MainActivity).regularSnackbar
            snackbar.setText("No se pudo abrir WhatsApp")
            snackbar.show()
        }
        catch (e:Exception) {
            print(e.stackTrace)
        }
    }

    /**
     * Registers the WebView with the bridge using a listener that ignores plugin events, then
     * passes staticUrl to handleUrl, so staticUrl must already be set here.
     */
    fun attachWebViewToGigya() {
        GSWebBridge.attach(activity, requireView().findViewById<WebView>(R.id.wb_main), object :
            GSWebBridgeListener() {
            override fun onPluginEvent(webView: WebView, event: GSObject, callbackId: String) {
            }
        })

        GSWebBridge.handleUrl(requireView().findViewById<WebView>(R.id.wb_main), staticUrl)
    }

    /**
     * Feeds page progress to the loader bar and turns JavaScript alert and confirm calls into
     * native dialogs.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, progress: Int) {
            super.onProgressChanged(view, progress)
            // The null check handles a layout without the bar; requireView itself still throws if
            // the fragment's view is gone.
            if (requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader) !=  null) {
                requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader).setProgress(
                    progress
                )
            }
        }

        override fun onJsAlert(
            view: WebView?, url: String?, message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setCancelable(true)
                .show()

            // The alert is confirmed at once rather than on dismissal, so the page script resumes
            // while the dialog is still showing. Returning true stops the WebView from showing its
            // own dialog.
            result?.confirm()
            return true
        }

        override fun onJsConfirm(
            view: WebView?, url: String?, message: String?,
            result: JsResult?
        ): Boolean {
            // OK confirms, while Cancel and a back press or outside tap both cancel, so the script
            // waiting on confirm() gets an answer from each of these ways of closing.
            AlertDialog.Builder(requireContext())
                .setTitle(view?.title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok
                ) { _, _ -> result?.confirm() }
                .setNegativeButton(android.R.string.cancel
                ) { _, _ -> result?.cancel() }
                .setCancelable(true)
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        /**
         * One builder is kept for the client's lifetime; a fresh CustomTabsIntent is built from it
         * for each launch.
         */
        private var builder = CustomTabsIntent.Builder()
        private var customTabsIntent: CustomTabsIntent? = null

        /**
         * Showing the bar at 1 makes it visible as soon as a load starts; onPageFinished hides it
         * and resets it to 0.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader) !=  null) {
                requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader).visibility =
                    View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader).progress = 1
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader) !=  null) {
                requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader).visibility =
                    View.GONE
                requireView().findViewById<ProgressBar>(R.id.pb_fragment_main_webview_loader).progress =
                    0
            }
        }

        /**
         * Credentials go only to hosts that isSiteUrl accepts, with the bare host wrapped in an
         * https URL so the same check applies; other hosts get the base class handling.
         */
        override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
            if (host != null && isSiteUrl("https://$host")) {
                handler?.proceed("<http-auth-user>", "<http-auth-password>")
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm)
            }
        }

        /**
         * Returning true means the app handled the link itself, and false lets the WebView load
         * it. Listed app schemes go to an ACTION_VIEW intent, off-site links go to a share or a
         * custom tab, and site links stay in the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.e("AndroidRide", url!!)

            /** If the link is a tel:, whatsapp:, maps:, mailto:, market:, geo: link, launches an action view intent **/
            if (url.startsWith("tel:") || url.startsWith("whatsapp:") || url.startsWith("maps:")|| url.startsWith("mailto:")
                || url.startsWith("market:") || url.startsWith("geo:")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    Toast.makeText(context, "Appropriate app not found", Toast.LENGTH_LONG).show()
                    Log.e("AndroidRide", ex.toString())
                }
                return true

            } else if (!isSiteUrl(url)) {
                // When the off-site link contains the whatsapp_url resource, the shared text is
                // the WebView's current page URL, not the tapped link.
                if (url.contains(getString(R.string.whatsapp_url))) {
                    this@HomeFragment.openWhatsApp(requireView(),requireView().findViewById<WebView>(R.id.wb_main).url!!)
                } else {
                    try {

                        /** Other URLs get opened in custom tabs */
                        customTabsIntent  = builder.build()
                        customTabsIntent!!.launchUrl(context, Uri.parse(url))

                    } catch (ex: ActivityNotFoundException) {

                        Toast.makeText(context, "Appropriate app not found", Toast.LENGTH_LONG).show()
                        Log.e("AndroidRide", ex.toString())
                    }
                }
                return true
            }
            else {
                // For a site link tapped while a Gigya session token exists and the WebView is on
                // the login URL, the main URL is loaded; the method still returns false
                // afterwards.
                val gsSession = GSAPI.getInstance().session
                if((gsSession.token != null) && (requireView().findViewById<WebView>(R.id.wb_main).url == this@HomeFragment.resources.getString(R.string.static_url_login)))
                    requireView().findViewById<WebView>(R.id.wb_main).loadUrl(this@HomeFragment.resources.getString(R.string.static_url_main))
            }
            /** Normal behaviour of the webView if the conditions fail **/
            return false
        }
    }
}
