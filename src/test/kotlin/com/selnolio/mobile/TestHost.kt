/*
 * Shared helpers for the Robolectric tests. putWifiNetwork registers a connected Wi-Fi network
 * with the connectivity shadow, and startModule builds the module the way React Native would.
 * RecordingPromise and RecordingEmitter keep what the module hands back so that tests can assert
 * on it. Tests put networks first, then call module methods, and the resulting promises and events
 * land in these recorders.
 */
package com.selnolio.mobile

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** Puts a connected Wi-Fi network on the device: its SSID, its IPv4 with /24 and a default route. */
fun putWifiNetwork(netId: Int, ssid: String, ipv4: String?, gateway: String?): Network {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // The netId identifies the network; tests reuse a netId to put a network again with new
    // details.
    val network = ShadowNetwork.newInstance(netId)
    // Registers the network with a NetworkInfo that says connected, available Wi-Fi, subtype 0.
    shadowOf(cm).addNetwork(
        network,
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI,
            0,
            true,
            NetworkInfo.State.CONNECTED
        )
    )
    val wifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(wifiInfo).setSSID(ssid)
    // Capabilities: Wi-Fi transport, not a VPN, and a WifiInfo as transport info, which is where
    // the SSID is carried.
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    shadowOf(caps).setTransportInfo(wifiInfo)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    val link = LinkProperties()
    if (ipv4 != null) link.addLinkAddress(LinkAddress("$ipv4/24"))
    // A RouteInfo made from a gateway alone is a default route through that gateway; a null
    // gateway adds no route.
    if (gateway != null) link.addRoute(RouteInfo(InetAddress.getByName(gateway)))
    shadowOf(cm).setLinkProperties(network, link)
    return network
}

/** Starts the module as React Native does: through LocalNetworkPackage, with the given JS side. */
fun startModule(js: DeviceEventManagerModule.RCTDeviceEventEmitter): LocalNetworkModule =
    LocalNetworkPackage()
        .createNativeModules(ReactApplicationContext(RuntimeEnvironment.getApplication(), js))
        .single { it.getName() == "AquaGrowLocalNetwork" } as LocalNetworkModule

/** Keeps how a promise was settled. */
class RecordingPromise : Promise {
    /**
     * Every resolve and reject adds one entry, with a reject adding its message, so a promise that
     * is settled twice shows two entries.
     */
    val results = mutableListOf<Any?>()
    /**
     * The code of the latest reject; it stays null if the promise was never rejected.
     */
    var rejectedCode: String? = null

    /**
     * Fails unless the promise settled exactly once and did so with a map.
     */
    val value: Map<*, *> get() = results.single() as Map<*, *>

    override fun resolve(value: Any?) {
        results += value
    }

    override fun reject(code: String, message: String?) {
        rejectedCode = code
        results += message
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        reject(code, message)
    }
}

/** Keeps the events that the module sends to JavaScript. */
class RecordingEmitter : DeviceEventManagerModule.RCTDeviceEventEmitter {
    /**
     * A copy-on-write list, so the test thread can read and clear it while the module emits from
     * another thread, as it does with camera frames.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Map<*, *>>>()

    override fun emit(eventName: String, data: Any?) {
        // Event data must be a map, or the cast throws.
        events += eventName to data as Map<*, *>
    }
}
