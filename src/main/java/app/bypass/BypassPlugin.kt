package app.bypass

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.BufferedWriter
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import channel.RelayCallback

class BypassPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private const val BASE_SOCKS_PORT = 18180
        private const val PROBE_ATTEMPTS = 20
        private const val PROBE_DELAY_MILLIS = 1500L
    }

    private var channel: MethodChannel? = null
    private var context: Context? = null
    @JvmField var process: Process? = null
    @JvmField @Volatile var state = "idle"
    @JvmField @Volatile var detail: String? = null
    private var writer: BufferedWriter? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    private var socksPort = BASE_SOCKS_PORT
    private val logLines = ArrayDeque<String>()
    private var resolveMap: Map<String, String> = emptyMap()

    @Synchronized
    fun log(line: String) {
        val safe = line
            .replace(Regex("""(?i)(authToken|authorization|bearer)[:=]\s*[^\s]+"""), "$1=<secret>")
            .replace(Regex("""(?i)(?<=room(?:Id)?["':=\s]{1,3})[^\s",']+"""), "<room>")
            .replace(Regex(""), "")
            .take(220)
        logLines.addLast(safe)
        while (logLines.size > 40) logLines.removeFirst()
    }

    @Synchronized
    private fun recentLog(): String =
        logLines.toList().takeLast(14).joinToString("\n")

    @Synchronized
    fun handleResolve(host: String) {
        val mapped = resolveMap[host].orEmpty()
        val (ip, source) = if (mapped.isNotEmpty()) {
            mapped to "RESOLVE-MAP:$host=$mapped"
        } else {
            val resolved = runCatching {
                val addresses = InetAddress.getAllByName(host)
                (addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull())
                    ?.hostAddress
            }
            resolved.exceptionOrNull()?.let {
                Log.w("Enduro/Whitelist", "Unable to resolve whitelist relay host: $host", it)
            }
            val dns = resolved.getOrNull().orEmpty()
            dns to if (dns.isEmpty()) "RESOLVE-FAIL:$host" else "RESOLVE-DNS:$host=$dns"
        }
        log(source)
        // Answer the helper even when resolution failed.
        writer?.run {
            write(ip)
            newLine()
            flush()
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.endurovpn.app/whitelist-bypass").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopProcess()
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val callback = object : RelayCallback {
            override fun onStatus(value: Any?) = result.success(value)
            override fun onError(code: String, message: String?, details: Any?) = result.error(code, message, details)
        }
        when (call.method) {
            "start" -> {
                val roomId = call.argument<String>("roomId")?.trim().orEmpty()
                if (roomId.isBlank()) {
                    result.error("missing_session", "A whitelist session is required", null)
                } else {
                    val tunnelMode = if (call.argument<String>("tunnelMode") == "") "" else "video"
                    resolveMap = call.argument<Map<String, String>>("hosts") ?: emptyMap()
                    Thread({
                        try {
                            startWhitelistRelay(roomId, tunnelMode)
                            result.success(statusMap())
                        } catch (error: Throwable) {
                            stopProcess()
                            result.error(
                                "start_failed",
                                error.message ?: error.javaClass.simpleName,
                                null,
                            )
                        }
                    }, "enduro-relay-start").apply { isDaemon = true }.start()
                }
            }
            "startBs6" -> {
                val config = call.argument<String>("config")
                if (config.isNullOrBlank()) {
                    result.error("missing_session", "Не получен маршрут обхода", null)
                } else {
                    val dial = call.argument<String>("dial").orEmpty()
                    Thread({
                        try {
                            startBs6(config, dial)
                            result.success(statusMap())
                        } catch (error: Throwable) {
                            stopProcess()
                            result.error(
                                "start_failed",
                                error.message ?: error.javaClass.simpleName,
                                null,
                            )
                        }
                    }, "enduro-bs6-start").apply { isDaemon = true }.start()
                }
            }
            "fetchSubscription" -> {
                val url = call.argument<String>("url")
                if (url.isNullOrBlank()) {
                    result.error("", "Не передан адрес подписки", null)
                } else {
                    // Fetched through the local SOCKS proxy.
                    Thread(ConfigUpdateTask(this, url, callback, 0), "enduro-subscription-fetch").apply { isDaemon = true }.start()
                }
            }
            "startXray" -> {
                val config = call.argument<String>("config")
                if (config.isNullOrBlank()) {
                    result.error("missing_session", "Не получен маршрут обхода", null)
                } else {
                    Thread(ConfigUpdateTask(this, config, callback, 5), "enduro-xray-start").apply { isDaemon = true }.start()
                }
            }
            "startYandex" -> {
                val config = call.argument<String>("config")
                if (config.isNullOrBlank()) {
                    result.error("missing_session", "A Yandex transport session is required", null)
                } else {
                    // HTTP tunnel parameters the config may carry.
                    val providedUrl = Regex(
                        """(?m)^\s*httpTunnelUrl:\s*"?([^"\s]+)"?""",
                    ).find(config)?.groupValues?.get(1).orEmpty()
                    val providedDial = Regex(
                        """(?m)^\s*httpTunnelDial:\s*"?([^"\s]+)"?""",
                    ).find(config)?.groupValues?.get(1).orEmpty()
                    val subscriptionId = call.argument<String>("subscriptionId").orEmpty()
                    val dial = call.argument<String>("dial").orEmpty()
                    Thread({
                        try {
                            if (providedUrl.isNotBlank()) {
                                startHttpTunnel(providedUrl, subscriptionId, dial.ifBlank { providedDial })
                            } else {
                                startYandex(config)
                            }
                            result.success(statusMap())
                        } catch (error: Throwable) {
                            stopProcess()
                            result.error(
                                "start_failed",
                                error.message ?: error.javaClass.simpleName,
                                null,
                            )
                        }
                    }, "enduro-yandex-start").apply { isDaemon = true }.start()
                }
            }
            "stop" -> {
                Thread(RelayStatusTask(callback, this, 12), "enduro-bypass-stop")
                    .apply { isDaemon = true }
                    .start()
            }
            "status" -> result.success(statusMap())
            "diagnostic" -> result.success(
                synchronized(this) { logLines.joinToString("\n") }.takeLast(1400),
            )
            "probe" -> {
                Thread(RelayStatusTask(callback, this, 0), "enduro-whitelist-probe").apply { isDaemon = true }.start()
            }
            "startWgObf" -> {
                val host = call.argument<String>("host")?.trim().orEmpty()
                val port = call.argument<Int>("port") ?: 0
                val secretB64 = call.argument<String>("key")?.trim().orEmpty()
                if (host.isBlank() || port <= 0 || secretB64.isBlank()) {
                    result.error("missing_session", "Не хватает параметров обфусцированного входа", null)
                } else {
                    Thread({
                        try {
                            startWgObf(host, port, secretB64)
                            result.success(statusMap())
                        } catch (error: Throwable) {
                            stopProcess()
                            result.error(
                                "start_failed",
                                error.message ?: error.javaClass.simpleName,
                                null,
                            )
                        }
                    }, "enduro-wgobf-start").apply { isDaemon = true }.start()
                }
            }
            else -> result.notImplemented()
        }
    }

    @Synchronized
    private fun startWhitelistRelay(roomId: String, tunnelMode: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val relay = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_wb_relay.so")
        if (!relay.isFile) {
            throw IllegalStateException("Whitelist relay is unavailable for this device")
        }
        state = "starting"
        detail = null
        // Pick free local ports for the SOCKS listener and the WebSocket bridge.
        socksPort = findFreePort(intArrayOf(), BASE_SOCKS_PORT)
        val wsPort = findFreePort(intArrayOf(socksPort), BASE_SOCKS_PORT + 1)
        log("PORTS:socks=$socksPort$wsPort")
        val process = ProcessBuilder(
            relay.absolutePath,
            "--mode",
            "wbstream-headless-joiner",
            "--ws-port",
            wsPort.toString(),
            "--socks-host",
            "",
            "--socks-port",
            socksPort.toString(),
        ).redirectErrorStream(true).start()
        this.process = process
        writer = BufferedWriter(OutputStreamWriter(process.outputStream))
        Thread(
            {
                try {
                    onRelayReady(roomId, tunnelMode)
                    process.inputStream.bufferedReader().forEachLine { line ->
                        if (line.startsWith("RESOLVE:")) {
                            handleResolve(line.substring("RESOLVE:".length).trim())
                        } else {
                            log(line)
                        }
                        when {
                            line.startsWith("SOCKS5 listening") -> {
                                state = "ready"
                                detail = null
                                pushState()
                            }
                            line.startsWith("Failed to resolve") -> {
                                state = "error"
                                detail = "WB Stream signaling host is unreachable from this device"
                                pushState()
                            }
                            process === this.process && process.isAlive && state != "error" && state != "ready" -> {
                                state = "connecting"
                                pushState()
                            }
                        }
                    }
                } catch (ignored: IOException) {
                    // The process was stopped.
                } finally {
                    val code = runCatching { process.exitValue() }.getOrNull()
                    if (state != "stopped" && process === this.process) {
                        state = "error"
                        detail = "Whitelist relay stopped (code=$code)"
                        pushState()
                    }
                }
            },
            "enduro-whitelist-relay",
        ).apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    private fun startWgObf(host: String, port: Int, secretB64: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val relay = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_wg_obf.so")
        if (!relay.isFile) {
            throw IllegalStateException("Обфускатор недоступен на этом устройстве")
        }
        state = "starting"
        detail = null
        socksPort = findFreePort(intArrayOf(), BASE_SOCKS_PORT + 100)
        log("$socksPort$host:$port")
        val process = ProcessBuilder(
            relay.absolutePath,
            "",
            socksPort.toString(),
            "",
            "$host:$port",
            "",
            secretB64,
            "",
            "",
            "",
            "",
        ).redirectErrorStream(true).start()
        this.process = process
        // The helper gets no stdin channel.
        writer = null
        Thread(HelperLogReader(this, process, 2), "enduro-wg-obfuscator").apply {
            isDaemon = true
            start()
        }
        // Give the helper a moment to start or fail.
        Thread.sleep(1200)
        if (!process.isAlive) {
            val code = runCatching { process.exitValue() }.getOrNull()
            throw IllegalStateException(
                "Обфускатор завершился (код $code). Последние строки:\n${recentLog()}",
            )
        }
        // The port counts as taken by the helper when binding it here fails.
        val bound = runCatching {
            DatagramSocket(null as SocketAddress?).use { socket ->
                socket.reuseAddress = false
                socket.bind(InetSocketAddress("", socksPort))
            }
            false
        }.getOrDefault(true)
        log("$bound")
        if (!bound) {
            throw IllegalStateException(
                "Обфускатор не занял порт $socksPort. Последние строки:\n${recentLog()}",
            )
        }
        state = "ready"
        detail = null
        pushState()
    }

    @Synchronized
    private fun startBs6(config: String, dial: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val helper = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_bs6.so")
        if (!helper.isFile) {
            throw IllegalStateException("Помощник обхода БС6 недоступен на этом устройстве")
        }
        if (config.length > 16 * 1024) {
            throw IllegalStateException("Конфигурация обхода БС6 слишком большая")
        }
        val validated = JSONObject(config)
        if (validated.optString("bucket").isBlank() || validated.optString("accessKey").isBlank()) {
            throw IllegalStateException("Конфигурация обхода БС6 некорректна")
        }
        validated.put("listen", "127.0.0.1:$socksPort")
        // Only the host part of the dial address is used.
        val dialIp = dial.substringBefore(":").trim()
        if (dialIp.isNotBlank()) {
            validated.put("endpointIP", dialIp)
        }

        socksPort = BASE_SOCKS_PORT
        val configFile = File(appContext.filesDir, "enduro-bs6-helper.json")
        configFile.writeText(validated.toString(), Charsets.UTF_8)
        configFile.setReadable(false, false)
        configFile.setReadable(true, true)
        configFile.setWritable(false, false)
        configFile.setWritable(true, true)

        state = "starting"
        detail = null
        val process = ProcessBuilder(helper.absolutePath, configFile.absolutePath)
            .redirectErrorStream(true)
            .start()
        this.process = process
        Thread(HelperOutputReader(this, "BS6 tunnel stopped", process, "BS6 tunnel failed to connect"), "enduro-bypass-transport").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    private fun startHttpTunnel(url: String, subscriptionId: String, dial: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val helper = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_bs_http.so")
        if (!helper.isFile) {
            throw IllegalStateException("Bypass HTTP tunnel is unavailable for this device")
        }
        state = "starting"
        detail = null
        socksPort = BASE_SOCKS_PORT
        val args = arrayListOf(helper.absolutePath, "-url", url, "-sub", subscriptionId, "-listen", "127.0.0.1:$socksPort")
        if (dial.isNotBlank()) {
            args.addAll(listOf("-dial", dial))
        }
        val process = ProcessBuilder(args)
            .redirectErrorStream(true)
            .start()
        this.process = process
        Thread(HelperOutputReader(this, "Bypass tunnel stopped", process, "HTTP tunnel failed to connect"), "enduro-bypass-transport").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    private fun startYandex(config: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val helper = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_yandex_helper.so")
        if (!helper.isFile) {
            throw IllegalStateException("Yandex bypass helper is unavailable for this device")
        }
        if (config.length > 16 * 1024) {
            throw IllegalStateException("Yandex bypass configuration is too large")
        }
        if (!config.contains("bridge:") ||
            !config.contains("authToken:")
        ) {
            throw IllegalStateException("Yandex bypass configuration is invalid")
        }
        // Rewrite the config's fixed local SOCKS address line.
        val oldListen = "127.0.0.1:1080"
        val socksPattern = Regex("""(?m)^(\s*address:\s*["']?)""" + Regex.escape(oldListen) + """(["']?\s*)$""")
        val validated = socksPattern.replace(config) { it.groupValues[1] + "127.0.0.1:$socksPort" + it.groupValues[2] }
        if (!validated.contains("127.0.0.1:$socksPort")) {
            throw IllegalStateException("Yandex helper listen address is invalid")
        }

        socksPort = BASE_SOCKS_PORT
        val helperConfig = File(appContext.filesDir, "enduro-yandex-helper.yaml")
        helperConfig.writeText(validated, Charsets.UTF_8)
        helperConfig.setReadable(false, false)
        helperConfig.setReadable(true, true)
        helperConfig.setWritable(false, false)
        helperConfig.setWritable(true, true)
        state = "starting"
        detail = null
        val process = ProcessBuilder(helper.absolutePath, helperConfig.absolutePath)
            .redirectErrorStream(true)
            .start()
        this.process = process
        Thread(HelperLogReader(this, process, 0), "enduro-yandex-helper").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized
    fun startXrayHelper(config: String) {
        stopProcess()
        val appContext = context ?: throw IllegalArgumentException("Enduro application context is unavailable")
        val helper = File(appContext.applicationInfo.nativeLibraryDir, "libenduro_xray.so")
        if (!helper.isFile) {
            throw IllegalStateException("Помощник обхода недоступен на этом устройстве")
        }
        if (config.length > 64 * 1024) {
            throw IllegalStateException("Слишком большой конфиг обхода")
        }
        // The config must carry exactly one SOCKS inbound; its listen address
        // and port are set here.
        val document = JSONObject(config)
        val inbounds = document.getJSONArray("inbounds")
        if (inbounds.length() != 1) {
            throw IllegalStateException("Конфиг обхода: ожидается один вход")
        }
        val inbound = inbounds.getJSONObject(0)
        if (inbound.optString("protocol") != "socks") {
            throw IllegalStateException("Конфиг обхода: вход должен быть SOCKS")
        }
        val port = BASE_SOCKS_PORT
        inbound.put("listen", "")
        inbound.put("port", port)
        socksPort = port
        val configFile = File(appContext.filesDir, "enduro-xray.json")
        configFile.writeText(document.toString(), Charsets.UTF_8)
        configFile.setReadable(false, false)
        configFile.setReadable(true, true)
        state = "starting"
        detail = null
        val process = ProcessBuilder(helper.absolutePath, "run", "", configFile.absolutePath)
            .directory(appContext.filesDir)
            .redirectErrorStream(true)
            .apply {
                // Point the helper at Android's system CA certificates.
                environment()["SSL_CERT_DIR"] = "/system/etc/security/cacerts"
            }
            .start()
        this.process = process
        Thread(HelperLogReader(this, process, 1), "enduro-xray-helper").apply {
            isDaemon = true
            start()
        }
    }

    fun fetchSubscription(url: String): String {
        val connection = (URL(url).openConnection(
            Proxy(Proxy.Type.SOCKS, InetSocketAddress("", socksPort)),
        ) as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "HiddifyNext")
            setRequestProperty("Accept", "*/*")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Подписка ответила $code")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    @Synchronized
    fun onRelayReady(roomId: String, tunnelMode: String) {
        writer?.run {
            write("JOIN:" + JSONObject().apply {
                put("roomId", roomId)
                put("displayName", "Enduro VPN")
                put("tunnelMode", tunnelMode)
                put("", 24)
                put("vp8Batch", 30)
                put("dualTrack", false)
                put("reliable", true)
            }.toString())
            newLine()
            flush()
        }
        state = "connecting"
        pushState()
    }

    private fun isPortFree(port: Int): Boolean =
        try {
            ServerSocket().use { socket ->
                socket.reuseAddress = false
                socket.bind(InetSocketAddress("", port))
            }
            true
        } catch (ignored: IOException) {
            false
        }

    private fun findFreePort(reserved: IntArray, firstCandidate: Int): Int =
        (firstCandidate until firstCandidate + 40)
            .firstOrNull { it !in reserved && isPortFree(it) }
            ?: firstCandidate

    // Checks traffic through the local SOCKS proxy, retrying while the
    // transport settles. The failure message carries the log tail.
    fun probeRelayTraffic() {
        var firstError: Throwable? = null
        repeat(PROBE_ATTEMPTS) { attempt ->
            try {
                probeSocks()
                log("PROBE-OK:попытка ${attempt + 1}")
                return
            } catch (error: Throwable) {
                if (firstError == null) {
                    firstError = error
                }
                if (attempt == 0 || attempt == PROBE_ATTEMPTS - 1) {
                    log("PROBE-FAIL:попытка ${attempt + 1} " +
                        "${error.javaClass.simpleName}: ${error.message ?: "без текста"}")
                }
                if (attempt < PROBE_ATTEMPTS - 1) {
                    Thread.sleep(PROBE_DELAY_MILLIS)
                }
            }
        }
        val cause = firstError?.run { "${javaClass.simpleName}: ${message.orEmpty()}" }.orEmpty()
        throw IllegalStateException(
            "Проверка трафика не прошла ($cause). Последние строки транспорта:\n" +
                recentLog(),
        )
    }

    private fun probeSocks() {
        Socket().use { socket ->
            socket.connect(InetSocketAddress("", socksPort), 2_000)
            socket.soTimeout = 12_000
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val greeting = ByteArray(2)
            input.readFully(greeting)
            if (greeting[0] != 0x05.toByte() || greeting[1] != 0x00.toByte()) {
                throw IllegalStateException("Local SOCKS authentication failed")
            }

            val host = "api.ipify.org".toByteArray(StandardCharsets.US_ASCII)
            output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()))
            output.write(host)
            output.write(byteArrayOf(0x01, 0xBB.toByte()))
            output.flush()

            val reply = ByteArray(4)
            input.readFully(reply)
            if (reply[0] != 0x05.toByte() || reply[1] != 0x00.toByte()) {
                throw IllegalStateException("WB relay rejected the traffic connection")
            }
            val remainingAddress = when (reply[3].toInt() and 0xff) {
                0x01 -> 4 + 2
                0x04 -> 16 + 2
                0x03 -> input.readUnsignedByte() + 2
                else -> throw IllegalStateException("Invalid SOCKS response")
            }
            input.readFully(ByteArray(remainingAddress))
        }
    }

    fun pushState() {
        val status = statusMap()
        handler.post { channel?.invokeMethod("state", status) }
    }

    fun statusMap(): Map<String, Any> = mapOf(
        "state" to state,
        "socksHost" to "127.0.0.1",
        "socksPort" to socksPort,
        "detail" to (detail ?: ""),
    )

    @Synchronized
    fun stopProcess() {
        runCatching { writer?.close() }
        writer = null
        process?.also { process = null }?.run {
            destroy()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!waitFor(3000, TimeUnit.MILLISECONDS)) {
                    destroyForcibly()
                }
            } else {
                waitFor()
            }
        }
        process = null
        socksPort = BASE_SOCKS_PORT
        state = "idle"
        detail = null
        pushState()
    }
}
