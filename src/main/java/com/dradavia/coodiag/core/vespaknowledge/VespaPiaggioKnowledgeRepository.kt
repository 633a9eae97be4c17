/*
 * Loads nine JSON arrays from a bundled asset directory into one Snapshot and caches it for the
 * process. It then uses the snapshot to match a connected vehicle's OBD identity against known
 * Vespa/Piaggio ECU families. discover is the main entry: it reads the snapshot through load and
 * builds one uppercase alphanumeric identity string from the VIN, ECU name, calibration IDs, CVNs
 * and raw responses. It then matches identifier tokens inside that string and asks buildCandidates
 * to rank family candidates, returning them with a capture flag and two semicolon-separated
 * summary strings. Every runtimeEnabled and maySendToEcu flag on the data classes is a fixed false
 * that no parser sets, so a loaded Snapshot reports isFailClosed as true.
 */
package com.dradavia.coodiag.core.vespaknowledge

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dormant, fail-closed static knowledge about Vespa/Piaggio ECU families,
 * loaded from bundled JSON assets.
 */
object VespaPiaggioKnowledgeRepository {
    const val RUNTIME_MODE = "DORMANT_FAIL_CLOSED"
    const val KNOWLEDGE_ID = "VESPADIAG_VESPA_PIAGGIO_MOTOSCAN_STATIC_20260826"

    @Volatile
    private var cachedSnapshot: Snapshot? = null

    /**
     * Holds one parsed list per asset file, in file order, with any array element that is not a
     * JSON object dropped.
     */
    data class Snapshot(
        val families: List<FamilyDefinition>,
        val capabilities: List<CapabilityDefinition>,
        val actuators: List<ActuatorDefinition>,
        val formulas: List<FormulaDefinition>,
        val safeFunctions: List<SafeFunctionDefinition>,
        val connectors: List<ConnectorMetadata>,
        val identifiers: List<IdentifierToken>,
        val branches: List<BranchDefinition>,
        val blockedAdapterReferences: List<BlockedAdapterReference>
    ) {
        // Closed unless some entry is runtime-enabled or may send to the ECU.
        val isFailClosed: Boolean = families.none { it.runtimeEnabled } &&
            actuators.none { it.runtimeEnabled } &&
            safeFunctions.none { it.runtimeEnabled } &&
            blockedAdapterReferences.none { it.maySendToEcu }
    }

    /**
     * A ranked family guess; matchedTokens is the same token list on every candidate from one
     * discovery, not just the tokens behind this candidate.
     */
    data class Candidate(
        val key: String,
        val displayName: String,
        val score: Int,
        val matchedTokens: List<String>,
        val status: String
    )

    data class DiscoveryResult(
        val shouldCapture: Boolean,
        val knownActiveProfile: Boolean,
        val candidates: List<Candidate>,
        val matchedTokens: List<String>,
        val identitySummary: String,
        val knowledgeSummary: String
    )

    data class FamilyDefinition(
        val brand: String,
        val displayName: String,
        val internalId: String,
        val typeOp: String,
        val staticCapability: String,
        val implementationStatus: String,
        val safeVisibility: String,
        val adapterSelector: String,
        val adapterSelectorScope: String,
        val evidence: String
    ) {
        /**
         * Set in the class body rather than read from JSON, so no asset entry can turn it on; the
         * flags in ActuatorDefinition, SafeFunctionDefinition and BlockedAdapterReference work the
         * same way.
         */
        val runtimeEnabled: Boolean = false
    }

    data class CapabilityDefinition(
        val function: String,
        val implementability: String,
        val currentVespadiag: String,
        val assessment: String
    )

    data class ActuatorDefinition(
        val group: String,
        val index: String,
        val resourceKey: String,
        val englishMeaning: String,
        val icon: String,
        val note: String,
        val ecuCommandStatus: String,
        val defaultRuntimeState: String
    ) {
        val runtimeEnabled: Boolean = false
    }

    data class FormulaDefinition(
        val formulaId: String,
        val formula: String,
        val bindingStatus: String,
        val safeToImportEngine: String,
        val scopeNote: String
    )

