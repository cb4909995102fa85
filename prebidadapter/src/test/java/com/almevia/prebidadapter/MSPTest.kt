/*
 * Checks that MSP.init, with skipInit left at its default, only installs the module's providers
 * into the shared MSPManager and does not run its init. Before each test, installProviders clears
 * mesTracker and calls MSP.init with a listener that fails on completion. The tests then read what
 * landed in MSPManager: a PrebidBidLoader without token providers, the PPID, and the adapter and
 * bidder lookups.
 */
package com.almevia.prebidadapter

import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.auction.DefaultBidder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MSPTest {
    /**
     * An application Context is enough here, because no ad is displayed.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun installProviders() {
        // MSPManager is a single object shared by every test in the JVM. Clearing the tracker lets
        // the first test tell whether anything set a new one.
        MSPManager.mesTracker = null
        val hostInit = object : MSPInitListener {
            // Any call to onComplete means a full init ran, and that fails the test.
            override fun onComplete() = fail("MSPManager.init ran although skipInit defaults to true")
        }
        MSP.init(context, InitializationParameters("account-1", "http://127.0.0.1:9/openrtb2/auction"), hostInit)
    }

    @Test
    fun initInstallsTheProvidersAndTheHostCallsReachMSPManager() {
        // The tracker is still null after MSP.init, which shows no init replaced it.
        assertNull(MSPManager.mesTracker)
        // The cast throws if the provider hands out any other loader type.
        val bidLoader = MSPManager.bidLoaderProvider!!.bidLoader as PrebidBidLoader
        // MSP.init was given no token sources, so all three fetchers stay null.
        assertNull(bidLoader.googleQueryInfoFetcher)
        assertNull(bidLoader.facebookBidTokenProvider)
        assertNull(bidLoader.molocoBidTokenProvider)
        MSP.setPpid("ppid-1")
        assertEquals("ppid-1", MSPManager.ppid)
    }

    @Test
    fun adapterProviderGivesPrebidAdapterAndNullForAnAbsentModule() {
        val provider = MSPManager.adNetworkAdapterProvider!!
        // Prebid resolves to the module's own adapter, and every other network, Google here, to
        // null.
        assertTrue(provider.getAdNetworkAdapter(AdNetwork.Prebid) is PrebidAdapter)
        assertNull(provider.getAdNetworkAdapter(AdNetwork.Google))
    }

    @Test
    fun bidderProviderGivesPrebidBidderForMspAndDefaultBidderOtherwise() {
        val provider = MSPManager.bidderProvider!!
        // "msp" yields a PrebidBidder that keeps the given placement id as bidderPlacementId. Any
        // other bidder name falls back to the DefaultBidder.
        val bidder = provider.getBidder(BidderInfo("msp", "placement-1"))
        assertTrue(bidder is PrebidBidder)
        assertEquals("placement-1", bidder!!.bidderPlacementId)
        assertTrue(provider.getBidder(BidderInfo("other", "placement-2")) is DefaultBidder)
    }
}
