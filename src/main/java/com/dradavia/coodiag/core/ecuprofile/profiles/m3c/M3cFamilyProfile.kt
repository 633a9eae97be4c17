package com.dradavia.coodiag.core.ecuprofile.profiles.m3c

/** The Bosch M3C family: ECU READ and WRITE over the COODIAG USB adapter (M3cUsbReadWriteManager). */
object M3cFamilyProfile {
    val usbReadWriteSupported: Boolean = true
}
