/*
 * Tests the module's Wi-Fi methods on Robolectric's connectivity, Wi-Fi and clipboard shadows.
 * Each test starts with no networks and Wi-Fi on. It puts networks with putWifiNetwork, sets the
 * passphrase property when it needs one, calls a module method through call, then checks the
 * promise along with the shadow's process binding and registered callbacks. The connect tests also
 * play Android's side: they invoke the registered NetworkCallback directly and idle the main
 * looper so the module's posted reactions run.
 */
package com.selnolio.mobile

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * Built on first use, after emptyDevice has set the device up; its events are not checked in
     * this class.
     */
    private val module by lazy { startModule(RecordingEmitter()) }

    @Before
    fun emptyDevice() {
        // Clears Robolectric's default networks so each test sees only the networks it puts.
        shadowOf(cm).clearAllNetworks()
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setWifiState(WifiManager.WIFI_STATE_ENABLED)
    }

    @After
    fun clearPassphrase() {
        // System properties outlive a test in the JVM, so a passphrase set by one test must not
        // reach the next.
        System.clearProperty("selnolio.wifi.passphrase")
    }

    /**
     * Runs the method with a new promise, then idles the main looper once so work the module
     * posted without delay settles; delayed work still needs idleFor.
     */
    private fun call(method: (RecordingPromise) -> Unit): RecordingPromise =
        RecordingPromise().also(method).also { mainLooper.idle() }

    /**
     * getNetworkState must resolve with exactly one map.
     */
    private fun state(): Map<*, *> = call(module::getNetworkState).value

    private fun putHome() = putWifiNetwork(1, "HomeNet", "192.168.1.20", "192.168.1.1")

    private fun putController(ipv4: String? = "10.42.0.23") =
        putWifiNetwork(2, "SelnoLio-Controllers", ipv4, "10.42.0.1")

    /**
     * With the passphrase property set, hasProvisionedPassword must be true.
     */
    @Test
    fun networkStateReportsTheControllerWifi() {
        System.setProperty("selnolio.wifi.passphrase", "controller-pass")
        putController()

        val state = state()
        assertEquals("SelnoLio-Controllers", state["ssid"])
        assertEquals("10.42.0.23", state["localIpv4"])
        assertEquals("10.42.0.1", state["gatewayIpv4"])
        assertEquals(true, state["isControllerWifi"])
        assertEquals(true, state["hasProvisionedPassword"])
    }

    @Test
    fun networkStateChoosesTheControllerOverAnEarlierHomeNetwork() {
        putHome()
        for ((ssid, ipv4, gateway) in listOf(
            Triple("selnolio-lab", "192.168.7.5", "192.168.7.1"),
            Triple("Tank", "10.42.0.9", "192.168.7.1"),
            Triple("Tank", "192.168.7.5", "10.42.0.1")
        )) {
            putWifiNetwork(2, ssid, ipv4, gateway)
            val state = state()
            assertEquals(ipv4, state["localIpv4"])
            assertEquals(true, state["isControllerWifi"])
        }
    }

    /**
     * The controller network has no IPv4, so it is passed over for network 3, whose placeholder
     * SSID <unknown ssid> must come back as null. That network is not controller Wi-Fi, and with
     * no passphrase set hasProvisionedPassword is false.
     */
    @Test
    fun networkStatePassesOverWifiWithoutIpv4AndCleansTheSsid() {
        putController(ipv4 = null)
        putWifiNetwork(3, "<unknown ssid>", "192.168.1.20", "192.168.1.1")

        val state = state()
        assertEquals("192.168.1.20", state["localIpv4"])
        assertNull(state["ssid"])
        assertEquals(false, state["isControllerWifi"])
        assertEquals(false, state["hasProvisionedPassword"])
    }

    /**
     * Home is put first, yet the process must be bound to the controller.
     */
    @Test
    fun bindToWifiBindsTheControllerNetwork() {
        putHome()
        val controller = putController()

        val result = call(module::bindToWifi).value
        assertEquals(true, result["bound"])
        assertEquals(true, result["processBoundToWifi"])
        assertEquals(controller, cm.boundNetworkForProcess)
    }

    /**
     * With no networks, the result says not bound and the process stays unbound.
     */
    @Test
    fun bindToWifiWithoutWifiIsNotBound() {
        assertEquals(false, call(module::bindToWifi).value["bound"])
        assertNull(cm.boundNetworkForProcess)
    }

    /**
     * Sets up a bound process plus a connect request left pending, since only home exists;
     * clearing must undo both and unregister the request's callback.
     */
    @Test
    fun clearNetworkBindingDropsTheBindingAndThePendingRequest() {
        putHome()
        call(module::bindToWifi)
        call { module.connectToAquaGrowWifi("SelnoLio", 30_000.0, it) }
        assertEquals(1, shadowOf(cm).networkCallbacks.size)

        val result = call(module::clearNetworkBinding).value
        assertEquals(true, result["cleared"])
        assertEquals(false, result["processBoundToWifi"])
        assertNull(cm.boundNetworkForProcess)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    /**
     * The clip description must carry the sensitive flag in its extras, which Android uses to hide
     * clip contents in its clipboard preview.
     */
    @Test
    fun copyWifiPasswordPutsTheSensitivePassphraseOnTheClipboard() {
        System.setProperty("selnolio.wifi.passphrase", "controller-pass")

        assertEquals(listOf(true), call(module::copyWifiPassword).results)
        val clip = clipboard.primaryClip!!
        assertEquals("controller-pass", clip.getItemAt(0).text)
        assertTrue(clip.description.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
    }

    /**
     * Without the property, the promise resolves false and the clipboard stays empty.
     */
    @Test
    fun copyWifiPasswordWithoutPassphraseResolvesFalse() {
        assertEquals(listOf(false), call(module::copyWifiPassword).results)
        assertFalse(clipboard.hasPrimaryClip())
    }

    /**
     * Asks to connect with a 30,000 value and returns the promise with the one registered
     * callback, or null if there are none or several.
     */
    private fun connect(): Pair<RecordingPromise, ConnectivityManager.NetworkCallback?> {
        val promise = call { module.connectToAquaGrowWifi("SelnoLio", 30_000.0, it) }
        return promise to shadowOf(cm).networkCallbacks.singleOrNull()
    }

    /**
     * Already on the controller: the promise resolves ALREADY_CONNECTED and the controller is
     * bound without a request being registered.
     */
    @Test
    fun connectOnTheControllerIsAlreadyConnected() {
        val controller = putController()

        val (promise, callback) = connect()
        assertEquals("ALREADY_CONNECTED", promise.value["status"])
        assertEquals(controller, cm.boundNetworkForProcess)
        assertNull(callback)
    }

    /**
     * With Wi-Fi disabled, the result asks for the prompt with reason WIFI_DISABLED.
     */
    @Test
    fun connectWithWifiOffAsksForThePrompt() {
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setWifiState(WifiManager.WIFI_STATE_DISABLED)

        val result = connect().first.value
        assertEquals("PROMPT_REQUIRED", result["status"])
        assertEquals("WIFI_DISABLED", result["reason"])
    }

    /**
     * The promise stays open until the requested network is available. The later onUnavailable
     * must not change the CONNECTED result, whose state map already shows the controller SSID.
     */
    @Test
    fun connectIsConnectedOnceTheJoinedNetworkIsAvailable() {
        System.setProperty("selnolio.wifi.passphrase", "controller-pass")
        putHome()
        val (promise, callback) = connect()
        assertTrue(promise.results.isEmpty())

        val controller = putController()
        callback!!.onAvailable(controller)
        callback.onUnavailable()
        mainLooper.idle()

        val result = promise.value
        assertEquals("CONNECTED", result["status"])
        assertEquals("SelnoLio-Controllers", (result["state"] as Map<*, *>)["ssid"])
        assertEquals(controller, cm.boundNetworkForProcess)
    }

    /**
     * With no passphrase set, link properties without an address must leave the promise open; an
     * IPv4 address followed by onAvailable must resolve it CONNECTED.
     */
    @Test
    fun connectWithoutPassphraseIsConnectedByLinkProperties() {
        val (promise, callback) = connect()
        val controller = putController(ipv4 = null)

        callback!!.onLinkPropertiesChanged(controller, LinkProperties())
        assertTrue(promise.results.isEmpty())
        callback.onLinkPropertiesChanged(
            controller,
            LinkProperties().apply { addLinkAddress(LinkAddress("10.42.0.23/24")) }
        )
        callback.onAvailable(controller)
        mainLooper.idle()
        assertEquals("CONNECTED", promise.value["status"])
    }

    /**
     * A network that never gets an address resolves CONNECTED only once 3,500 ms have passed after
     * onAvailable: 3,499 ms leave the promise open, and one more millisecond settles it.
     */
    @Test
    fun connectIsConnectedWhenNoAddressArrivesInTime() {
        val (promise, callback) = connect()
        callback!!.onAvailable(putController(ipv4 = null))

        mainLooper.idleFor(Duration.ofMillis(3_499))
        assertTrue(promise.results.isEmpty())
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals("CONNECTED", promise.value["status"])
    }

    /**
     * onUnavailable settles the promise with PROMPT_REQUIRED and removes the callback. A later
     * onAvailable and 4 s of idling, which is past the 3,500 ms address wait, must not change that
     * result.
     */
    @Test
    fun connectThatIsUnavailableAsksForThePrompt() {
        val (promise, callback) = connect()
        callback!!.onUnavailable()
        callback.onAvailable(putController())
        mainLooper.idleFor(Duration.ofSeconds(4))

        assertEquals("PROMPT_REQUIRED", promise.value["status"])
        assertEquals("UNAVAILABLE_OR_CANCELLED", promise.value["reason"])
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    /**
     * A passphrase containing a non-ASCII character; the test expects the connect call to reject
     * with WIFI_CONNECT_ERROR.
     */
    @Test
    fun connectWithARefusedPassphraseRejects() {
        System.setProperty("selnolio.wifi.passphrase", "wässerchen-42")

        assertEquals("WIFI_CONNECT_ERROR", connect().first.rejectedCode)
    }

    /**
     * The panel is started from the application context, so the intent needs
     * FLAG_ACTIVITY_NEW_TASK; shadowOf(app) records the start instead of launching anything.
     */
    @Test
    fun openWifiPromptStartsTheWifiPanel() {
        assertEquals(listOf(true), call(module::openWifiPrompt).results)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_WIFI, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
