package com.dradavia.coodiag.stubs

// Stand-in for the diagnostic-log upload server, which can't be had: a small HTTP server on this
// machine (loopback, a free port) that takes each POSTed log and keeps it in one folder, the body
// as <n>-<file name>.tsv and its "X-Log-*" headers beside it as .properties. attach() points the
// app's log-upload setting at it.

import android.content.Context
import com.dradavia.coodiag.core.settings.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

class LogUploadServerStandIn(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val count = AtomicInteger()

    init {
        folder.mkdirs()
        server.createContext("/") { exchange ->
            try {
                if (exchange.requestMethod != "POST") {
                    exchange.sendResponseHeaders(405, -1)
                    return@createContext
                }
                val details = Properties()
                exchange.requestHeaders.forEach { (name, values) ->
                    if (name.startsWith("X-log-", ignoreCase = true)) {
                        details.setProperty(name.substring(6).lowercase(), URLDecoder.decode(values.first(), "UTF-8"))
                    }
                }
                val fileName = File(details.getProperty("file-name", "log.tsv")).name
                val logFile = File(folder, "${count.incrementAndGet()}-$fileName")
                val partFile = File(folder, logFile.name + ".part")
                exchange.requestBody.use { input -> partFile.outputStream().use { input.copyTo(it) } }
                File(folder, logFile.nameWithoutExtension + ".properties").outputStream().use { details.store(it, null) }
                partFile.renameTo(logFile)
                exchange.sendResponseHeaders(201, -1)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun receivedLogs(): List<File> =
        folder.listFiles { file -> file.name.endsWith(".tsv") }.orEmpty().sortedBy { it.name.substringBefore('-').toInt() }

    fun attach(context: Context) {
        context.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SettingsStore.KEY_LOG_UPLOAD_URL, "http://${server.address.address.hostAddress}:${server.address.port}/logs")
            .commit()
    }

    override fun close() = server.stop(0)
}
