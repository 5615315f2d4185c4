/*
 * Tests the module's camera stream against a local HTTPS MockWebServer that serves multipart JPEG
 * bodies in throttled chunks, so frames reach the module across several reads. A class-wide setup
 * makes the JVM trust the server's certificate before any test runs. Each test then enqueues
 * responses, calls startCameraStream through start and polls the RecordingEmitter with
 * awaitEvents. The expected events are built by frameEvent and end, and they are compared as
 * name-to-map pairs in the order they arrive.
 */
package com.selnolio.mobile

import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraStreamTest {
    companion object {
        /**
         * Made once for the whole class, so the certificate written to the trust store and the one
         * the server presents in every test are the same; the only name it covers is localhost.
         */
        private val certificate =
            HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

        @BeforeClass
        @JvmStatic
        fun trustTheCamera() {
            // Runs once before any test so the javax.net.ssl trust store properties are set before
            // a default SSL context is first built, because that context reads them only when it
            // is created; the temporary store holds just this certificate.
            val store = KeyStore.getInstance(KeyStore.getDefaultType())
            // load with a null stream and password creates an empty store; a store must be loaded
            // before entries can be set.
            store.load(null, null)
            store.setCertificateEntry("camera", certificate.certificate)
            val file = File.createTempFile("camera", ".p12").apply { deleteOnExit() }
            // This password must match the trustStorePassword set below, or the store can't be
            // opened.
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

    private val server = MockWebServer()
    private val js = RecordingEmitter()
    /**
     * Built on first use inside a test and wired to js, whose recorded events every test reads.
     */
    private val module by lazy { startModule(js) }

    @Before
    fun startCamera() {
        // The socket factory presents the class certificate; false means the server does not act
        // as a tunnel proxy.
        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
            false
        )
        // Started after useHttps, so the listener speaks TLS and server.url gives https URLs.
        server.start()
    }

    @After
    fun stopCamera() {
        server.shutdown()
    }

    /** A JPEG of [size] bytes: FF D8, filler without FF, FF D9. */
    private fun jpeg(size: Int, fill: Int = 1): ByteArray =
        byteArrayOf(-1, 0xD8.toByte()) + ByteArray(size - 4) { (fill + it % 200).toByte() } +
            byteArrayOf(-1, 0xD9.toByte())

    /**
     * Joins the parts into one body, and throttleBody then sends perPeriod bytes every period
     * milliseconds. By default that is one first-part-sized chunk per 150 ms, so equal parts
     * arrive one per chunk. Parts may also be bare JPEGs, as one test uses.
     */
    private fun mjpeg(
        vararg parts: ByteArray,
        period: Long = 150,
        perPeriod: Long = parts[0].size.toLong()
    ) =
        MockResponse()
            .setHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame")
            .setBody(Buffer().apply { parts.forEach { write(it) } })
            .throttleBody(perPeriod, period, TimeUnit.MILLISECONDS)

    /**
     * Wraps a frame as one multipart section: the boundary frame that mjpeg's Content-Type
     * declares, headers with the exact byte length, a blank line, the bytes and a closing CRLF.
     */
    private fun part(frame: ByteArray) =
        "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray() +
            frame + "\r\n".toByteArray()

    /**
     * Always uses stream id cam1 and fixed authorization and access values, which the first test
     * checks as request headers; the returned promise records how the call settled.
     */
    private fun start(url: String = server.url("/stream").toString()): RecordingPromise =
        RecordingPromise().also {
            module.startCameraStream("cam1", url, "Bearer t0ken", "access-7", it)
        }

    /**
     * Polls every 10 ms until count events have come or 5 s have passed, then returns a copy. On
     * timeout the shorter list lets the assertion show what did arrive, and more events than count
     * are returned as well.
     */
    private fun awaitEvents(count: Int): List<Pair<String, Map<*, *>>> {
        val deadline = System.currentTimeMillis() + 5_000
        while (js.events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return js.events.toList()
    }

    /**
     * A frame event carries the exact JPEG bytes as a base64 data URI, so any byte the module
     * drops or adds fails the comparison.
     */
    private fun frameEvent(frame: ByteArray) = "AquaGrowCameraFrame" to mapOf(
        "streamId" to "cam1",
        "dataUri" to "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(frame)
    )

    private val end = "AquaGrowCameraEnd" to mapOf("streamId" to "cam1")

    /**
     * The promise resolves true at once, before any frame arrives, and the end event follows the
     * last frame once the body ends; the request must ask for multipart and forward both
     * credentials.
     */
    @Test
    fun streamSendsEachFrameThenTheEnd() {
        val first = jpeg(300)
        val second = jpeg(300, fill = 7)
        server.enqueue(mjpeg(part(first), part(second)))

        assertEquals(listOf(true), start().results)
        assertEquals(listOf(frameEvent(first), frameEvent(second), end), awaitEvents(3))
        val request = server.takeRequest()
        assertEquals("multipart/x-mixed-replace", request.getHeader("Accept"))
        assertEquals("Bearer t0ken", request.getHeader("Authorization"))
        assertEquals("access-7", request.getHeader("X-Camera-Access"))
    }

    @Test
    fun framesAreFoundAcrossReadsAndSmallOrCloseOnesDropped() {
        val small = jpeg(100)
        val found = jpeg(400)
        val tooSoon = jpeg(200, fill = 7)
        // The first read ends with the FF of the found frame's end marker; its D9 and the frame
        // that follows come in the next.
        val firstRead = small.size + found.size - 1
        // firstRead is 100 + 400 − 1 = 499 bytes per 150 ms, so the second chunk holds found's
        // last byte plus all 200 bytes of tooSoon. The test expects the 100-byte frame to be
        // dropped as too small and tooSoon to be dropped for arriving right behind found. These
        // bodies are bare JPEGs without multipart headers, so only their start and end markers
        // separate the frames.
        server.enqueue(mjpeg(small, found, tooSoon, perPeriod = firstRead.toLong()))

        start()
        assertEquals(listOf(frameEvent(found), end), awaitEvents(2))
    }

    @Test
    fun httpErrorsAndRedirectsAreErrorEvents() {
        // A 401 must give exactly one error event carrying that status.
        server.enqueue(MockResponse().setResponseCode(401))
        start()
        val (name, error) = awaitEvents(1).single()
        assertEquals("AquaGrowCameraError", name)
        assertEquals(401, error["status"])

        // Clears the first case's event so the redirect case counts from zero.
        js.events.clear()
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"))
        start()
        assertEquals(302, awaitEvents(1).single().second["status"])
        // The 200 ms pause leaves time for a followed redirect to show up. Two requests in all,
        // one per start, show that /elsewhere was never requested.
        Thread.sleep(200)
        assertEquals(1, js.events.size)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun plainHttpIsRejected() {
        // Only the scheme changes, so the URL still names a live server; the rejection must come
        // before any request reaches it.
        val promise = start(server.url("/stream").toString().replace("https://", "http://"))

        assertEquals("INVALID_CAMERA_URL", promise.rejectedCode)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun stopAndInvalidateCancelARunningStream() {
        val frame = jpeg(300)
        // Each response sends its two frames 500 ms apart, one part per chunk; two responses are
        // enqueued, one for each start.
        repeat(2) { server.enqueue(mjpeg(part(frame), part(frame), period = 500)) }

        start()
        awaitEvents(1)
        // Stopped after the first frame. The 800 ms wait outlasts the 500 ms until the second
        // frame would come, so a single frame event and no end event show that the stream ended
        // without reporting.
        module.stopCameraStream("cam1", RecordingPromise())
        Thread.sleep(800)
        assertEquals(listOf(frameEvent(frame)), js.events.toList())

        start()
        awaitEvents(2)
        // invalidate must cancel the second running stream the same way, leaving its one frame as
        // the last event.
        module.invalidate()
        Thread.sleep(800)
        assertEquals(listOf(frameEvent(frame), frameEvent(frame)), js.events.toList())
    }
}