    data class SafeFunctionDefinition(
        val function: String,
        val vespadiagUse: String,
        val runtimeDefault: String
    ) {
        val runtimeEnabled: Boolean = false
    }

    data class ConnectorMetadata(
        val token: String,
        val status: String,
        val sourceScope: String
    )

    /**
     * score is 0 when the asset value is missing or not a whole number; it orders matched tokens
     * and lifts candidate scores in buildCandidates.
     */
    data class IdentifierToken(
        val value: String,
        val kind: String,
        val score: Int
    )

    data class BranchDefinition(
        val area: String,
        val familyOrProfile: String,
        val evidence: String,
        val implementation: String
    )

    data class BlockedAdapterReference(
        val function: String,
        val frameOrSelector: String,
        val scope: String,
        val useInVespadiag: String
    ) {
        val maySendToEcu: Boolean = false
    }

    /**
     * Drops the cached snapshot so the next load rereads and reparses every asset.
     */
    fun clearCacheForTests() {
        cachedSnapshot = null
    }

    fun discover(
        context: Context,
        info: ObdVehicleInfo,
        result: EcuProfileMatchResult
    ): DiscoveryResult {
        // The first call triggers the asset read, and an IO or JSON failure there propagates out
        // of discover.
        val snapshot = load(context)
        // After normalization, the contains checks below ignore case, spaces and punctuation, and
        // a keyword can match across two joined fields.
        val identity = normalize(buildIdentityText(info))
        val vin = info.vin.trim().uppercase(Locale.US)
        val matched = snapshot.identifiers
            .filter { token ->
                val normalizedToken = normalize(token.value)
                // Tokens shorter than four characters after normalization are skipped, so short
                // fragments cannot match inside unrelated text; "AC2I" still qualifies, a
                // three-character token does not.
                normalizedToken.length >= 4 && identity.contains(normalizedToken)
            }
            .sortedByDescending { it.score }
        // The highest-scoring token comes first because matched is sorted by score, and values
        // that are equal after trimming appear once.
        val matchedTokens = matched.map { it.value.trim() }.distinct()
        val candidates = buildCandidates(snapshot, identity, matched, result)
        // Only these two profile families count as an already active known profile, which alone is
        // enough to set shouldCapture.
        val knownActiveProfile = result.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4 ||
            result.familyId == EcuFamilyId.VESPA_GTS_125_BOSCH_EMS
        // The VIN test uses the trimmed, uppercased raw VIN, so only its first three characters
        // decide; every other test searches the normalized identity text.
        val shouldCapture = vin.startsWith("ZAP") ||
            identity.contains("VESPA") ||
            identity.contains("PIAGGIO") ||
            identity.contains("MIUG") ||
            identity.contains("MIU4") ||
            identity.contains("PGN04") ||
            identity.contains("PGQ16") ||
            identity.contains("PGU09") ||
            identity.contains("PGT10") ||
            identity.contains("5835M") ||
            knownActiveProfile

        val summary = buildIdentitySummary(info, result)
        // Counts four of the loaded lists; the fail_closed value comes from Snapshot.isFailClosed.
        val knowledgeSummary = "families=${snapshot.families.size};formulas=${snapshot.formulas.size};" +
            "actuators=${snapshot.actuators.size};safe_functions=${snapshot.safeFunctions.size};" +
            "runtime_mode=$RUNTIME_MODE;fail_closed=${snapshot.isFailClosed}"
        return DiscoveryResult(
            shouldCapture = shouldCapture,
            knownActiveProfile = knownActiveProfile,
            candidates = candidates,
            matchedTokens = matchedTokens,
            identitySummary = summary,
            knowledgeSummary = knowledgeSummary
        )
    }

    /**
     * Exact, case-sensitive id match; returns null when no formula has that id, and the first one
     * in asset order when ids repeat.
     */
    fun findFormula(context: Context, formulaId: String): FormulaDefinition? = load(context).formulas
        .firstOrNull { it.formulaId == formulaId }

