/*
 * Selects an adapter class name for the given AdNetwork and builds that adapter through
 * createInstance. Each listed network maps to one fully qualified class name. Any other network
 * returns null before an instance is created. The result goes through a safe cast, so the caller
 * gets either an AdNetworkAdapter or null and must handle both.
 */
package com.almevia.prebidadapter

import com.almevia.msp.AdNetworkAdapterProvider
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter

internal class AdNetworkAdapterProviderImp : AdNetworkAdapterProvider {

    /**
     * These classes are named only as strings, and the file imports none of them.
     */
    private val GOOGLE_ADAPTER_CLASS_NAME = "com.almevia.googleadapter.GoogleAdapter"
    private val PREBID_ADAPTER_CLASS_NAME = "com.almevia.prebidadapter.PrebidAdapter"
    private val FACEBOOK_ADAPTER_CLASS_NAME = "com.almevia.facebookadapter.FacebookAdapter"
    private val NOVA_ADAPTER_CLASS_NAME = "com.almevia.novaadapter.NovaAdapter"
    private val UNITY_ADAPTER_CLASS_NAME = "com.almevia.unityadapter.UnityAdapter"
    private val INMOBI_ADAPTER_CLASS_NAME = "com.almevia.inmobiadapter.InMobiAdapter"
    private val MOBILEFUSE_ADAPTER_CLASS_NAME = "com.almevia.mobilefuseadapter.MobileFuseAdapter"
    private val MINTEGRAL_ADAPTER_CLASS_NAME = "com.almevia.mintegraladapter.MintegralAdapter"
    private val PUBMATIC_ADAPTER_CLASS_NAME = "com.almevia.pubmaticadapter.PubMaticAdapter"
    private val MOLOCO_ADAPTER_CLASS_NAME = "com.almevia.molocoadapter.MolocoAdapter"
    private val AMAZON_ADAPTER_CLASS_NAME = "com.almevia.amazonadatper.AmazonAdapter"

    /**
     * A network outside the when branches returns null right away, so createInstance is never
     * called for it.
     */
    override fun getAdNetworkAdapter(adNetwork: AdNetwork): AdNetworkAdapter? {
        val classStr: String = when (adNetwork) {
            AdNetwork.Google -> GOOGLE_ADAPTER_CLASS_NAME
            AdNetwork.Prebid -> PREBID_ADAPTER_CLASS_NAME
            AdNetwork.Facebook -> FACEBOOK_ADAPTER_CLASS_NAME
            AdNetwork.Nova -> NOVA_ADAPTER_CLASS_NAME
            AdNetwork.Unity -> UNITY_ADAPTER_CLASS_NAME
            AdNetwork.InMobi -> INMOBI_ADAPTER_CLASS_NAME
            AdNetwork.MobileFuse -> MOBILEFUSE_ADAPTER_CLASS_NAME
            AdNetwork.Mintegral -> MINTEGRAL_ADAPTER_CLASS_NAME
            AdNetwork.PubMatic -> PUBMATIC_ADAPTER_CLASS_NAME
            AdNetwork.Moloco -> MOLOCO_ADAPTER_CLASS_NAME
            AdNetwork.Amazon -> AMAZON_ADAPTER_CLASS_NAME
            else -> return null
        }

        // The as? cast turns a null result, or an object that is not an AdNetworkAdapter, into
        // null rather than throwing.
        return createInstance(classStr) as? AdNetworkAdapter
    }
}
