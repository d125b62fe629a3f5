/*
 * Exercises LanBioSignalTransport against a LanReceiverStub or a hand-written receiver on
 * loopback: QR and PIN pairing, relaying local batches, passing receiver messages up, refusing bad
 * pairing input, joining a line split across a read timeout, and heartbeat loss. The transport
 * reports status objects through its first callback and receiver messages through its second; both
 * go into blocking queues, and the stub's own log lines go into a third. Tests read the queues
 * with await, which waits up to 5 s for a matching item. Heartbeat timing is driven by advancing
 * Robolectric's system clock rather than by waiting.
 */
package com.zennono.biosignal.network

import com.zennono.lanreceiver.LanReceiverStub
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LanBioSignalTransportTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val statuses = LinkedBlockingQueue<JSONObject>()
    private val messages = LinkedBlockingQueue<JSONObject>()
    private val received = LinkedBlockingQueue<String>()
    /**
     * JUnit makes a new instance for each test, so every test gets its own transport and queues.
     */
    private val transport = LanBioSignalTransport({ statuses.add(it) }, { messages.add(it) })
    private var receiver: LanReceiverStub? = null

    @After fun tearDown() {
        transport.close()
        receiver?.stop()
        // The discovery address is a JVM-wide property, so it is cleared so that it does not carry
        // into other tests.
        System.clearProperty("zennono.lan.discoveryAddress")
    }

    /**
     * Binds port 0 so the OS picks an unused port, then closes the socket and returns that number.
     */
    private fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }

    private fun startReceiver(discoveryPort: Int = 0) =
        LanReceiverStub(freePort(), discoveryPort = discoveryPort, out = { received.add(it) }).start().also { receiver = it }

    /**
     * Items that do not match are taken off the queue and dropped, so a later await cannot see
     * them.
     */
    private fun <T> await(queue: LinkedBlockingQueue<T>, what: String, match: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // Waits at most 100 ms per poll so the 5 s deadline is rechecked often.
            val item = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (match(item)) return item
        }
        throw AssertionError("no $what")
    }

    private fun status(type: String) = await(statuses, type) { it.optString("type") == type }

    @Test fun pairsByQrRelaysBatchesAndReceivesMessages() {
        val stub = startReceiver()
        val result = transport.connectSender(stub.qrPayload, "phone1")
        assertEquals(stub.port, result.getInt("port"))
        assertEquals("1.0.0", status("sender_linked").getString("gameVersion"))
        // The hello the stub received must carry the token from its QR payload.
        assertTrue(await(received, "hello") { it.contains("\"hello\"") }.contains(stub.token))

        transport.publishLocal(JSONObject().put("sourceId", "phone1").put("seq", 7))
        // The stub logs received lines after a "LAN RX " prefix; the rest is the batch JSON.
        val batch = JSONObject(await(received, "batch") { it.contains("\"batch\"") }.substringAfter("LAN RX "))
        assertEquals(7, batch.getJSONObject("data").getInt("seq"))

        stub.send("""{"type":"arena_start","round":2}""")
        assertEquals(2, await(messages, "message") { it.optString("type") == "arena_start" }.getInt("round"))

        // Stopping must send a leave to the receiver.
        transport.stop()
        await(received, "leave") { it.contains("\"leave\"") }
    }

    @Test fun pairsByPinThroughLoopbackDiscovery() {
        System.setProperty("zennono.lan.discoveryAddress", "127.0.0.1")
        // The stub answers discovery on 7374, the port the transport is expected to query.
        val stub = startReceiver(discoveryPort = 7374)
        val result = transport.connectSenderWithPin(stub.pin, "phone1")
        // The port comes from the discovery reply, not the USB fallback.
        assertEquals(stub.port, result.getInt("port"))
        assertEquals("127.0.0.1", transport.state().getString("host"))
        // A PIN pairing sends the PIN in its hello instead of a token.
        assertTrue(await(received, "hello") { it.contains("\"hello\"") }.contains("\"pin\":\"${stub.pin}\""))
    }

    @Test fun refusesBadPairingInput() {
        // Passes only if the block throws with exactly this message; fail throws AssertionError,
        // which is not an Exception, so an accepted input is not caught here.
        fun refused(message: String, block: () -> Unit) {
            try { block(); fail("accepted: $message") } catch (e: Exception) { assertEquals(message, e.message) }
        }
        val stub = startReceiver()
        val qr = JSONObject(stub.qrPayload)
        // A token too short is reported as missing.
        refused("QR pairing token missing") { transport.connectSender(JSONObject(qr.toString()).put("token", "short").toString(), "phone1") }
        refused("Invalid receiver QR protocol version") { transport.connectSender(JSONObject(qr.toString()).put("v", 2).toString(), "phone1") }
        refused("PIN must be 6 digits") { transport.connectSenderWithPin("12345", "phone1") }
        refused("PIN must be 6 digits") { transport.connectSenderWithPin("12a456", "phone1") }
        // A well-formed token that is not the stub's is refused by the receiver itself.
        refused("Pairing rejected") { transport.connectSender(JSONObject(qr.toString()).put("token", "x".repeat(24)).toString(), "phone1") }
        // None of the refused attempts may leave a sender connected.
        assertEquals(false, transport.state().getBoolean("senderConnected"))
    }

    /** A receiver on [server] that welcomes the sender, then hands its output to [then]; gives the QR payload. */
    private fun welcomingReceiver(server: ServerSocket, then: (OutputStream) -> Unit = {}): String {
        // Accepts one connection, reads the hello line and echoes its sourceId in a welcome; as a
        // daemon thread, it cannot keep the JVM alive if no client connects.
        Thread {
            val socket = server.accept()
            val hello = JSONObject(BufferedReader(InputStreamReader(socket.getInputStream())).readLine())
            socket.getOutputStream().write("{\"type\":\"welcome\",\"sourceId\":\"${hello.getString("sourceId")}\"}\n".toByteArray())
            then(socket.getOutputStream())
        }.apply { isDaemon = true; start() }
        // QR payload with protocol version 1 and a 24-character token; this receiver does not
        // check the token.
        return JSONObject().put("v", 1).put("host", "127.0.0.1").put("port", server.localPort).put("token", "t".repeat(24)).toString()
    }

    @Test fun lineSplitAcrossAReadTimeoutArrivesWhole() {
        val qr = welcomingReceiver(ServerSocket(0, 1, loopback)) { out ->
            out.write("{\"type\":\"arena_".toByteArray()); out.flush()
            // Longer than the link's 1 s read timeout.
            Thread.sleep(1_500)
            // The tail arrives after the timeout, so the transport must keep the first part rather
            // than drop it.
            out.write("start\",\"round\":3}\n".toByteArray()); out.flush()
        }
        transport.connectSender(qr, "phone1")
        assertEquals(3, await(messages, "message") { it.optString("type") == "arena_start" }.getInt("round"))
    }

    @Test fun silentReceiverIsUnstableThenLost() {
        val server = ServerSocket(0, 1, loopback)
        // After the welcome, silence: no keepalive, no pong.
        transport.connectSender(welcomingReceiver(server), "phone1")
        status("sender_linked")

        // Three silent seconds must produce an unstable status with more than 2,500 ms idle.
        ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS)
        assertTrue(status("sender_unstable").getLong("idleMs") > 2_500)
        // Closes the listening socket, so no new link can be accepted here.
        server.close()
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS)
        // Four more seconds without traffic must move the link to reconnecting because of a
        // heartbeat timeout.
        assertTrue(status("sender_reconnecting").getString("reason").startsWith("heartbeat_timeout"))
    }
}