    private fun buildCandidates(
        snapshot: Snapshot,
        identity: String,
        tokens: List<IdentifierToken>,
        result: EcuProfileMatchResult
    ): List<Candidate> {
        // Every candidate added below carries this same list.
        val matchedTokenValues = tokens.map { it.value.trim() }.distinct()
        val candidates = LinkedHashMap<String, Candidate>()
        // Re-adding a key keeps the higher of the old and new scores but always takes the new
        // status, and the LinkedHashMap keeps the key at its first insertion position.
        fun add(
            key: String,
            displayName: String,
            score: Int,
            status: String = "CAPTURE_REQUIRED"
        ) {
            val previous = candidates[key]
            candidates[key] = Candidate(
                key = key,
                displayName = displayName,
                score = maxOf(score, previous?.score ?: 0),
                matchedTokens = matchedTokenValues,
                status = status
            )
        }

        // Active-profile candidates are added first with a fixed score of 100, so they appear even
        // when no token matched.
        if (result.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4) {
            add("MIU1_MIU2_MIU4", "MIU1/MIU2/MIU4", 100, "CURRENT_MIU4_ACTIVE")
        }
        if (result.familyId == EcuFamilyId.VESPA_GTS_125_BOSCH_EMS) {
            add("VESPA_GTS_125_BOSCH_EMS", "VESPA GTS 125 Bosch EMS", 100, "CURRENT_GTS125_ACTIVE")
        }

        // This is 0 when no token matched, so a keyword-only hit such as "MEDLEY" with no tokens
        // scores exactly 70.
        val maxTokenScore = tokens.maxOfOrNull { it.score } ?: 0
        // Only the first matching branch adds a candidate, so branch order sets priority: an
        // identity containing both "PGQ16" and "MIU4" yields only the PGQ16 candidate here.
        when {
            identity.contains("PGQ16") || identity.contains("MEDLEY") ->
                add("PGQ16", "PGQ16 / Medley 125/150", maxTokenScore + 70)
            identity.contains("PGU09") || identity.contains("PGT10") ->
                add("PIAGGIO_PGU09_ECM", "PGU09/PGT10", maxTokenScore + 70)
            identity.contains("PGN04") || identity.contains("PGR04") ||
                identity.contains("PGS02") || identity.contains("PGS05") ||
                identity.contains("PGS06") ->
                add("PIAGGIO_PGN04_ECM", "PGN04/PGR04/PGS02/PGS05/PGS06", maxTokenScore + 70)
            identity.contains("MIUG3") || identity.contains("MIUG3ECM") ->
                add("MIUG3", "MIU G3", maxTokenScore + 70)
            identity.contains("MIUG2") ->
                add("MIUG2", "MIU G2", maxTokenScore + 65)
            // This branch can hit the key already added for an active MIU4 profile. With a top
            // token score of 40, the score becomes max(100, 110) = 110 and the status stays
            // CURRENT_MIU4_ACTIVE; with no tokens it stays 100.
            identity.contains("MIUG4") || identity.contains("MIU4") || identity.contains("5835M") ->
                add(
                    "MIU1_MIU2_MIU4",
                    "MIU1/MIU2/MIU4",
                    maxTokenScore + 70,
                    if (result.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4) "CURRENT_MIU4_ACTIVE"
                    else "CAPTURE_REQUIRED"
                )
            // Uses the DO_NOT_EXPOSE status instead of the default and a lower base of 60.
            identity.contains("ACI600") || identity.contains("ACI606") ->
                add("ACI600_606", "ACI600/606", maxTokenScore + 60, "DO_NOT_EXPOSE")
            identity.contains("AC24I") || identity.contains("AC25I") ||
                identity.contains("AC27I") || identity.contains("AC31I") ||
                identity.contains("AC2I") || identity.contains("AC5I") ||
                identity.contains("AC8I") || identity.contains("AC13I") ->
                add("AC_FAMILY", "Piaggio/Vespa AC family", maxTokenScore + 60)
        }

        // This fallback runs only when neither an active profile nor an identity branch produced a
        // candidate, yet some tokens matched.
        if (candidates.isEmpty() && matchedTokenValues.isNotEmpty()) {
            // Picks the first family in asset order whose normalized display name or internal id
            // contains any matched token. That family's implementation status becomes the
            // candidate status, and its base score is 50.
            snapshot.families.firstOrNull { family ->
                matchedTokenValues.any {
                    normalize(family.displayName).contains(normalize(it)) ||
                        normalize(family.internalId).contains(normalize(it))
                }
            }?.let {
                add(it.internalId, it.displayName, maxTokenScore + 50, it.implementationStatus)
            }
        }
        // sortedByDescending is stable, so equal scores keep insertion order, which puts
        // active-profile entries first on a tie.
        return candidates.values.sortedByDescending { it.score }
    }

