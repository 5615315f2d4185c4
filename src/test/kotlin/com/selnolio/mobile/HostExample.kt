/*
 * Drives the module by hand for the example. It builds the device from system properties, starts
 * the module with an emitter that prints every event, then invokes each listed call by reflection
 * and prints how its promise settles. Work the module posts runs only when the main looper is
 * idled, so the loop idles after every call and advances the clock on waits. After each call it
 * plays Android's network picker: every newly registered network callback is answered once, and
 * the picked network is brought up only at that moment.
 */
package com.selnolio.mobile

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: does the device's, Android's and React Native's part, calls the module's
 * @ReactMethods as JavaScript would and prints every result and event. Run it as README.md shows:
 *
 * - example.wifi: `SSID,IPv4,gateway` entries separated by `;`, each a connected Wi-Fi network;
 *   the one that example.pick names comes up only when Android's network picker picks it.
 * - example.wifiEnabled: `false` turns Wi-Fi off.
 * - example.calls: `;`-separated calls, a method name and space-separated arguments (`null` for a
 *   null string), or `wait MS`.
 * - example.pick: the SSID that Android's network picker answers a pending Wi-Fi request with;
 *   without it, the request comes back unavailable.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Shadow of the main looper; posted work runs only when this test calls idle or idleFor on it.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        // The device.
        val pick = System.getProperty("example.pick")
        // Wi-Fi stays on unless example.wifiEnabled is exactly false.
        shadowOf(app.getSystemService(WifiManager::class.java)).setWifiState(
            if (System.getProperty("example.wifiEnabled") == "false") {
                WifiManager.WIFI_STATE_DISABLED
            } else {
                WifiManager.WIFI_STATE_ENABLED
            }
        )
        // Drops the networks Robolectric sets up by default, so only the example.wifi entries
        // exist.
        shadowOf(cm).clearAllNetworks()
        // Holds the bring-up of the network example.pick names. The first pending request calls
        // it, and it is then cleared, so at most one request ever gets a network.
        var picked: (() -> android.net.Network)? = null
        list("example.wifi").forEachIndexed { index, entry ->
            val (ssid, ipv4, gateway) = entry.split(',').map(String::trim)
            // netIds count up from 100 in listing order, so the third entry gets 102; an entry
            // with fewer than three comma-separated fields makes the destructuring above throw.
            val bringUp = { putWifiNetwork(100 + index, ssid, ipv4, gateway) }
            if (ssid == pick) picked = bringUp else bringUp()
        }

        // React Native, with a JavaScript side that prints each event.
        val module = startModule(
            object : DeviceEventManagerModule.RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) {
                    // Event data must be a map. String values starting with data:, such as camera
                    // frames, print only their length, for example <data URI, 5000 chars>.
                    val shown = (data as Map<*, *>).mapValues { (_, value) ->
                        if (value is String && value.startsWith("data:")) {
                            "<data URI, ${value.length} chars>"
                        } else {
                            value
                        }
                    }
                    println("event $eventName $shown")
                }
            }
        )
        // Callbacks already answered, so each request gets exactly one answer even though the
        // shadow still lists earlier registered callbacks after later calls.
        val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()
        for (call in list("example.calls")) {
            val words = call.split(Regex("\\s+"))
            // wait sleeps in real time for work on the module's own threads, and it advances the
            // looper clock by the same amount so delayed posted work such as timeouts also runs.
            if (words[0] == "wait") {
                val millis = words[1].toLong()
                Thread.sleep(millis)
                mainLooper.idleFor(Duration.ofMillis(millis))
                continue
            }
            // Finds the @ReactMethod by name; single throws when no method or more than one
            // matches.
            val method = module.javaClass.methods.single {
                it.name == words[0] && it.isAnnotationPresent(ReactMethod::class.java)
            }
            // The last parameter is the promise, which is passed separately. Double parameters
            // must have a word and are parsed; other parameters take the word as a string, and
            // null or a missing word gives null. For example, connectToAquaGrowWifi SelnoLio 30000
            // gives SelnoLio and 30000.0.
            val arguments: List<Any?> = method.parameterTypes.dropLast(1).mapIndexed { index, type ->
                val word = words.getOrNull(index + 1)
                if (type == Double::class.javaPrimitiveType) {
                    word!!.toDouble()
                } else {
                    word.takeUnless { it == "null" }
                }
            }
            method.invoke(module, *arguments.toTypedArray(), PrintingPromise(words[0]))
            // Runs what the call posted before the picker step below looks at pending requests.
            mainLooper.idle()

            // Android's network picker answers each Wi-Fi request that the call left pending.
            for (callback in shadowOf(cm).networkCallbacks - answered) {
                answered += callback
                val network = picked?.invoke()
                picked = null
                // The picker answers with the picked network when one is left and with unavailable
                // otherwise; idling then lets the module's reaction run.
                if (network != null) callback.onAvailable(network) else callback.onUnavailable()
                mainLooper.idle()
            }
        }
        // Invalidates the module at the end, which, as CameraStreamTest shows, cancels a camera
        // stream that is still running.
        module.invalidate()
    }

    /**
     * A missing property gives the empty default; entries are trimmed, and empty ones, such as
     * those after a trailing semicolon, are dropped.
     */
    private fun list(property: String): List<String> =
        System.getProperty(property, "").split(';').map(String::trim).filter(String::isNotEmpty)

    /**
     * Prints each settlement with the method name; the three-argument reject drops the throwable.
     */
    private class PrintingPromise(private val method: String) : Promise {
        override fun resolve(value: Any?) = println("$method -> resolved $value")

        override fun reject(code: String, message: String?) =
            println("$method -> rejected $code: $message")

        override fun reject(code: String, message: String?, throwable: Throwable?) =
            reject(code, message)
    }
}
