package io.userwise.userwise_sdk.internal.views

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import io.userwise.userwise_sdk.internal.utils.APIConfiguration
import io.userwise.userwise_sdk.internal.utils.Logger

import java.net.MalformedURLException
import java.net.URL

class WebViewClient(private val webViewListener: UserWiseWebViewListener?) : android.webkit.WebViewClient() {
    override fun onPageFinished(view: WebView?, urlStr: String?) {
        super.onPageFinished(view, urlStr)
        // A finished URL that is null or not absolute has no host, and fails as another host does.
        val url = try { URL(urlStr) } catch (e: MalformedURLException) { null }
        // Only pages served from the API host or the app host are accepted
        if (url?.host != APIConfiguration.API_HOST && url?.host != "app.vendor.example") {
            // A page on any other host is reported as a failure and never also as a success.
            Logger.log("Forcefully closing web view. Wrong host loaded! ${url?.host}")
            this.webViewListener?.didPageLoadFail()
            return
        }
        this.webViewListener?.didPageLoadSuccessfully()
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Any HTTP error on any resource of the page reports a failure, so one load may report
        // both failure and success.
        super.onReceivedHttpError(view, request, errorResponse)
        Logger.log("Received an error message from the server.")
        this.webViewListener?.didPageLoadFail()
    }
}
