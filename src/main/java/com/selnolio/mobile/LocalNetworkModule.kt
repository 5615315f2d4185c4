/*
 * Exposes a React Native module that finds, joins and binds the app process to a controller Wi-Fi
 * network, reports Wi-Fi state, copies a provisioned passphrase to the clipboard, and relays an
 * HTTPS MJPEG camera stream to JavaScript as events. Network lookups go through findWifiNetwork
 * and the IPv4, gateway and SSID helpers, and buildNetworkStateMap turns their results into the
 * state map that every network method resolves with. On Android Q and newer, joining registers one
 * specifier callback and at most one main-thread timeout runnable, both guarded by callbackLock.
 * unregisterSpecifierCallback releases both, and it runs before each new request, on
 * clearNetworkBinding and on invalidate. Camera calls are tracked by stream id, and each is read
 * on its own daemon thread that cuts JPEG frames out of the stream and emits them as base64 data
 * URIs.
 */
package com.selnolio.mobile

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Request

/**
 * Lint's missing-permission check is silenced for the whole class. At run time, a missing grant is
 * handled by the SecurityException catches in readSsid, buildNetworkStateMap and
 * connectToAquaGrowWifi.
 */
@SuppressLint("MissingPermission")
class LocalNetworkModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Main-looper handler. It receives the specifier callbacks, the link-properties timeout and
     * the clipboard work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards activeWifiCallback and activeLinkTimeoutRunnable, which are written both from bridge
     * method calls and from main-thread callbacks.
     */
    private val callbackLock = Any()
    /**
     * The single specifier callback currently registered, or null. Each connect attempt replaces
     * it.
     */
    private var activeWifiCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Timeout posted by onAvailable when the joined network has no IPv4 yet. It stays null
     * otherwise.
     */
    private var activeLinkTimeoutRunnable: Runnable? = null
    /**
     * Maps each stream id to its in-flight call. Removals use the two-argument remove, so a reader
     * thread never drops a newer call that was registered under the same id.
     */
    private val cameraStreams = ConcurrentHashMap<String, Call>()

    override fun getName(): String = "AquaGrowLocalNetwork"

    /**
     * Runs on React instance teardown. Cancelled calls make their reader threads exit without
     * events, and any failure while unregistering is swallowed so teardown still completes.
     */
    override fun invalidate() {
        super.invalidate()
        cameraStreams.values.forEach { it.cancel() }
        cameraStreams.clear()
        try {
            unregisterSpecifierCallback(connectivityManager())
        } catch (_: Exception) {
        }
    }

    /**
     * Events are dropped when no React instance is active, for example when a reader thread
     * finishes after teardown.
     */
    private fun emitCameraEvent(eventName: String, params: WritableMap) {
        if (!reactContext.hasActiveReactInstance()) return
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    private fun connectivityManager(): ConnectivityManager =
        reactContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Safe cast, so a missing service yields null. Callers then treat Wi-Fi as disabled or the
     * SSID as unknown.
     */
    private fun wifiManager(): WifiManager? =
        reactContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // Prefers the controller network (10.42.0.x addressing or SelnoLio SSID);
    // otherwise falls back to the first non-VPN Wi-Fi network with an IPv4 address.
    private fun findWifiNetwork(cm: ConnectivityManager): Network? {
        var fallback: Network? = null
        for (network in cm.allNetworks) {
            // Networks with no capabilities, such as one that disappeared after allNetworks was
            // read, are skipped.
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            ) {
                continue
            }
            val link = cm.getLinkProperties(network)
            // A Wi-Fi network without a non-loopback IPv4 address is never returned, not even as
            // the fallback.
            val localIpv4 = firstIpv4(link) ?: continue

            val gateway = gatewayIpv4(link)
            val ssid = readSsid(caps)
            if (
                localIpv4.startsWith("10.42.0.") ||
                gateway?.startsWith("10.42.0.") == true ||
                ssid?.startsWith("SelnoLio", ignoreCase = true) == true
            ) {
                return network
            }
            if (fallback == null) {
                fallback = network
            }
        }
        return fallback
    }

    /**
     * Best effort: any failure to reach or clear the shared OkHttp pool is ignored, so the binding
     * change still reports success.
     */
    private fun evictOkHttpPool() {
        try {
            OkHttpClientProvider.getOkHttpClient().connectionPool.evictAll()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in link-address order. IPv6 addresses are
     * skipped, so an IPv6-only link yields null.
     */
    private fun firstIpv4(props: LinkProperties?): String? {
        if (props == null) return null
        for (linkAddress in props.linkAddresses) {
            val address = linkAddress.address
            if (address is Inet4Address && !address.isLoopbackAddress) {
                return address.hostAddress
            }
        }
        return null
    }

    private fun gatewayIpv4(props: LinkProperties?): String? {
        if (props == null) return null
        for (route in props.routes) {
            val gateway = route.gateway
            if (
                route.isDefaultRoute &&
                gateway is Inet4Address &&
                !gateway.isLoopbackAddress
            ) {
                return gateway.hostAddress
            }
        }
        for (route in props.routes) {
            val gateway = route.gateway
            if (
                gateway is Inet4Address &&
                !gateway.isLoopbackAddress &&
                gateway.hostAddress != "0.0.0.0"
            ) {
                return gateway.hostAddress
            }
        }
        return null
    }

    /**
     * WifiInfo reports SSIDs in quotes, e.g. "\"SelnoLio-Controllers\"" becomes
     * SelnoLio-Controllers. "<unknown ssid>" is what Android returns when it withholds the
     * name, so it maps to null.
     */
    private fun cleanSsid(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val cleaned = raw.trim().removePrefix("\"").removeSuffix("\"")
        // Only one pair of surrounding quotes is removed, after trimming. An input of two bare
        // quotes becomes blank and maps to null.
        if (
            cleaned.isBlank() ||
            cleaned.equals("<unknown ssid>", ignoreCase = true)
        ) {
            return null
        }
        return cleaned
    }

    private fun readSsid(caps: NetworkCapabilities?): String? {
        // On Q and newer, the SSID comes from the network's own WifiInfo. If that yields nothing,
        // control falls through to WifiManager.connectionInfo, which describes the current Wi-Fi
        // connection rather than the network passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps != null) {
            val info = caps.transportInfo as? WifiInfo
            cleanSsid(info?.ssid)?.let { return it }
        }

        val legacy = try {
            wifiManager()?.connectionInfo?.ssid
        } catch (_: SecurityException) {
            null
        }
        return cleanSsid(legacy)
    }

    private fun buildNetworkStateMap(
        cm: ConnectivityManager,
        preferredWifi: Network? = null
    ): WritableMap {
        val map = Arguments.createMap()
        val wifi = wifiManager()

        // A SecurityException reads as disabled. connectToAquaGrowWifi then resolves with the
        // WIFI_DISABLED prompt.
        val wifiEnabled = try {
            wifi?.isWifiEnabled ?: false
        } catch (_: SecurityException) {
            false
        }

        // Passing preferredWifi skips the search, so the map describes exactly the network that
        // was just bound or joined.
        val wifiNetwork = preferredWifi ?: findWifiNetwork(cm)
        val caps = wifiNetwork?.let(cm::getNetworkCapabilities)
        val link = wifiNetwork?.let(cm::getLinkProperties)

        val ssid = readSsid(caps)
        val localIpv4 = firstIpv4(link)
        val gatewayIpv4 = gatewayIpv4(link)

        // False when no Wi-Fi network was found, because caps is then null.
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val boundNetwork = cm.boundNetworkForProcess
        // A binding counts only if the bound network still has capabilities, so a binding to a
        // network that has gone away reads as unbound.
        val processBound =
            boundNetwork != null &&
                cm.getNetworkCapabilities(boundNetwork) != null

        val boundToWifi =
            wifiNetwork != null &&
                processBound &&
                boundNetwork == wifiNetwork

        // Uses the same three tests as findWifiNetwork's controller match, so a network chosen
        // there as a controller is reported as a controller here.
        val isController =
            ssid?.startsWith("SelnoLio", ignoreCase = true) == true ||
                localIpv4?.startsWith("10.42.0.") == true ||
                gatewayIpv4?.startsWith("10.42.0.") == true

        map.putBoolean("wifiEnabled", wifiEnabled)
        map.putBoolean("wifiConnected", wifiNetwork != null)
        map.putBoolean("wifiValidated", validated)
        map.putBoolean("processBoundToWifi", boundToWifi)
        map.putBoolean("isControllerWifi", isController)
        // Reports only whether a passphrase exists. The passphrase itself never enters the map.
        map.putBoolean("hasProvisionedPassword", !LocalWifiProvisioning.passphrase().isNullOrEmpty())
        map.putString("configuredSsid", "SelnoLio-Controllers")

        // Each key is always present, with an explicit null when the value is unknown, so
        // JavaScript sees null rather than a missing field.
        if (ssid != null) map.putString("ssid", ssid) else map.putNull("ssid")
        if (localIpv4 != null) map.putString("localIpv4", localIpv4) else
            map.putNull("localIpv4")
        if (gatewayIpv4 != null) map.putString("gatewayIpv4", gatewayIpv4) else
            map.putNull("gatewayIpv4")

        return map
    }

    /**
     * Removes the posted timeout so it cannot settle a connect attempt after success, failure or
     * unregistration.
     */
    private fun cancelPendingLinkTimeout() {
        synchronized(callbackLock) {
            activeLinkTimeoutRunnable?.let(mainHandler::removeCallbacks)
            activeLinkTimeoutRunnable = null
        }
    }

    /**
     * The timeout is cancelled first. The callback field is then cleared under the lock before
     * unregistering, so a concurrent or repeated call finds null. An IllegalArgumentException from
     * a callback that is no longer registered is ignored.
     */
    private fun unregisterSpecifierCallback(cm: ConnectivityManager) {
        cancelPendingLinkTimeout()
        synchronized(callbackLock) {
            val cb = activeWifiCallback
            activeWifiCallback = null
            cb?.let {
                try {
                    cm.unregisterNetworkCallback(it)
                } catch (_: IllegalArgumentException) {
                }
            }
        }
    }

    @ReactMethod
    fun getNetworkState(promise: Promise) {
        try {
            promise.resolve(buildNetworkStateMap(connectivityManager()))
        } catch (error: Exception) {
            promise.reject("NETWORK_STATE_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun bindToWifi(promise: Promise) {
        try {
            val cm = connectivityManager()
            val wifi = findWifiNetwork(cm)
            val previous = cm.boundNetworkForProcess
            val bound = wifi?.let { cm.bindProcessToNetwork(it) } == true
            if (bound && previous != wifi) evictOkHttpPool()

            val map = buildNetworkStateMap(cm, wifi)
            map.putBoolean("bound", bound)
            promise.resolve(map)
        } catch (error: Exception) {
            promise.reject("BIND_WIFI_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun clearNetworkBinding(promise: Promise) {
        try {
            val cm = connectivityManager()
            unregisterSpecifierCallback(cm)
            val previous = cm.boundNetworkForProcess
            val cleared = if (previous != null) cm.bindProcessToNetwork(null) else true
            if (previous != null && cleared) evictOkHttpPool()

            val map = buildNetworkStateMap(cm)
            map.putBoolean("cleared", cleared)
            promise.resolve(map)
        } catch (error: Exception) {
            promise.reject("CLEAR_BINDING_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun copyWifiPassword(promise: Promise) {
        val passphrase = LocalWifiProvisioning.passphrase()
        if (passphrase.isNullOrEmpty()) {
            promise.resolve(false)
            return
        }

        mainHandler.post {
            try {
                // Prefers the current activity and falls back to the application context when no
                // activity is attached.
                val context = reactContext.currentActivity ?: reactContext.applicationContext
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                if (clipboard == null) {
                    promise.reject(
                        "CLIPBOARD_UNAVAILABLE",
                        "Android clipboard service is unavailable."
                    )
                    return@post
                }

                val clip = ClipData.newPlainText("SelnoLio Wi-Fi Password", passphrase)
                // On Android 13 and newer, this extra marks the clip as sensitive so the system
                // can hide its contents in clipboard previews.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    clip.description.extras = PersistableBundle().apply {
                        putBoolean("android.content.extra.IS_SENSITIVE", true)
                    }
                }
                clipboard.setPrimaryClip(clip)
                promise.resolve(true)
            } catch (error: Throwable) {
                promise.reject(
                    "CLIPBOARD_ERROR",
                    error.message ?: "Failed to copy Wi-Fi password to clipboard.",
                    error
                )
            }
        }
    }

    /**
     * Called by onAvailable, onLinkPropertiesChanged and the timeout runnable. Every caller
     * cancels the pending timeout, but compareAndSet lets only the first one bind and resolve. The
     * callback stays registered after success and is released only through
     * unregisterSpecifierCallback.
     */
    private fun settleConnected(
        cm: ConnectivityManager,
        network: Network,
        settled: AtomicBoolean,
        promise: Promise
    ) {
        cancelPendingLinkTimeout()
        if (settled.compareAndSet(false, true)) {
            cm.bindProcessToNetwork(network)
            val result = Arguments.createMap()
            result.putString("status", "CONNECTED")
            result.putMap("state", buildNetworkStateMap(cm, network))
            promise.resolve(result)
        }
    }

    @ReactMethod
    fun connectToAquaGrowWifi(ssidPrefix: String, timeoutMs: Double, promise: Promise) {
        try {
            val cm = connectivityManager()
            val current = buildNetworkStateMap(cm)
            val existingWifi = findWifiNetwork(cm)

            // current and existingWifi come from the same search, so isControllerWifi describes
            // existingWifi unless the networks change between the two calls.
            if (existingWifi != null && current.getBoolean("isControllerWifi")) {
                cm.bindProcessToNetwork(existingWifi)
                val result = Arguments.createMap()
                result.putString("status", "ALREADY_CONNECTED")
                result.putMap("state", buildNetworkStateMap(cm, existingWifi))
                promise.resolve(result)
                return
            }

            if (!current.getBoolean("wifiEnabled")) {
                val result = Arguments.createMap()
                result.putString("status", "PROMPT_REQUIRED")
                result.putString("reason", "WIFI_DISABLED")
                result.putMap("state", current)
                promise.resolve(result)
                return
            }

            // WifiNetworkSpecifier exists only on Q and newer, so older devices get a prompt for
            // manual selection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val result = Arguments.createMap()
                result.putString("status", "PROMPT_REQUIRED")
                result.putString("reason", "MANUAL_SELECTION_REQUIRED")
                result.putMap("state", current)
                promise.resolve(result)
                return
            }

            // The previous request and its timeout are released first, so only one specifier
            // callback is ever registered. A failure from removeNetworkSuggestions is ignored and
            // does not stop the attempt.
            unregisterSpecifierCallback(cm)
            try {
                wifiManager()?.removeNetworkSuggestions(emptyList())
            } catch (_: Exception) {
            }

            val expectedSsid = "SelnoLio-Controllers"
            val passphrase = LocalWifiProvisioning.passphrase()

            val specifierBuilder = WifiNetworkSpecifier.Builder()
            // With a provisioned passphrase the exact SSID is requested with WPA2. Otherwise only
            // an SSID prefix is matched and no passphrase is set. For example, a blank prefix
            // becomes "SelnoLio".
            if (!passphrase.isNullOrEmpty()) {
                specifierBuilder
                    .setSsid(expectedSsid)
                    .setWpa2Passphrase(passphrase)
            } else {
                val pattern = if (ssidPrefix.isBlank()) "SelnoLio" else ssidPrefix.trim()
                specifierBuilder.setSsidPattern(
                    PatternMatcher(pattern, PatternMatcher.PATTERN_PREFIX)
                )
            }

            val specifier = specifierBuilder.build()

            // Removing the INTERNET capability lets a network with no internet access satisfy the
            // request.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()

            // Shared by the callbacks, the timeout runnable and settleConnected, so the promise is
            // resolved at most once.
            val settled = AtomicBoolean(false)
            val networkCallback =
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Binding runs before the settled check, so an onAvailable that repeats
                        // after settlement still rebinds the process to that network.
                        cm.bindProcessToNetwork(network)
                        if (settled.get()) return

                        val linkProperties = cm.getLinkProperties(network)

                        if (firstIpv4(linkProperties) != null) {
                            settleConnected(cm, network, settled, promise)
                            return
                        }

                        // No IPv4 yet: settle anyway if link properties don't arrive in time.
                        synchronized(callbackLock) {
                            // Example: if onAvailable arrives at 0 ms without IPv4 and an IPv4
                            // address appears at 1000 ms, onLinkPropertiesChanged settles and
                            // cancels this runnable. Otherwise the runnable settles at 3500 ms
                            // with localIpv4 null in the state.
                            val timeoutRunnable = Runnable {
                                settleConnected(cm, network, settled, promise)
                            }
                            // Replaces any timeout left by an earlier onAvailable, so only the
                            // latest one is pending.
                            activeLinkTimeoutRunnable?.let(mainHandler::removeCallbacks)
                            activeLinkTimeoutRunnable = timeoutRunnable
                            mainHandler.postDelayed(timeoutRunnable, 3_500)
                        }
                    }

                    override fun onLinkPropertiesChanged(
                        network: Network,
                        linkProperties: LinkProperties
                    ) {
                        // Link changes that still carry no IPv4 address are ignored, leaving the
                        // timeout to settle.
                        if (!settled.get() && firstIpv4(linkProperties) != null) {
                            settleConnected(cm, network, settled, promise)
                        }
                    }

                    override fun onUnavailable() {
                        // The callback is released first. If the attempt was already settled, that
                        // release is the only effect.
                        unregisterSpecifierCallback(cm)
                        if (settled.compareAndSet(false, true)) {
                            val result = Arguments.createMap()
                            result.putString("status", "PROMPT_REQUIRED")
                            result.putString("reason", "UNAVAILABLE_OR_CANCELLED")
                            result.putMap("state", buildNetworkStateMap(cm))
                            promise.resolve(result)
                        }
                    }
                }

            // Stored before requestNetwork, so unregisterSpecifierCallback can find the callback
            // even if it fires immediately.
            synchronized(callbackLock) {
                activeWifiCallback = networkCallback
            }
            // The caller's timeout is truncated and clamped. Example: 5000 becomes 30000, 90000
            // becomes 60000, and 45000.9 becomes 45000.
            val boundedTimeout = timeoutMs.toInt().coerceIn(30_000, 60_000)
            // Callbacks run on the main handler. If no matching network appears within the
            // timeout, onUnavailable resolves the prompt result.
            cm.requestNetwork(request, networkCallback, mainHandler, boundedTimeout)
        } catch (_: SecurityException) {
            val cm = connectivityManager()
            val result = Arguments.createMap()
            result.putString("status", "PROMPT_REQUIRED")
            result.putString("reason", "PERMISSION_DENIED")
            result.putMap("state", buildNetworkStateMap(cm))
            promise.resolve(result)
        } catch (error: Exception) {
            promise.reject("WIFI_CONNECT_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun openWifiPrompt(promise: Promise) {
        try {
            val intent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent(Settings.Panel.ACTION_WIFI)
                } else {
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                reactContext.startActivity(intent)
            } catch (_: Exception) {
                val fallback = Intent(Settings.ACTION_WIFI_SETTINGS)
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(fallback)
            }

            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("OPEN_WIFI_PROMPT_ERROR", error.message, error)
        }
    }

    @ReactMethod
    fun stopCameraStream(streamId: String, promise: Promise) {
        cameraStreams.remove(streamId)?.cancel()
        promise.resolve(true)
    }

    @ReactMethod
    fun startCameraStream(
        streamId: String,
        url: String,
        authorization: String?,
        cameraAccess: String?,
        promise: Promise
    ) {
        if (!url.startsWith("https://")) {
            promise.reject("INVALID_CAMERA_URL", "Authenticated HTTPS camera URL is required.")
            return
        }

        cameraStreams.entries.toList().forEach { (id, call) ->
            if (cameraStreams.remove(id, call)) call.cancel()
        }

        // Derived from the shared client with redirects turned off. A 3xx reply is therefore not
        // followed: it fails isSuccessful and emits an error event with its code. A read stall
        // longer than 15 seconds throws and is reported as an error.
        val client =
            OkHttpClientProvider.getOkHttpClient().newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

        val request =
            Request.Builder()
                .url(url)
                .header("Accept", "multipart/x-mixed-replace")
                .apply {
                    if (!authorization.isNullOrBlank()) {
                        header("Authorization", authorization)
                    }
                    if (!cameraAccess.isNullOrBlank()) {
                        header("X-Camera-Access", cameraAccess)
                    }
                }
                .build()

        // The call is registered before the promise resolves and before the thread starts, so a
        // stopCameraStream issued right after start can find and cancel it.
        val call = client.newCall(request)
        cameraStreams[streamId] = call
        promise.resolve(true)

        // execute blocks, so each stream gets its own named daemon thread, which does not keep the
        // process alive.
        Thread(
            Runnable {
                try {
                    call.execute().use { response ->
                        if (!response.isSuccessful) {
                            emitCameraEvent(
                                "AquaGrowCameraError",
                                Arguments.createMap().apply {
                                    putString("streamId", streamId)
                                    putInt("status", response.code)
                                    putString(
                                        "message",
                                        "Camera stream returned HTTP ${response.code}"
                                    )
                                }
                            )
                            return@Runnable
                        }

                        val body = response.body
                        if (body == null) {
                            emitCameraEvent(
                                "AquaGrowCameraError",
                                Arguments.createMap().apply {
                                    putString("streamId", streamId)
                                    putInt("status", 0)
                                    putString("message", "Empty camera stream response")
                                }
                            )
                            return@Runnable
                        }

                        val input = body.byteStream()
                        val buffer = ByteArray(16 * 1024)
                        val jpeg = ByteArrayOutputStream(64 * 1024)
                        var inFrame = false
                        var lastFrameAt = 0L
                        // prev carries across reads, so a marker split between two 16 KB chunks is
                        // still detected.
                        var prev = -1

                        // Cut JPEG frames out of the MJPEG stream by scanning for the
                        // start (FF D8) and end (FF D9) markers.
                        while (!call.isCanceled()) {
                            val count = input.read(buffer)
                            if (count <= 0) break

                            for (index in 0 until count) {
                                val value = buffer[index].toInt() and 0xFF
                                if (!inFrame) {
                                    // Bytes outside a frame are discarded. The start marker is
                                    // written explicitly because its FF byte was consumed before
                                    // the frame began.
                                    if (prev == 0xFF && value == 0xD8) {
                                        jpeg.reset()
                                        jpeg.write(0xFF)
                                        jpeg.write(0xD8)
                                        inFrame = true
                                    }
                                } else {
                                    // A frame reaching 4 MiB is abandoned and scanning resumes for
                                    // the next start marker. prev is reset so a trailing FF cannot
                                    // pair with the next byte.
                                    if (jpeg.size() >= 4 * 1024 * 1024) {
                                        jpeg.reset()
                                        inFrame = false
                                        prev = -1
                                        continue
                                    }
                                    jpeg.write(value)
                                    if (prev == 0xFF && value == 0xD9) {
                                        val now = System.currentTimeMillis()
                                        // Frames under 128 bytes, or arriving within 85 ms of the
                                        // last emitted frame, are dropped, which caps output at
                                        // about 11.7 frames per second. Example: frames ending at
                                        // 0, 40 and 90 ms emit the first and third. Because
                                        // lastFrameAt starts at 0, the first frame always passes.
                                        if (jpeg.size() >= 128 && now - lastFrameAt >= 85) {
                                            lastFrameAt = now
                                            val encoded =
                                                Base64.encodeToString(
                                                    jpeg.toByteArray(),
                                                    Base64.NO_WRAP
                                                )
                                            emitCameraEvent(
                                                "AquaGrowCameraFrame",
                                                Arguments.createMap().apply {
                                                    putString("streamId", streamId)
                                                    putString(
                                                        "dataUri",
                                                        "data:image/jpeg;base64,$encoded"
                                                    )
                                                }
                                            )
                                        }
                                        // The buffer is reset whether the frame was emitted or
                                        // dropped.
                                        jpeg.reset()
                                        inFrame = false
                                    }
                                }
                                prev = value
                            }
                        }

                        // The end event is sent only when the server closes the stream, not after
                        // a cancellation.
                        if (!call.isCanceled()) {
                            emitCameraEvent(
                                "AquaGrowCameraEnd",
                                Arguments.createMap().apply { putString("streamId", streamId) }
                            )
                        }
                    }
                } catch (error: Exception) {
                    // Read failures caused by cancellation are not reported. Any other failure
                    // emits an error event with status 0.
                    if (!call.isCanceled()) {
                        emitCameraEvent(
                            "AquaGrowCameraError",
                            Arguments.createMap().apply {
                                putString("streamId", streamId)
                                putInt("status", 0)
                                putString("message", error.message ?: "Camera stream disconnected")
                            }
                        )
                    }
                } finally {
                    // The two-argument remove keeps a newer call registered under the same id in
                    // place.
                    cameraStreams.remove(streamId, call)
                }
            },
            "aquagrow-camera-$streamId"
        ).apply {
            isDaemon = true
            start()
        }
    }
}
