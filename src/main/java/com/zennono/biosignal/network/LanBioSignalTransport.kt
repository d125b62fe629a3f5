/*
 * Links this device as a sender to a receiver over TCP on a private IPv4 LAN. The receiver is
 * found from a QR payload, or by a UDP broadcast carrying a six-digit PIN with a loopback port as
 * fallback. connectTo does the hello/welcome handshake, swaps the new Link in for the old one, and
 * starts a writer thread plus a readLoop task, which turns its one-second read timeouts into
 * checks for unstable, lost and stalled links. When the active link's read ends, endRead either
 * hands the stored pairing to reconnect, which retries with backoff for up to a minute, or reports
 * sender_unlinked. Each fresh connect and each stop() bumps generation, so older reconnect loops
 * stop.
 */
package com.zennono.biosignal.network

import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Status events go to onStatus and receiver messages for this sender go to onMessage. Both are
 * called from the connecting caller, from reader threads and from reconnect, not from one fixed
 * thread.
 */
class LanBioSignalTransport(
    private val onStatus: (JSONObject) -> Unit,
    private val onMessage: (JSONObject) -> Unit = {}
) {
    companion object {
        private const val USB_PORT = 7383
        /**
         * UDP port the discovery request is sent to, on each target address.
         */
        private const val DISCOVERY_PORT = 7374
        /**
         * Upper bound on one wire line: readLineBounded counts characters against it, while
         * sendMessage counts UTF-8 bytes.
         */
        private const val MAX_LINE_CHARS = 1_048_576
        /**
         * readLoop checks this only on its one-second ticks, so a silent link is closed as
         * heartbeat_timeout somewhere between 6 and about 7 seconds after its last line.
         */
        private const val LOST_MS = 6_000L
        private const val UNSTABLE_MS = 2_500L   // 2.5s tanpa data -> sender_unstable
        private const val WRITE_STALL_MS = 3_000L // write macet 3s -> write_stall
        private const val PING_IDLE_MS = 1_000L  // writer idle > 1s -> kirim ping
        /**
         * When fifo already holds this many entries, send throws for a message that is neither a
         * batch nor a latest-wins type; fifo.size counts queued batches too.
         */
        private const val MAX_FIFO = 2_000
        /**
         * Once this many batches are queued, send drops the oldest queued batch before adding a
         * new one.
         */
        private const val MAX_BATCHES = 120
        // Tipe latest-wins: yang ditransmit cuma snapshot TERBARU.
        private val LATEST_WINS = setOf("game_state", "sports_calibration")
        // Jeda antar percobaan reconnect; langkah terakhir diulang.
        private val BACKOFF_MS = longArrayOf(500, 1_000, 2_000, 3_000)
        /**
         * reconnect starts no new attempt after this much time; an attempt begun just before can
         * still spend its own connect and handshake timeouts.
         */
        private const val RECONNECT_WINDOW_MS = 60_000L
        private const val TAG = "FormosaSportsLan"
    }

    // The one active Link. A new client replaces it only after its welcome is validated, and
    // endRead or stop clears it. Reader code compares against it to tell whether its client is
    // still current.
    @Volatile private var link: Link? = null
    // Pairing terakhir, dipakai untuk reconnect otomatis.
    @Volatile private var pairing: Pairing? = null
    // Naik tiap connect baru dan stop(); reconnect yang sudah berjalan berhenti
    // begitu nilainya berubah.
    @Volatile private var generation = 0
    // Host of the active link for status output; it is set and cleared together with link.
    @Volatile private var receiverHost: String? = null
    // Runs each readLoop, and any reconnect that follows, on daemon threads; writer threads are
    // separate threads started by Link.startWriter.
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "zennono-lan-sender").apply { isDaemon = true } }

    private data class Pairing(
        val host: String,
        val port: Int,
        val sourceId: String,
        val mode: String,
        val secret: String,
        val sports: Boolean
    )

    // v must be 1, and host, port and token must be present (getString and getInt throw when they
    // are absent). The token must be at least 24 characters and goes into hello under the field
    // name token. sports is false when the QR omits it.
    fun connectSender(qrPayload: String, sourceId: String): JSONObject {
        val root = JSONObject(qrPayload)
        require(root.optInt("v") == 1) { "Invalid receiver QR protocol version" }
        val host = root.getString("host")
        val port = root.getInt("port")
        val token = root.getString("token")
        require(token.length >= 24) { "QR pairing token missing" }
        val sports = root.optBoolean("sports")
        return connectTo(Pairing(host, port, sourceId, "token", token, sports), false)
    }

    // UDP discovery runs first, and the loopback USB_PORT is tried only if discovery throws. If
    // the loopback attempt fails too, the caller gets the discovery error, such as Room not found,
    // not the loopback connection failure.
    fun connectSenderWithPin(pin: String, sourceId: String): JSONObject {
        require(pin.matches(Regex("[0-9]{6}"))) { "PIN must be 6 digits" }
        val discovered = runCatching { discover(pin) }
        val target = discovered.getOrElse {
            val usb = runCatching { connectTo(Pairing("127.0.0.1", USB_PORT, sourceId, "pin", pin, true), false) }
            if (usb.isSuccess) return usb.getOrThrow()
            throw discovered.exceptionOrNull() ?: usb.exceptionOrNull() ?: it
        }
        // The host comes from the reply's source address, while port and sports come from the
        // reply body.
        return connectTo(Pairing(target.first, target.second, sourceId, "pin", pin, target.third), false)
    }

    // Returns host, port and sports flag of the first acceptable reply, and throws
    // IllegalStateException after three rounds without one.
    private fun discover(pin: String): Triple<String, Int, Boolean> {
        // The system property zennono.lan.discoveryAddress, when set, names the one address of this
        // machine to ask (runs and tests give 127.0.0.1). Otherwise: the limited broadcast plus each
        // up IPv4 interface's directed broadcast; the set removes duplicates.
        val configured = System.getProperty("zennono.lan.discoveryAddress")?.let { InetAddress.getByName(it) }
        // With no configured address, the limited broadcast address is always a target, even when
        // no interface reports a broadcast address.
        val targets = linkedSetOf<InetAddress>(configured ?: InetAddress.getByName("255.255.255.255"))
        if (configured == null) Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { nic ->
            if (nic.isUp && !nic.isLoopback) nic.interfaceAddresses.forEach { address ->
                if (address.address is Inet4Address && address.broadcast != null) targets.add(address.broadcast)
            }
        }
        // The request is the fixed prefix followed by the PIN, encoded as UTF-8.
        val request = "ZENNONO_DISCOVER_V1:$pin".toByteArray(Charsets.UTF_8)
        return DatagramSocket().use { socket ->
            socket.broadcast = true
            // Each receive waits at most 900 ms. When no replies come, the wait is about 2.7 s:
            // three rounds, each ending on one timeout.
            socket.soTimeout = 900
            repeat(3) {
                // A failed send to one target is ignored, so the remaining targets still get the
                // request.
                targets.forEach { target -> runCatching { socket.send(DatagramPacket(request, request.size, target, DISCOVERY_PORT)) } }
                for (read in 1..3) {
                    // Replies longer than 1024 bytes are cut to the buffer size and then fail to
                    // parse, so they are skipped.
                    val buffer = ByteArray(1024)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                        val root = JSONObject(String(buffer, packet.offset, packet.length, Charsets.UTF_8))
                        val port = root.optInt("port")
                        val code = root.optString("code")
                        // The host comes from the packet's source address, never from the payload;
                        // besides private LAN hosts, a reply from the configured address is taken.
                        // An empty code is accepted; any other code must equal the PIN.
                        if (root.optString("type") == "zennono.receiver" && root.optInt("v") == 1 &&
                            packet.address is Inet4Address && (packet.address.isSiteLocalAddress || packet.address == configured) &&
                            port in 1..65535 && (code.isEmpty() || code == pin)
                        ) return@use Triple(packet.address.hostAddress.orEmpty(), port, root.optBoolean("sports"))
                    } catch (_: SocketTimeoutException) {
                        // A timeout means no more replies this round; break leaves the inner loop,
                        // and the next repeat resends to every target.
                        break
                    } catch (_: JSONException) {
                        // Balasan rusak diabaikan.
                    }
                }
            }
            // Reached only when no round returned a reply; the null turns into the exception
            // below.
            null
        } ?: throw IllegalStateException("Room not found via UDP $DISCOVERY_PORT. Check the room code and that phone and big screen share the same Wi-Fi.")
    }

    // connectTo and stop() share this object's lock, so handshakes and teardown never overlap. The
    // lock is held through the whole connect and welcome wait, up to about 10 s.
    @Synchronized
    private fun connectTo(p: Pairing, resume: Boolean): JSONObject {
        // A reconnect that stop() or a new pairing overtook before it got here must not link.
        check(!resume || pairing === p) { "LAN_STOPPED: pairing ended before reconnect" }
        require(p.host.matches(Regex("[0-9.]{7,15}")) && p.port in 1..65535) { "Bad LAN endpoint" }
        val address = InetAddress.getByName(p.host)
        // Only site-local addresses (10/8, 172.16/12, 192.168/16) or loopback addresses pass.
        require(address is Inet4Address && (address.isSiteLocalAddress || address.isLoopbackAddress)) { "Receiver must be on private IPv4 LAN" }
        require(p.sourceId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "Invalid source ID" }
        val existing = link
        // A repeat non-resume call for the same source, host and port on a link that is still open
        // returns at once, with no handshake and no generation bump.
        if (!resume && existing != null && existing.sourceId == p.sourceId && existing.host == p.host && existing.port == p.port && !existing.closed && existing.socket.isConnected && !existing.socket.isClosed) {
            return JSONObject().put("connected", true).put("host", p.host).put("port", p.port)
        }
        // Reconnect (resume) tidak menaikkan generasi.
        if (!resume) generation++
        val myGeneration = generation
        val socket = Socket()
        // The TCP connect gives up after 5 s.
        socket.connect(InetSocketAddress(address, p.port), 5_000)
        // 5s hanya untuk fase handshake; setelah welcome read-timeout jadi 1s.
        socket.soTimeout = 5_000
        socket.tcpNoDelay = true
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))
        // The Link exists before the handshake, so writeNow can send hello and the catch below can
        // close the socket through it.
        val client = Link(socket, writer, p.sourceId, p.host, p.port)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        try {
            // hello carries the secret under the mode name (token or pin) plus sourceId; resume is
            // added only on reconnects.
            client.writeNow(JSONObject().put("type", "hello").put(p.mode, p.secret).put("sourceId", p.sourceId).apply { if (resume) put("resume", true) })
            // End of stream before any line means the receiver closed the connection during
            // pairing.
            val line = readLineBounded(reader) ?: throw IllegalStateException("Receiver closed connection")
            val welcome = JSONObject(line)
            // A reply that is not a welcome fails with the receiver's message, or Pairing rejected
            // when it sends none. reconnect treats a message that mentions rejected or token as
            // final.
            if (welcome.optString("type") != "welcome") throw IllegalStateException(welcome.optString("message", "Pairing rejected"))
            if (welcome.optString("sourceId") != p.sourceId) throw IllegalStateException("Receiver welcome does not match paired Sender")
            // Link lama ditutup HANYA setelah welcome baru divalidasi.
            val previous = link
            // link changes before previous is closed. When the old readLoop reaches endRead, it
            // sees it is no longer current, so it neither reconnects nor reports sender_unlinked.
            link = client
            receiverHost = p.host
            pairing = p
            previous?.close("replaced")
            // 1s read-timeout = tick pemeriksaan stall/lost di readLoop.
            socket.soTimeout = 1_000
            // Hitungan idle dimulai sekarang, bukan sejak Link dibuat.
            client.lastRx = android.os.SystemClock.elapsedRealtime()
            // The writer thread starts only after the handshake, so during writeNow the caller is
            // the socket's only writer.
            client.startWriter()
            val result = JSONObject().put("type", "sender_linked").put("connected", true).put("host", p.host)
                .put("resumed", resume)
            if (p.sports) {
                // gameVersion hanya diteruskan bila formatnya valid.
                val gameVersion = welcome.optString("gameVersion")
                // For example, gameVersion 1.4.2 is passed on, while v1.4 becomes JSON null
                // because it does not start with a digit.
                result
                    .put("gameVersion", gameVersion.takeIf { it.matches(Regex("[0-9][0-9A-Za-z.+-]{0,63}")) } ?: JSONObject.NULL)
                    .put("port", p.port)
            }
            Log.i(TAG, "linked host=${p.host} port=${p.port} resumed=$resume")
            // onStatus runs on the connecting thread, while the lock is held and before the read
            // loop starts.
            onStatus(result)
            // The loop starts only after link is set, so this client is current when its endRead
            // runs unless a later connect or stop replaced it.
            executor.execute { readLoop(client, reader, myGeneration) }
            return JSONObject().put("connected", true).put("host", p.host).put("port", p.port).put("resumed", resume)
        } catch (error: Throwable) {
            // Gagal: tutup socket baru, lalu error naik ke penelepon.
            client.close("handshake_failed: ${error.message.orEmpty()}")
            // Rethrown so reconnect can log the error, classify it and retry.
            throw error
        }
    }

    // Read-timeout 1s menjadi tick pemeriksaan unstable/lost/write-stall.
    private fun readLoop(client: Link, reader: BufferedReader, myGeneration: Int) {
        // Set once sender_unstable is reported, so it is sent once per quiet spell; cleared when a
        // line arrives.
        var unstableAnnounced = false
        // Characters read before a read timeout stay here, so a line that arrives in pieces is
        // still read whole.
        val partial = StringBuilder()
        try {
            while (!client.closed) {
                // A read timeout becomes an empty string, which skips message handling but still
                // runs the timing checks. An empty line from the receiver is handled the same way
                // and does not refresh lastRx.
                val line = try { readLineBounded(reader, partial) } catch (_: SocketTimeoutException) { "" }
                val now = android.os.SystemClock.elapsedRealtime()
                // null means end of stream with no pending characters.
                if (line == null) { client.close("remote_close"); break }
                if (line.isNotEmpty()) {
                    // Any non-empty line counts as traffic, including one that fails to parse.
                    client.lastRx = now
                    if (unstableAnnounced) {
                        // Data masuk lagi setelah unstable diumumkan.
                        onStatus(JSONObject().put("type", "sender_stable").put("connected", true))
                        unstableAnnounced = false
                    }
                    val root = try {
                        JSONObject(line)
                    } catch (_: JSONException) {
                        Log.w(TAG, "bad_line chars=${line.length}")
                        null
                    }
                    // For error messages, connected and host show whether this client is still the
                    // active link when the error arrives.
                    if (root != null) when (root.optString("type")) {
                        // Keepalive: tidak diteruskan ke UI.
                        "hb", "pong" -> {}
                        "error" -> onStatus(
                            JSONObject()
                                .put("type", "sender_error")
                                .put("connected", link == client)
                                .put("host", if (link == client) client.host else JSONObject.NULL)
                                .put("message", root.optString("message"))
                        )
                        else -> {
                            // Pesan untuk sender lain diabaikan; pesan tanpa
                            // targetSourceId tetap diteruskan.
                            if (link == client && (!root.has("targetSourceId") || root.optString("targetSourceId") == client.sourceId)) {
                                // arena_end: sesi selesai, jangan reconnect.
                                if (root.optString("type") == "arena_end") pairing = null
                                // Delivered on the reader thread. After arena_end has cleared
                                // pairing, this link's later endRead reports sender_unlinked
                                // instead of reconnecting.
                                onMessage(root)
                            }
                        }
                    }
                }
                // Example: the last line came at 10,000 ms and now is 12,600 ms. The gap of 2,600
                // is over UNSTABLE_MS, so unstable is announced once; a gap over 6,000 closes the
                // link.
                val gap = now - client.lastRx
                if (!unstableAnnounced && gap > UNSTABLE_MS) {
                    onStatus(JSONObject().put("type", "sender_unstable").put("connected", true).put("idleMs", gap))
                    unstableAnnounced = true
                }
                if (gap > LOST_MS) {
                    client.close("heartbeat_timeout idleMs=$gap")
                    break
                }
                val writeStartedAt = client.writeStartedAt
                // The writer sets writeStartedAt around each write and flush, so a write blocked
                // for more than 3 s is caught on the next tick and ends the link.
                if (writeStartedAt > 0 && now - writeStartedAt > WRITE_STALL_MS) {
                    client.close("write_stall ms=${now - writeStartedAt}")
                    break
                }
            }
        } catch (error: Throwable) {
            // Any other exception ends the link with read_failed, for example a line over
            // MAX_LINE_CHARS or a socket closed under a blocked read. If close already ran, its
            // earlier reason is kept.
            client.close("read_failed: ${error.javaClass.simpleName} ${error.message.orEmpty()}")
        } finally {
            // Every exit from the loop goes through the same reconnect-or-unlink decision.
            endRead(client, myGeneration)
        }
    }

    // Hanya link yang masih aktif memicu reconnect atau sender_unlinked.
    private fun endRead(client: Link, myGeneration: Int) {
        if (link !== client) return
        link = null
        receiverHost = null
        // Reconnects only if a pairing is still stored and generation has not moved since this
        // link was made. Otherwise it reports sender_unlinked with the link's close reason.
        val p = pairing
        if (p != null && myGeneration == generation) {
            // reconnect blocks this executor thread for up to about a minute.
            reconnect(p, myGeneration, client.reason)
            return
        }
        onStatus(JSONObject().put("type", "sender_unlinked").put("connected", false).put("reason", client.reason))
    }

    // Coba ulang dengan backoff selama RECONNECT_WINDOW_MS, lalu menyerah.
    private fun reconnect(p: Pairing, myGeneration: Int, why: String) {
        val started = android.os.SystemClock.elapsedRealtime()
        Log.i(TAG, "reconnect_start host=${p.host} port=${p.port} after=$why")
        var attempt = 0
        // Checked before each attempt: stop() moves generation and clears pairing, and arena_end
        // clears pairing; either one ends the loop.
        while (myGeneration == generation && pairing != null) {
            val elapsed = android.os.SystemClock.elapsedRealtime() - started
            if (elapsed >= RECONNECT_WINDOW_MS) break
            // remainingMs example: an attempt 7,500 ms after start reports 52,500.
            attempt++
            onStatus(
                JSONObject()
                    .put("type", "sender_reconnecting")
                    .put("connected", false)
                    .put("reconnecting", true)
                    .put("attempt", attempt)
                    .put("remainingMs", RECONNECT_WINDOW_MS - elapsed)
                    .put("reason", why)
            )
            try {
                // resume=true leaves generation unchanged, so the new link's readLoop keeps the
                // same myGeneration and can reconnect again later.
                connectTo(p, resume = true)
                Log.i(TAG, "reconnect_ok attempt=$attempt afterMs=$elapsed")
                return
            } catch (error: Throwable) {
                Log.w(TAG, "reconnect_fail attempt=$attempt ${error.javaClass.simpleName} ${error.message.orEmpty()}")
                // Pairing ditolak / token salah tidak dicoba ulang.
                if (error.message.orEmpty().let { it.contains("rejected", true) || it.contains("token", true) }) break
                // Waits are 500, 1000, 2000 ms, then 3000 ms for attempt 4 and later. Each attempt
                // can also spend up to 5 s connecting and 5 s waiting for the welcome.
                // close() interrupts this wait after stop() has moved the generation on, so the
                // loop ends quietly.
                try { Thread.sleep(BACKOFF_MS[min(attempt - 1, BACKOFF_MS.size - 1)]) } catch (_: InterruptedException) { break }
            }
        }
        // Reached on window expiry, a final error, an interrupt or a cleared pairing. It clears
        // pairing and reports reconnect_timeout only when generation is unchanged, so a stop()
        // during reconnect is not followed by a second unlink event.
        if (myGeneration == generation) {
            Log.i(TAG, "reconnect_gave_up afterMs=${android.os.SystemClock.elapsedRealtime() - started}")
            pairing = null
            onStatus(
                JSONObject()
                    .put("type", "sender_unlinked")
                    .put("connected", false)
                    .put("reason", "reconnect_timeout")
                    .put("lastReason", why)
            )
        }
    }

    // Baca satu baris, dibatasi MAX_LINE_CHARS.
    private fun readLineBounded(reader: BufferedReader, sb: StringBuilder = StringBuilder()): String? {
        // Reads one character at a time into sb until a newline. The newline is dropped, and a
        // carriage return before it is kept. sb is cleared on each return, so in readLoop the
        // shared builder holds only text read before a timeout. At end of stream, any pending text
        // is returned first, and null comes only when nothing is pending.
        while (true) {
            val ch = reader.read()
            if (ch < 0) return if (sb.isEmpty()) null else sb.toString().also { sb.setLength(0) }
            if (ch == '\n'.code) return sb.toString().also { sb.setLength(0) }
            // The check runs before appending, so a line may hold exactly MAX_LINE_CHARS
            // characters; one more throws.
            if (sb.length >= MAX_LINE_CHARS) throw IllegalArgumentException("LAN message exceeds size limit")
            sb.append(ch.toChar())
        }
    }

    // Link null -> diam. Link aktif: hanya relai kalau batch itu MILIK sender
    // yang di-pair.
    fun publishLocal(batch: JSONObject) {
        val client = link ?: return
        // A batch from another source is reported as sender_error with connected true, not thrown.
        if (batch.optString("sourceId") != client.sourceId) {
            onStatus(JSONObject().put("type", "sender_error").put("connected", true).put("host", receiverHost).put("message", "Local batch source does not match paired Sender"))
            return
        }
        // Queue failures, such as a closed link, are swallowed, so local batches are dropped
        // without notice while the link is closing.
        runCatching { client.send(JSONObject().put("type", "batch").put("data", batch)) }
    }

    // Lempar error bila pesan terlalu besar, belum terhubung, atau sourceId
    // tidak cocok dengan sender yang di-pair.
    fun sendMessage(message: JSONObject) {
        // The size limit applies to the UTF-8 bytes of the caller's message, before sourceId is
        // added.
        val wire = message.toString()
        require(wire.toByteArray(Charsets.UTF_8).size <= MAX_LINE_CHARS) { "LAN message too large" }
        val client = link ?: throw IllegalStateException("LAN_DISCONNECTED: connect to the receiver first")
        if (message.has("sourceId")) require(message.optString("sourceId") == client.sourceId) {
            "SOURCE_MISMATCH: message does not match paired Sender"
        }
        // The copy goes through its string form, so adding sourceId leaves the caller's object
        // untouched and the paired sourceId always goes out.
        client.send(JSONObject(message.toString()).put("sourceId", client.sourceId))
    }

    // Kirim leave, beri jeda singkat agar writer sempat mengirimnya, lalu tutup.
    @Synchronized
    fun stop() {
        // Moving generation first means any running reconnect loop ends at its next check and does
        // not report again. Because stop shares the lock with connectTo, it waits for a handshake
        // in progress.
        generation++
        pairing = null
        val client = link
        if (client != null) {
            runCatching { client.send(JSONObject().put("type", "leave").put("sourceId", client.sourceId)) }
            // send's notifyAll wakes the writer, and the 80 ms pause gives it a chance to flush
            // leave before the socket closes.
            Thread.sleep(80)
            client.close("leave")
        }
        link = null
        receiverHost = null
        // sender_unlinked with reason leave is reported even when no link was active.
        onStatus(JSONObject().put("type", "sender_unlinked").put("connected", false).put("reason", "leave"))
    }

    // reconnecting is true whenever no link is active but a pairing is stored, including the
    // moment between a link ending and reconnect's first attempt.
    fun state(): JSONObject = JSONObject()
        .put("senderConnected", link != null)
        .put("host", receiverHost)
        .put("reconnecting", link == null && pairing != null)

    // shutdownNow interrupts executor threads, which ends a reconnect's backoff sleep. A shut-down
    // executor rejects new tasks, so close ends this transport's use.
    fun close() {
        stop()
        executor.shutdownNow()
    }

    // Owns one socket. Fields shared by the reader, the writer and callers are volatile, and the
    // queues and batch count are guarded by lock.
    private inner class Link(val socket: Socket, val writer: BufferedWriter, val sourceId: String, val host: String, val port: Int) {
        @Volatile var closed = false
        @Volatile var reason = "remote_close"
        /**
         * Updated by readLoop for each line and reset by connectTo after the welcome.
         */
        @Volatile var lastRx = android.os.SystemClock.elapsedRealtime()
        /**
         * writeLoop compares it with PING_IDLE_MS to decide when to ping.
         */
        @Volatile var lastTx = android.os.SystemClock.elapsedRealtime()
        // Nol = write-loop idle; positif = sejak kapan loop sedang menulis.
        @Volatile var writeStartedAt = 0L
        private val lock = Object()
        private val fifo = ArrayDeque<JSONObject>()
        private val latest = LinkedHashMap<String, JSONObject>()
        /**
         * Counted under lock in send and read only for the close log.
         */
        var droppedBatches = 0
        /**
         * Number of batch messages now in fifo; writeLoop resets it to zero when it drains the
         * queue.
         */
        private var batches = 0

        // Handshake-phase only: dipanggil sebelum thread writer ada, jadi satu-
        // satunya penulis socket saat itu tetap pemanggil connectTo.
        fun writeNow(message: JSONObject) {
            writer.write(message.toString()); writer.newLine(); writer.flush()
            lastTx = android.os.SystemClock.elapsedRealtime()
        }

        /**
         * One writer thread per link; it exits when it sees closed or when a write throws.
         */
        fun startWriter() {
            Thread({ writeLoop() }, "zennono-lan-writer").apply {
                isDaemon = true
                start()
            }
        }

        /**
         * Callable from any thread. fifo keeps arrival order, while latest-wins messages are held
         * apart and written after every fifo item in the same flush.
         */
        fun send(message: JSONObject) {
            synchronized(lock) {
                if (closed) throw IllegalStateException("LAN_DISCONNECTED: link closed ($reason)")
                val type = message.optString("type")
                if (type in LATEST_WINS) {
                    // Latest wins: snapshot lama tidak perlu dipertahankan.
                    latest[type] = message
                } else if (type == "batch") {
                    // Example: with 120 batches queued, a new batch removes the first batch in
                    // fifo and leaves other message types in place. The count stays 120, and
                    // droppedBatches rises by one.
                    if (batches >= MAX_BATCHES) {
                        // Buang batch tertua.
                        val iterator = fifo.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().optString("type") == "batch") {
                                iterator.remove(); batches--; droppedBatches++
                                break
                            }
                        }
                    }
                    fifo.addLast(message); batches++
                } else {
                    if (fifo.size >= MAX_FIFO) throw IllegalStateException("LAN send queue full")
                    fifo.addLast(message)
                }
                // Wakes the writer if it is waiting on an empty queue.
                lock.notifyAll()
            }
        }

        private fun writeLoop() {
            try {
                while (true) {
                    val outgoing = ArrayList<JSONObject>()
                    synchronized(lock) {
                        // Waits up to 1 s when nothing is queued, so an idle writer still wakes
                        // about once a second to consider a ping.
                        if (fifo.isEmpty() && latest.isEmpty() && !closed) {
                            lock.wait(1_000)
                        }
                        // Messages still queued at close are discarded.
                        if (closed) return
                        outgoing.addAll(fifo)
                        fifo.clear()
                        batches = 0
                        outgoing.addAll(latest.values)
                        latest.clear()
                    }
                    // Example: nothing queued and lastTx 400 ms ago loops again. Past 1,000 ms a
                    // ping is written, which also refreshes lastTx.
                    if (outgoing.isEmpty() && android.os.SystemClock.elapsedRealtime() - lastTx < PING_IDLE_MS) continue
                    // Ping saat writer idle lebih dari PING_IDLE_MS.
                    if (outgoing.isEmpty()) outgoing.add(JSONObject().put("type", "ping").put("t", System.currentTimeMillis()))
                    // Covers the whole write and flush, so readLoop can tell a blocked socket from
                    // an idle one.
                    writeStartedAt = android.os.SystemClock.elapsedRealtime()
                    for (message in outgoing) {
                        writer.write(message.toString())
                        writer.newLine()
                    }
                    writer.flush()
                    writeStartedAt = 0L
                    lastTx = android.os.SystemClock.elapsedRealtime()
                }
            } catch (error: Throwable) {
                // Closing the socket here makes the reader's blocked read throw, so readLoop ends
                // as well and reaches endRead.
                close("write_failed: ${error.javaClass.simpleName} ${error.message.orEmpty()}")
            }
        }

        /**
         * Only the first call records its reason and closes the socket, and later reasons are
         * ignored. notifyAll wakes a waiting writer so it can return.
         */
        fun close(why: String) {
            synchronized(lock) {
                if (closed) return
                closed = true
                reason = why
                lock.notifyAll()
            }
            Log.i(TAG, "link_closed host=$host port=$port reason=$why droppedBatches=$droppedBatches")
            // Closing the socket also unblocks a reader thread waiting in read.
            runCatching { socket.close() }
        }
    }
}
