/*
 * Checks three rankings from EcuProfileMatcher.match. The family with more markers wins, and a tie
 * goes to the family the prediction expects. Data with no known marker falls back to generic OBD
 * and does not count as matched.
 */
package com.dradavia.coodiag.core.ecuprofile

import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EcuProfileMatcherTest {
    @Test
    fun moreMarkersAndTheCatalogueExpectationRankAFamilyFirstAndNoMarkerLeavesGenericObd() {
        // One M3C marker against two MIU4 markers: MIU4 ranks first.
        val mixed = EcuIdentificationData(ecuNames = listOf("MIU4 M3C"), calibrationIds = listOf("CM341002"))
        // VehicleEcuPrediction.NONE expects no family, so only the markers decide.
        assertEquals(EcuFamilyId.MAGNETI_MARELLI_MIU4, EcuProfileMatcher.match(mixed, VehicleEcuPrediction.NONE).familyId)
        // One marker each: the family the VIN catalogue expects gains 10 points.
        val tied = EcuIdentificationData(ecuNames = listOf("MIU4 M3C"))
        val expected = VehicleEcuPrediction(available = true, expectedFamilyIds = listOf(EcuFamilyId.M3C))
        val match = EcuProfileMatcher.match(tied, expected)
        assertEquals(EcuFamilyId.M3C, match.familyId)
        assertEquals(80, match.confidence)

        val generic = EcuProfileMatcher.match(EcuIdentificationData(ecuNames = listOf("UNKNOWN ECU")), VehicleEcuPrediction.NONE)
        assertEquals(EcuFamilyId.GENERIC_OBD, generic.familyId)
        assertFalse(generic.matched)
    }
}
