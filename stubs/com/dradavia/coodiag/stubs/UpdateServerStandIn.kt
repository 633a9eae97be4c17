package com.dradavia.coodiag.stubs

// Stand-in for the app-update server, which can't be had: a small HTTP file server on this machine
// (loopback, a free port) serving the files of one folder: the release metadata that the update
// check reads ({"versionCode", "versionName", "apkUrl"}) and the APK it names. attach() points the
// app's update-check setting at the metadata file; requests() lists the paths asked for. The folder stubs/update-server/ holds a release
// (update.json, and coodiag-update.apk built by `aapt package` from the AndroidManifest.xml beside it).

import android.content.Context
import com.dradavia.coodiag.core.settings.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class UpdateServerStandIn(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val asked = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            try {
                asked += exchange.requestURI.path
                val file = File(folder, exchange.requestURI.path.removePrefix("/"))
                when {
                    exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
                    !file.isFile || !file.canonicalPath.startsWith(folder.canonicalPath) -> exchange.sendResponseHeaders(404, -1)
                    else -> {
                        exchange.sendResponseHeaders(200, if (file.length() == 0L) -1 else file.length())
                        file.inputStream().use { input -> input.copyTo(exchange.responseBody) }
                    }
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun requests(): List<String> = asked.toList()

    fun url(fileName: String): String =
        "http://${server.address.address.hostAddress}:${server.address.port}/$fileName"

    fun attach(context: Context, metadataFileName: String = "update.json") {
        context.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(SettingsStore.KEY_UPDATE_CHECK_URL, url(metadataFileName))
            .commit()
    }

    override fun close() = server.stop(0)
}