    /**
     * Only the first three VIN characters reach the summary; the ECU name, calibration IDs and
     * CVNs pass through sanitize so they cannot add extra fields or lines.
     */
    private fun buildIdentitySummary(info: ObdVehicleInfo, result: EcuProfileMatchResult): String {
        val vin = info.vin.trim().uppercase(Locale.US)
        return buildString {
            append("vin_prefix=").append(vin.take(3))
            append(";ecu=").append(sanitize(info.ecuName))
            append(";calids=").append(info.calibrationIds.joinToString(",") { sanitize(it) })
            append(";cvns=").append(info.cvns.joinToString(",") { sanitize(it) })
            append(";active_profile=").append(result.familyId.stableId)
            append(";confidence=").append(result.confidence)
        }
    }

    /**
     * Fields are joined with single spaces, which normalize later strips, so this text serves only
     * token and keyword matching.
     */
    private fun buildIdentityText(info: ObdVehicleInfo): String = buildString {
        append(info.vin).append(' ')
        append(info.ecuName).append(' ')
        append(info.calibrationIds.joinToString(" ")).append(' ')
        append(info.cvns.joinToString(" ")).append(' ')
        append(info.rawResponses.joinToString(" "))
    }

    /**
     * The fast path returns the cached snapshot without locking, and the synchronized block checks
     * again so concurrent first calls parse the assets once. A failure inside loadInternal leaves
     * the cache empty, so a later call retries.
     */
    fun load(context: Context): Snapshot {
        cachedSnapshot?.let { return it }
        return synchronized(this) {
            cachedSnapshot ?: loadInternal(context.applicationContext).also {
                cachedSnapshot = it
            }
        }
    }

    /**
     * Reads the nine files one after another; a missing or malformed file aborts the whole
     * snapshot rather than yielding a partial one.
     */
    private fun loadInternal(context: Context): Snapshot = Snapshot(
        families = loadArray(context, "ecu_family_registry.json", ::parseFamilyDefinition),
        capabilities = loadArray(context, "capability_matrix.json", ::parseCapabilityDefinition),
        actuators = loadArray(context, "actuator_catalog.json", ::parseActuatorDefinition),
        formulas = loadArray(context, "livedata_formula_registry.json", ::parseFormulaDefinition),
        safeFunctions = loadArray(context, "safe_function_router.json", ::parseSafeFunctionDefinition),
        connectors = loadArray(context, "connector_metadata.json", ::parseConnectorMetadata),
        identifiers = loadArray(context, "model_family_identifier_tokens.json", ::parseIdentifierToken),
        branches = loadArray(context, "af_tps_livedata_branch_registry.json", ::parseBranchDefinition),
        blockedAdapterReferences = loadArray(
            context,
            "adapter_protocol_reference_BLOCKED.json",
            ::parseBlockedAdapterReference
        )
    )

