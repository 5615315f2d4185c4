package com.selnolio.mobile

import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val module by lazy { startModule(RecordingEmitter()) }

    @Before
    fun emptyDevice() {
        shadowOf(cm).clearAllNetworks()
    }

    @After
    fun clearPassphrase() {
        System.clearProperty("selnolio.wifi.passphrase")
    }

    @Test
    fun networkStateReportsTheControllerWifi() {
        System.setProperty("selnolio.wifi.passphrase", "controller-pass")
        putWifiNetwork(100, "SelnoLio-Controllers", "10.42.0.23", "10.42.0.1")

        val promise = RecordingPromise()
        module.getNetworkState(promise)

        val state = promise.value
        assertEquals("SelnoLio-Controllers", state["ssid"])
        assertEquals("10.42.0.23", state["localIpv4"])
        assertEquals("10.42.0.1", state["gatewayIpv4"])
        assertEquals(true, state["isControllerWifi"])
        assertEquals(true, state["hasProvisionedPassword"])
    }
}
