// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which no registry here serves: the global
// settings the adapter sets, and the SDK start, which asks the Prebid Server's /status over HTTP.
package org.prebid.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.prebid.mobile.api.exceptions.InitError
import org.prebid.mobile.rendering.listeners.SdkInitializationListener

object PrebidMobile {
    internal var accountId = ""
    internal var serverHost = Host.CUSTOM
    /**
     * Stored only, since no request here reads it, whereas Prebid Mobile adds the device location
     * to its requests when sharing is on.
     */
    internal var geoLocationShared = false
    internal var timeout = 2_000

    fun setPrebidServerAccountId(accountId: String) {
        this.accountId = accountId
    }

    fun setPrebidServerHost(host: Host) {
        serverHost = host
    }

    fun setShareGeoLocation(share: Boolean) {
        geoLocationShared = share
    }

    fun setTimeoutMillis(timeoutMillis: Int) {
        timeout = timeoutMillis
    }

    /** Asks the server's /status off the main thread; the listener hears on the main looper. */
    fun initializeSdk(context: Context, listener: SdkInitializationListener) {
        thread {
            val error = try {
                val status = openConnection(serverHost.url.replace("/openrtb2/auction", "/status")).responseCode
                if (status == HttpURLConnection.HTTP_OK) null else "Prebid Server status: HTTP $status"
            } catch (e: IOException) {
                "Prebid Server unreachable: $e"
            }
            Handler(Looper.getMainLooper()).post {
                if (error == null) listener.onSdkInit() else listener.onSdkFailedToInit(InitError(error))
            }
        }
    }

    internal fun openConnection(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeout
        readTimeout = timeout
    }
}

enum class Host {
    /**
     * CUSTOM is the only host in this stub; Prebid Mobile's Host also offers preset servers such
     * as APPNEXUS and RUBICON.
     */
    CUSTOM;

    internal var url = ""

    fun setHostUrl(hostUrl: String) {
        url = hostUrl
    }
}

object TargetingParams {
    internal var buyerUid: String? = null

    fun setBuyerId(buyerId: String?) {
        buyerUid = buyerId
    }
}

data class AdSize(val width: Int, val height: Int)

class BannerParameters {
    var adSizes: Set<AdSize>? = null
}
