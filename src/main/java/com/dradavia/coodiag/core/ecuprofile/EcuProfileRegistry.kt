/*
 * Maps a family to the live-data list and service functions it adds. Only M4C has an entry, so
 * findProfile returns null for every other family, GENERIC_OBD included.
 */
package com.dradavia.coodiag.core.ecuprofile

import com.dradavia.coodiag.core.ecuprofile.model.EcuServiceFunctionDefinition
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDefinitions
import com.dradavia.coodiag.core.livedata.LiveDataPid

/** What a family offers beyond generic OBD: its own live-data list and its service functions. */
data class EcuProfileDefinition(
    val familyId: EcuFamilyId,
    val liveDataDefinitions: List<LiveDataPid> = emptyList(),
    val serviceFunctions: List<EcuServiceFunctionDefinition> = emptyList()
)

object EcuProfileRegistry {
    /**
     * Built on the first findProfile call, so M4cDefinitions.INSTANCE is touched only when a
     * profile is asked for.
     */
    private val profiles: Map<EcuFamilyId, EcuProfileDefinition> by lazy {
        listOf(
            EcuProfileDefinition(
                familyId = EcuFamilyId.M4C,
                liveDataDefinitions = M4cDefinitions.INSTANCE.liveDataDefinitions,
                serviceFunctions = M4cDefinitions.INSTANCE.serviceFunctions
            )
        ).associateBy { it.familyId }
    }

    /**
     * Null means the family uses generic OBD content only.
     */
    fun findProfile(familyId: EcuFamilyId): EcuProfileDefinition? = profiles[familyId]
}
