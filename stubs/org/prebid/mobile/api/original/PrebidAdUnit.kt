// Stand-in for the Prebid Mobile SDK's ad unit and request (org.prebid.mobile.api.original):
// fetchDemand POSTs an OpenRTB 2.5 request to the Prebid Server and parses its reply.
package org.prebid.mobile.api.original

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.NativeParameters
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * This stub has fewer codes than Prebid Mobile's ResultCode, which also reports invalid input,
 * such as an empty account id or config id, without sending any request.
 */
enum class ResultCode { SUCCESS, NO_BIDS, TIMEOUT, NETWORK_ERROR, SERVER_ERROR }

class BidInfo(val resultCode: ResultCode, val bidResponse: BidResponse?)

class PrebidRequest {
    var bannerParameters: BannerParameters? = null
    var nativeParameters: NativeParameters? = null
    var extData: Map<String, Set<String>> = emptyMap()
    internal var instl = false

    fun setInterstitial(interstitial: Boolean) {
        instl = interstitial
    }
}

class PrebidAdUnit(private val configId: String) {

    /** Sends the auction off the main thread; the listener hears on the main looper. */
    fun fetchDemand(request: PrebidRequest, listener: (BidInfo, String?) -> Unit) {
        // No check of account id, config id or sizes comes before the request here, unlike Prebid
        // Mobile, which answers such input with an invalid-input result code and sends nothing.
        val body = openRtbRequest(request).toString()
        thread {
            val (result, message) = try {
                val connection = PrebidMobile.openConnection(PrebidMobile.serverHost.url).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                val response = if (status == HttpURLConnection.HTTP_OK) BidResponse(connection.inputStream.bufferedReader().readText()) else null
                when {
                    response?.winningBid != null -> BidInfo(ResultCode.SUCCESS, response) to null
                    status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_NO_CONTENT -> BidInfo(ResultCode.NO_BIDS, null) to "No bids for $configId"
                    else -> BidInfo(ResultCode.SERVER_ERROR, null) to "Prebid Server answered HTTP $status"
                }
            } catch (e: SocketTimeoutException) {
                BidInfo(ResultCode.TIMEOUT, null) to "No answer within ${PrebidMobile.timeout} ms"
            } catch (e: IOException) {
                BidInfo(ResultCode.NETWORK_ERROR, null) to e.toString()
            } catch (e: JSONException) {
                BidInfo(ResultCode.SERVER_ERROR, null) to "Unreadable bid response: ${e.message}"
            }
            Handler(Looper.getMainLooper()).post { listener(result, message) }
        }
    }

    private fun openRtbRequest(request: PrebidRequest): JSONObject {
        val data = JSONObject(request.extData.mapValues { JSONArray(it.value) })
        val imp = JSONObject()
            .put("id", "1")
            .put("ext", JSONObject().put("prebid", storedRequest(configId)).put("data", data))
        if (request.instl) imp.put("instl", 1)
        request.bannerParameters?.adSizes?.let { sizes ->
            imp.put("banner", JSONObject().put("format", JSONArray(sizes.map { JSONObject().put("w", it.width).put("h", it.height) })))
        }
        request.nativeParameters?.let { imp.put("native", JSONObject().put("ver", "1.2").put("request", it.toJson().toString())) }
        return JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("imp", JSONArray().put(imp))
            .put("app", JSONObject().put("publisher", JSONObject().put("id", PrebidMobile.accountId)))
            .putOpt("user", TargetingParams.buyerUid?.let { JSONObject().put("buyeruid", it) })
            .put("tmax", PrebidMobile.timeout)
            .put("ext", JSONObject().put("prebid", storedRequest(PrebidMobile.accountId)))
    }

    private fun storedRequest(id: String) = JSONObject().put("storedrequest", JSONObject().put("id", id))
}
