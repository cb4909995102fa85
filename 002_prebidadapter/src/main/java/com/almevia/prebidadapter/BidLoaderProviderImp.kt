/*
 * Builds the Prebid bid loader for the MSP layer. It hands over the Android context plus the
 * Google query-info fetcher and Facebook bid-token provider that createInstance resolves from
 * fully qualified class names.
 */
package com.almevia.prebidadapter

import android.content.Context
import com.almevia.msp.BidLoader
import com.almevia.msp.BidLoaderProvider
import com.almevia.msp.adapter.FacebookBidTokenProvider
import com.almevia.msp.adapter.GoogleQueryInfoFetcher

/**
 * The class provides a generic functionality to get instance of BidLoader
 */
class BidLoaderProviderImp(private val context: Context) : BidLoaderProvider {
    override fun getBidLoader(): BidLoader {
        // Each `as` cast throws at call time if createInstance returns an object that does not
        // implement the expected interface, so getBidLoader fails rather than returning a partial
        // loader.
        return PrebidBidLoader(
            context,
            createInstance("com.almevia.googleadapter.GoogleQueryInfoFetcherImp") as GoogleQueryInfoFetcher,
            createInstance("com.almevia.facebookadapter.FacebookBidTokenProviderImp") as FacebookBidTokenProvider
        )
    }
}
