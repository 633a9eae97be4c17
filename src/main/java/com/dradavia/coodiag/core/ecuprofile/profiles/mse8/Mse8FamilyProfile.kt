package com.dradavia.coodiag.core.ecuprofile.profiles.mse8

/** The UAES MSE8.0 family: ECU READ and WRITE over the COODIAG USB adapter (Mse8UsbReadWriteManager). */
object Mse8FamilyProfile {
    val usbReadWriteSupported: Boolean = true
}
