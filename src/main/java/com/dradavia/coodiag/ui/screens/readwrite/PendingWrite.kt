/*
 * Bundles an image byte array with its family, file name, MD5 and SHA-256 strings and a details
 * text.
 */
package com.dradavia.coodiag.ui.screens.readwrite

internal data class PendingWrite(
    val family: ReadWriteFamily,
    val fileName: String,
    val image: ByteArray,
    val md5: String,
    val sha256: String,
    val details: String
)
