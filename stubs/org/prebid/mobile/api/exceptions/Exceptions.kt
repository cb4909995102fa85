// Stand-in for the Prebid Mobile SDK's errors (org.prebid.mobile.api.exceptions).
package org.prebid.mobile.api.exceptions

class AdException(message: String) : Exception(message)

class InitError(val error: String)