    private fun <T> loadArray(
        context: Context,
        name: String,
        parser: (JSONObject) -> T
    ): List<T> {
        // use closes the reader even when reading throws, and a missing file throws from
        // assets.open.
        val text = context.assets.open("$ASSET_DIR/$name").bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                // optJSONObject returns null for elements that are not objects, so those are
                // skipped instead of failing the parse.
                array.optJSONObject(index)?.let { add(parser(it)) }
            }
        }
    }

    /**
     * Each parser reads fields through string, so a missing key gives an empty string and a
     * partial entry still parses.
     */
    private fun parseFamilyDefinition(obj: JSONObject): FamilyDefinition = FamilyDefinition(
        brand = obj.string("brand"),
        displayName = obj.string("display_name"),
        internalId = obj.string("internal_id"),
        typeOp = obj.string("type_op"),
        staticCapability = obj.string("static_capability"),
        implementationStatus = obj.string("implementation_status"),
        safeVisibility = obj.string("safe_visibility"),
        adapterSelector = obj.string("adapter_selector"),
        adapterSelectorScope = obj.string("adapter_selector_scope"),
        evidence = obj.string("evidence")
    )

    private fun parseCapabilityDefinition(obj: JSONObject): CapabilityDefinition = CapabilityDefinition(
        function = obj.string("function"),
        implementability = obj.string("implementability"),
        currentVespadiag = obj.string("current_vespadiag"),
        assessment = obj.string("assessment")
    )

    private fun parseActuatorDefinition(obj: JSONObject): ActuatorDefinition = ActuatorDefinition(
        group = obj.string("group"),
        index = obj.string("index"),
        resourceKey = obj.string("resource_key"),
        englishMeaning = obj.string("english_meaning"),
        icon = obj.string("icon"),
        note = obj.string("note"),
        ecuCommandStatus = obj.string("ecu_command_status"),
        defaultRuntimeState = obj.string("default_runtime_state")
    )

    private fun parseFormulaDefinition(obj: JSONObject): FormulaDefinition = FormulaDefinition(
        formulaId = obj.string("formula_id"),
        formula = obj.string("formula"),
        bindingStatus = obj.string("binding_status"),
        safeToImportEngine = obj.string("safe_to_import_engine"),
        scopeNote = obj.string("scope_note")
    )

    private fun parseSafeFunctionDefinition(obj: JSONObject): SafeFunctionDefinition = SafeFunctionDefinition(
        function = obj.string("function"),
        vespadiagUse = obj.string("vespadiag_use"),
        runtimeDefault = obj.string("runtime_default")
    )

    private fun parseConnectorMetadata(obj: JSONObject): ConnectorMetadata = ConnectorMetadata(
        token = obj.string("token"),
        status = obj.string("status"),
        sourceScope = obj.string("source_scope")
    )

    /**
     * Reading score as a string accepts both 30 and "30"; a fractional or non-numeric value gives
     * 0.
     */
    private fun parseIdentifierToken(obj: JSONObject): IdentifierToken = IdentifierToken(
        value = obj.string("value"),
        kind = obj.string("kind"),
        score = obj.optString("score").toIntOrNull() ?: 0
    )

    private fun parseBranchDefinition(obj: JSONObject): BranchDefinition = BranchDefinition(
        area = obj.string("area"),
        familyOrProfile = obj.string("family_or_profile"),
        evidence = obj.string("evidence"),
        implementation = obj.string("implementation")
    )

    private fun parseBlockedAdapterReference(obj: JSONObject): BlockedAdapterReference = BlockedAdapterReference(
        function = obj.string("function"),
        frameOrSelector = obj.string("frame_or_selector"),
        scope = obj.string("scope"),
        useInVespadiag = obj.string("use_in_vespadiag")
    )

    /**
     * Uppercases with Locale.US so the result does not depend on the device locale, then removes
     * every run of non-alphanumeric characters: "mIU-4 ecu" becomes "MIU4ECU".
     */
    private fun normalize(value: String): String = value.uppercase(Locale.US)
        .replace(Regex("[^A-Z0-9]+"), "")

    /**
     * Semicolons become underscores and line breaks become spaces because the summary separates
     * fields with ';' and stays on one line; the result is trimmed, then cut to 160 characters.
     */
    private fun sanitize(value: String): String = value
        .replace(';', '_')
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()
        .take(160)

    /**
     * A missing key reads as an empty string, and surrounding whitespace is removed.
     */
    private fun JSONObject.string(key: String): String = optString(key, "").trim()

    /**
     * The assets subdirectory that holds all nine JSON files read by loadInternal.
     */
    private const val ASSET_DIR = "vespa_piaggio_knowledge"
}
