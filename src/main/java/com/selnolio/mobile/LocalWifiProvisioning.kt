/*
 * Reads the passphrase afresh on each call, so it gives null whenever the property is unset.
 */
package com.selnolio.mobile

/** The controller Wi-Fi passphrase provisioned in the system property selnolio.wifi.passphrase. */
object LocalWifiProvisioning {
    fun passphrase(): String? = System.getProperty("selnolio.wifi.passphrase")
}
