/*
 * Builds a PrebidBidLoader for the held Context, together with up to three bid token providers
 * created from class names. A provider is passed as null when createInstance does not yield a
 * BidTokenProvider.
 */
package com.almevia.prebidadapter

import android.content.Context
import com.almevia.msp.BidLoader
import com.almevia.msp.BidLoaderProvider
import com.almevia.msp.adapter.BidTokenProvider

internal class BidLoaderProviderImp(private val context: Context) : BidLoaderProvider {
    /**
     * Each call creates new token provider instances and a new PrebidBidLoader, so nothing is
     * shared between calls.
     */
    override fun getBidLoader(): BidLoader {
        val googleTokenProvider = createInstance("com.almevia.googleadapter.GoogleBidTokenProvider") as? BidTokenProvider
        val facebookTokenProvider = createInstance("com.almevia.facebookadapter.FacebookBidTokenProvider") as? BidTokenProvider
        val molocoTokenProvider = createInstance("com.almevia.molocoadapter.MolocoBidTokenProvider") as? BidTokenProvider
        
        return PrebidBidLoader(context, googleTokenProvider, facebookTokenProvider, molocoTokenProvider)
    }
}
