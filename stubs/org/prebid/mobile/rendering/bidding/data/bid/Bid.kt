// Stand-in for the Prebid Mobile SDK's bid model (org.prebid.mobile.rendering.bidding.data.bid):
// an OpenRTB bid response, parsed; the winning bid is the highest-priced one.
package org.prebid.mobile.rendering.bidding.data.bid

import org.json.JSONArray
import org.json.JSONObject

class Prebid(val type: String?, val targeting: Map<String, String>)

class Bid(json: JSONObject) {
    val jsonString: String = json.toString()
    val price: Double = json.optDouble("price", 0.0)
    val adm: String? = json.optString("adm").ifEmpty { null }
    val prebid: Prebid = json.optJSONObject("ext")?.optJSONObject("prebid").let { prebid ->
        val targeting = prebid?.optJSONObject("targeting")
        Prebid(prebid?.optString("type"), targeting?.keys()?.asSequence()?.associateWith { targeting.getString(it) }.orEmpty())
    }
}

class BidResponse(json: String) {
    val winningBid: Bid? = JSONObject(json).optJSONArray("seatbid").objects().flatMap { it.optJSONArray("bid").objects() }
        .map(::Bid).maxByOrNull { it.price }

    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
}
