// Stand-in for the Prebid Mobile SDK's native ad request types (org.prebid.mobile); they write the
// OpenRTB Native 1.2 request that the auction request carries.
package org.prebid.mobile

import org.json.JSONArray
import org.json.JSONObject

abstract class NativeAsset {
    var required = false

    internal abstract fun toJson(): JSONObject
}

class NativeTitleAsset : NativeAsset() {
    var length = 0

    override fun toJson(): JSONObject = JSONObject().put("title", JSONObject().put("len", length))
}

class NativeImageAsset(val minWidth: Int, val minHeight: Int, val width: Int, val height: Int) : NativeAsset() {
    enum class IMAGE_TYPE(val id: Int) { ICON(1), MAIN(3) }

    var imageType: IMAGE_TYPE? = null

    override fun toJson(): JSONObject = JSONObject().put(
        "img",
        JSONObject().putOpt("type", imageType?.id).put("wmin", minWidth).put("hmin", minHeight).put("w", width).put("h", height)
    )
}

class NativeDataAsset : NativeAsset() {
    /**
     * Only three data types exist in this stub, where Prebid Mobile's enum also has others such as
     * RATING(3) and CUSTOM(500).
     */
    enum class DATA_TYPE(val id: Int) { SPONSORED(1), DESC(2), CTATEXT(12) }

    var dataType: DATA_TYPE? = null

    override fun toJson(): JSONObject = JSONObject().put("data", JSONObject().putOpt("type", dataType?.id))
}

class NativeEventTracker(val event: EVENT_TYPE, val methods: List<EVENT_TRACKING_METHOD>) {
    enum class EVENT_TYPE(val id: Int) { IMPRESSION(1) }
    enum class EVENT_TRACKING_METHOD(val id: Int) { IMAGE(1), JS(2) }
}

object NativeAdUnit {
    enum class CONTEXT_TYPE(val id: Int) { CONTENT_CENTRIC(1) }
    enum class PLACEMENTTYPE(val id: Int) { CONTENT_FEED(1) }
}

class NativeParameters(val assets: List<NativeAsset>) {
    val eventTrackers = mutableListOf<NativeEventTracker>()
    var contextType: NativeAdUnit.CONTEXT_TYPE? = null
    var placementType: NativeAdUnit.PLACEMENTTYPE? = null

    fun addEventTracker(tracker: NativeEventTracker) {
        eventTrackers += tracker
    }

    internal fun toJson(): JSONObject = JSONObject()
        .put("ver", "1.2")
        .putOpt("context", contextType?.id)
        .putOpt("plcmttype", placementType?.id)
        .put("assets", JSONArray(assets.mapIndexed { index, asset ->
            asset.toJson().put("id", index + 1).put("required", if (asset.required) 1 else 0)
        }))
        .put("eventtrackers", JSONArray(eventTrackers.map { tracker ->
            JSONObject().put("event", tracker.event.id).put("methods", JSONArray(tracker.methods.map { it.id }))
        }))
}
