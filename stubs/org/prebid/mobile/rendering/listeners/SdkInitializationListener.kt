// Stand-in for the Prebid Mobile SDK's start listener (org.prebid.mobile.rendering.listeners).
package org.prebid.mobile.rendering.listeners

import org.prebid.mobile.api.exceptions.InitError

interface SdkInitializationListener {
    fun onSdkInit()
    fun onSdkFailedToInit(error: InitError?)
}
