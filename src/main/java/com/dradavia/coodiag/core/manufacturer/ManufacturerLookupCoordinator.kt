/*
 * Filters a VIN, dedupes it per connection, and either starts the manufacturer request at once or
 * parks it until the diagnosis task counter falls to zero. onDiagnosisTaskStarted and
 * onDiagnosisTaskCompleted must be called in pairs around each task, because the counter and the
 * single pending slot share one lock. start stamps the connection id and hands the work to a
 * background thread. There lookup fetches the reply, parse maps the JSON, and the result plus an
 * ECU prediction go to DiagnosticSessionStore.
 */
package com.dradavia.coodiag.core.manufacturer

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionEngine
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.vehicle.WmiDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Asks the manufacturer's vehicle service about a KTM-group VIN (model, model year, recalls,
 * service history). The service's address is the setting [KEY_MANUFACTURER_LOOKUP_URL]; with none
 * set nothing is asked. A lookup waits until no diagnosis task runs, so it never competes with
 * the ECU traffic, and each VIN is asked once per connection.
 *
 * The service answers GET <url>/vehicles/<VIN> with JSON {"model", "modelYear", "recallActive",
 * "messages": [..], "services": [{"date", "action", "mileage", "dealer"}]}, or 404 for a VIN it
 * does not know.
 */
object ManufacturerLookupCoordinator {
    const val KEY_MANUFACTURER_LOOKUP_URL = "manufacturer_lookup_url"
    private const val PROVIDER = "KTM"

    /**
     * One worker thread, so lookups run one at a time in the order they were started.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val lock = Any()
    /**
     * Counts diagnosis tasks started but not yet completed; it is read and written only under
     * lock.
     */
    private var runningTasks = 0
    /**
     * A single slot: a second request deferred while tasks run replaces the first one.
     */
    private var pending: Triple<Context, String, EcuIdentificationData>? = null
    /**
     * Only the last accepted key is kept, so on one connection VIN A, then B, then A again asks
     * for A twice.
     */
    private var askedKey = ""

    fun onDiagnosisTaskStarted() {
        synchronized(lock) { runningTasks++ }
    }

    fun onDiagnosisTaskCompleted(context: Context, runId: String) {
        val next = synchronized(lock) {
            // Clamped at zero, so an extra completion cannot make later tasks look finished early.
            runningTasks = maxOf(0, runningTasks - 1)
            // The pending request is taken and cleared inside the lock, so only one completion can
            // release it.
            if (runningTasks == 0) pending.also { pending = null } else null
        } ?: return
        DiagnosticRawLogger.logAppEvent("MANUFACTURER_LOOKUP_RELEASED", "Manufacturer lookup after diagnosis task", "run_id=$runId;vin=${next.second}")
        start(next.first, next.second, next.third)
    }

    fun requestIfEligible(context: Context, vin: String, identification: EcuIdentificationData) {
        val cleanVin = vin.trim().uppercase()
        // Needs seventeen characters from the VIN alphabet, which leaves out I, O and Q.
        if (!cleanVin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) return
        if (WmiDatabase.findDiagnosisGreetingBrand(context, cleanVin) != PROVIDER) return
        if (SettingsStore.serverUrl(context, KEY_MANUFACTURER_LOOKUP_URL).isBlank()) return
        // connectionSessionId rises with every new connection, so the same VIN may be asked again
        // after a reconnect.
        val key = "${ObdRuntimeSession.connectionSessionId}:$cleanVin"
        val startNow = synchronized(lock) {
            // This returns from requestIfEligible itself. The key is set before a request is
            // deferred, so a repeat while it waits is dropped too.
            if (askedKey == key) return
            askedKey = key
            if (runningTasks > 0) {
                pending = Triple(context.applicationContext ?: context, cleanVin, identification)
                false
            } else true
        }
        if (startNow) start(context.applicationContext ?: context, cleanVin, identification)
    }

    private fun start(context: Context, vin: String, identification: EcuIdentificationData) {
        // Read before the hand-off, so the result is stamped with the connection current when the
        // lookup began, even if a reconnect happens while the request runs.
        val connectionSessionId = ObdRuntimeSession.connectionSessionId
        DiagnosticSessionStore.markManufacturerLookupStarted(vin, connectionSessionId, PROVIDER)
        executor.execute {
            val data = lookup(context, vin)
            // A prediction is made for every outcome, including NOT_FOUND and FAILED data.
            val prediction = VehicleEcuPredictionEngine.predict(context, identification, data)
            DiagnosticSessionStore.saveManufacturerLookupResult(data, connectionSessionId, prediction)
            // The event name carries the status, e.g. MANUFACTURER_LOOKUP_NOT_FOUND.
            DiagnosticRawLogger.logAppEvent("MANUFACTURER_LOOKUP_${data.status.name}", "$PROVIDER manufacturer lookup", "vin=$vin;model=${data.modelName};model_year=${data.modelYear ?: ""}")
        }
    }

    private fun lookup(context: Context, vin: String): ManufacturerVehicleData {
        // Template for the non-success outcomes; its timestamp is taken before the request is
        // sent.
        val failed = ManufacturerVehicleData(provider = PROVIDER, vin = vin, status = ManufacturerLookupStatus.FAILED, completedAtEpochMs = System.currentTimeMillis())
        return try {
            // A base ending in '/' still gives <base>/vehicles/<VIN> without a double slash.
            val base = SettingsStore.serverUrl(context, KEY_MANUFACTURER_LOOKUP_URL).trimEnd('/')
            val connection = URL("$base/vehicles/$vin").openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            try {
                when (connection.responseCode) {
                    // Invalid JSON, or a services entry that is not an object, throws here and
                    // ends as FAILED through the outer catch.
                    HttpURLConnection.HTTP_OK -> parse(vin, JSONObject(connection.inputStream.bufferedReader().readText()))
                    HttpURLConnection.HTTP_NOT_FOUND -> failed.copy(status = ManufacturerLookupStatus.NOT_FOUND)
                    else -> failed.copy(messages = listOf("HTTP ${connection.responseCode}"))
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            failed.copy(messages = listOf(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * Missing fields get neutral values: optString gives an empty text, a modelYear of 0 or none
     * becomes null, and recallActive stays null unless the key is present. Only this path sets
     * reportable to true.
     */
    private fun parse(vin: String, json: JSONObject): ManufacturerVehicleData {
        val messages = json.optJSONArray("messages")
        val services = json.optJSONArray("services")
        return ManufacturerVehicleData(
            provider = PROVIDER,
            vin = vin,
            status = ManufacturerLookupStatus.SUCCESS,
            reportable = true,
            modelName = json.optString("model"),
            modelYear = json.optInt("modelYear").takeIf { it > 0 },
            recallActive = if (json.has("recallActive")) json.optBoolean("recallActive") else null,
            messages = (0 until (messages?.length() ?: 0)).map { messages!!.optString(it) },
            services = (0 until (services?.length() ?: 0)).map { index ->
                val service = services!!.getJSONObject(index)
                ManufacturerServiceRecord(
                    date = service.optString("date"),
                    action = service.optString("action"),
                    mileage = service.optString("mileage"),
                    dealer = service.optString("dealer")
                )
            },
            completedAtEpochMs = System.currentTimeMillis()
        )
    }
}
