package com.dradavia.coodiag.stubs

// Stand-in for the manufacturer's vehicle lookup service, which can't be had: a small HTTP server
// on this machine (loopback, a free port) that answers GET /vehicles/<VIN> with the vehicle record
// <VIN>.json kept in one folder, and 404 for a VIN it has no record of. attach() points the app's
// manufacturer-lookup setting at it; requests() lists the VINs asked for.

import android.content.Context
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupCoordinator
import com.dradavia.coodiag.core.settings.SettingsStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ManufacturerLookupServerStandIn(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val asked = CopyOnWriteArrayList<String>()

    init {
        folder.mkdirs()
        server.createContext("/vehicles/") { exchange ->
            try {
                val vin = exchange.requestURI.path.substringAfterLast('/').uppercase()
                asked += vin
                val record = File(folder, "$vin.json")
                if (exchange.requestMethod != "GET" || !record.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                    return@createContext
                }
                val body = record.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun requests(): List<String> = asked.toList()

    fun attach(context: Context) {
        context.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(ManufacturerLookupCoordinator.KEY_MANUFACTURER_LOOKUP_URL, "http://${server.address.address.hostAddress}:${server.address.port}")
            .commit()
    }

    override fun close() = server.stop(0)
}
