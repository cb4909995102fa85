// Stand-in for the host mediation SDK's utilities (com.almevia.msp.util): logging, event tracking
// helpers, the bidder of a bid and the cached user id.
package com.almevia.msp.util

import android.util.Log
import com.almevia.mes.android.MesTracker
import com.almevia.mes.protos.ErrorCode
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

object Logger {
    private const val TAG = "MSP"

    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}

object MesTrackerExt {
    fun MesTracker.trackAdRequest(adRequest: AdRequest) {
        track("ad_request", mapOf("placement_id" to adRequest.placementId, "ad_format" to adRequest.adFormat))
    }

    fun MesTracker.trackAdResponse(
        adRequest: AdRequest,
        bidResponse: BidResponse?,
        ad: MSPAd?,
        latencyMs: Int,
        errorCode: ErrorCode,
        errorMessage: String? = null,
    ) {
        track(
            "ad_response",
            mapOf(
                "placement_id" to adRequest.placementId,
                "price" to bidResponse?.winningBid?.price,
                "ad_network" to ad?.adapter?.adNetworkName,
                "latency_ms" to latencyMs,
                "error_code" to errorCode,
                "error_message" to errorMessage,
            )
        )
    }
}

/** The bidder named in a bid's ext.prebid.targeting.hb_bidder, or null. */
fun getBidder(bidJson: String): String? =
    JSONObject(bidJson).optJSONObject("ext")?.optJSONObject("prebid")?.optJSONObject("targeting")
        ?.optString("hb_bidder")?.takeIf { it.isNotEmpty() }

object UserId {
    var cachedUserId: String? = null
}
