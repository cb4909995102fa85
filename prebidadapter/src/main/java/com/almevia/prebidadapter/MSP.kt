/*
 * Public entry point that installs this module's bid loader, adapter and bidder providers on
 * MSPManager. It then starts MSPManager only when asked to. It also forwards the debugger and PPID
 * calls unchanged.
 */
package com.almevia.prebidadapter

import android.content.Context
import com.almevia.msp.AdNetworkAdapterProvider
import com.almevia.msp.BidLoaderProvider
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.MSPInitListener
import com.almevia.msp.api.MSPInitializationParameters
import com.almevia.msp.auction.BidderProvider

public object MSP {
    public const val version: String = "0.5.0-test"

    public fun init(
        context: Context,
        initParams: MSPInitializationParameters,
        sdkInitListener: MSPInitListener,
        skipInit: Boolean = true,
    ) {
        // Taken before provider setup, so the start time passed to MSPManager.init also covers
        // registration.
        val initStartTime = System.currentTimeMillis()
        // This is an unchecked as cast, so a parameters object that is not an
        // InitializationParameters throws ClassCastException here, before any provider is set.
        val initParams = initParams as InitializationParameters

        MSPManager.bidLoaderProvider = BidLoaderProviderImp(context)
        MSPManager.adNetworkAdapterProvider = AdNetworkAdapterProviderImp()
        MSPManager.bidderProvider = BidderProviderImp()

        if (!skipInit) {
            MSPManager.init(initParams, sdkInitListener, context, initStartTime)
        }
    }

    public fun showMediationDebugger(context: Context) {
        MSPManager.showMediationDebugger(context)
    }

    public fun setPpid(ppid: String) {
        MSPManager.setPpid(ppid)
    }
}
