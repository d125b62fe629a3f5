// Stands in for the game's LAN receiver (the big-screen side that LanBioSignalTransport pairs with).
// Loopback only: it answers the PIN discovery datagram on UDP, takes TCP links (hello -> welcome,
// then one JSON message per line), sends keepalives, answers pings, prints each line it receives
// and can send a message back to the linked senders.
package com.zennono.lanreceiver

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LanReceiverStub(
    val port: Int,
    val pin: String = "123456",
    val token: String = "zennono-stand-in-pairing-token",
    private val discoveryPort: Int = 7374,
    private val out: (String) -> Unit = ::println
) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = ServerSocket()
    private val udp = DatagramSocket(null)
    private val links = CopyOnWriteArrayList<BufferedWriter>()
    @Volatile private var running = false

    /** The QR payload a sender scans to pair with this receiver. */
    val qrPayload: String get() = JSONObject().put("v", 1).put("host", "127.0.0.1").put("port", port).put("token", token).put("sports", true).toString()

    fun start(): LanReceiverStub {
        server.reuseAddress = true
        server.bind(InetSocketAddress(loopback, port))
        udp.bind(InetSocketAddress(loopback, discoveryPort))
        running = true
        thread { acceptLoop() }
        thread { discoveryLoop() }
        thread { while (running) { Thread.sleep(1_000); send(JSONObject().put("type", "hb").toString()) } }
        out("LAN receiver on 127.0.0.1:$port pin=$pin qr=$qrPayload")
        return this
    }

    /** Writes one JSON line to every linked sender. */
    fun send(message: String) {
        links.forEach { writer -> runCatching { write(writer, message) }.onFailure { links.remove(writer) } }
    }

    private fun write(writer: BufferedWriter, line: String) = synchronized(writer) { writer.write(line); writer.newLine(); writer.flush() }

    fun stop() {
        running = false
        runCatching { server.close() }
        runCatching { udp.close() }
        links.forEach { runCatching { it.close() } }
        links.clear()
    }

    private fun thread(body: () -> Unit) = Thread({ runCatching(body) }, "lan-receiver-stub").apply { isDaemon = true; start() }

    // Replies to "ZENNONO_DISCOVER_V1:<pin>" for this receiver's PIN with where to connect.
    private fun discoveryLoop() {
        val buffer = ByteArray(1024)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            udp.receive(packet)
            val request = String(buffer, 0, packet.length, Charsets.UTF_8)
            out("LAN RX udp $request")
            if (request != "ZENNONO_DISCOVER_V1:$pin") continue
            val reply = JSONObject().put("type", "zennono.receiver").put("v", 1).put("port", port).put("code", pin).put("sports", true)
                .toString().toByteArray(Charsets.UTF_8)
            udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun acceptLoop() {
        while (running) {
            val socket = server.accept()
            thread { serve(socket) }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
        val hello = JSONObject(reader.readLine() ?: return@use)
        out("LAN RX ${hello}")
        val paired = hello.optString("type") == "hello" && (hello.optString("token") == token || hello.optString("pin") == pin)
        val answer = if (paired) JSONObject().put("type", "welcome").put("sourceId", hello.optString("sourceId")).put("gameVersion", "1.0.0")
            else JSONObject().put("type", "error").put("message", "Pairing rejected")
        write(writer, answer.toString())
        if (!paired) return@use
        links.add(writer)
        while (running) {
            val line = reader.readLine() ?: break
            out("LAN RX $line")
            if (runCatching { JSONObject(line).optString("type") }.getOrNull() == "ping") write(writer, JSONObject().put("type", "pong").toString())
        }
        links.remove(writer)
    }
}

fun main(args: Array<String>) {
    val receiver = LanReceiverStub(args.getOrNull(0)?.toInt() ?: 7383).start()
    // Each line typed on standard input is sent to the linked senders.
    generateSequence(::readLine).forEach { receiver.send(it) }
    receiver.stop()
}
