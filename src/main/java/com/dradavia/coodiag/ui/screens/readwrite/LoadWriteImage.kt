/*
 * Loads a user-picked BIN file and checks it against one of three ECU families before it may be
 * written. The bytes are read on the IO dispatcher and passed to that family's inspectImage. The
 * outcome goes into caller-owned Compose states: a rejected or unreadable file sets the error flag
 * and a localized message, while an accepted one becomes a PendingWrite holding the bytes, hashes
 * and a details text. The class at the end is the coroutine body the write file picker launches,
 * and it only runs this loading step.
 */
package com.dradavia.coodiag.ui.screens.readwrite

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cUsbReadWriteManager
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8UsbReadWriteManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports results only through the three states. A rejection leaves pendingWrite untouched, and a
 * success leaves the error flag and message as they were, so any reset of stale values is up to
 * the caller.
 */
private suspend fun loadWriteImage(
    family: ReadWriteFamily,
    isEnglish: Boolean,
    context: Context,
    uri: Uri,
    resultIsError: MutableState<Any?>,
    resultMessage: MutableState<Any?>,
    pendingWrite: MutableState<Any?>
) {
    try {
        // Only the file read runs on Dispatchers.IO; validation and every state write happen back
        // on the calling context.
        val bytes = withContext(Dispatchers.IO) { context.readBinBytes(uri) }
        // All three branches share one shape and differ only in the inspector called and the
        // details text stored with the staged image.
        when (family) {
            ReadWriteFamily.M3C -> {
                val validation = M3cUsbReadWriteManager.inspectImage(bytes)
                if (!validation.valid) {
                    resultIsError.value = true
                    resultMessage.value = if (isEnglish) "WRITE blocked: ${validation.message}" else "WRITE gesperrt: ${validation.message}"
                } else {
                    // The display name is looked up only after validation passes, so an invalid
                    // file never triggers that lookup.
                    pendingWrite.value = PendingWrite(
                        family = ReadWriteFamily.M3C,
                        fileName = displayNameForUri(context, uri),
                        image = bytes,
                        md5 = validation.md5,
                        sha256 = validation.sha256,
                        details = "Seed: ${validation.embeddedSeed}\nKey: ${validation.embeddedKey}"
                    )
                }
            }
            ReadWriteFamily.M4C -> {
                val validation = M4cUsbReadWriteManager.inspectImage(bytes)
                if (!validation.valid) {
                    resultIsError.value = true
                    resultMessage.value = if (isEnglish) "WRITE blocked: ${validation.message}" else "WRITE gesperrt: ${validation.message}"
                } else {
                    pendingWrite.value = PendingWrite(
                        family = ReadWriteFamily.M4C,
                        fileName = displayNameForUri(context, uri),
                        image = bytes,
                        md5 = validation.md5,
                        sha256 = validation.sha256,
                        details = if (isEnglish) "Full M4C image size OK: 0x184000 bytes" else "M4C-Full-Image-Größe OK: 0x184000 Byte"
                    )
                }
            }
            ReadWriteFamily.MSE8 -> {
                val validation = Mse8UsbReadWriteManager.inspectImage(bytes)
                if (!validation.valid) {
                    resultIsError.value = true
                    resultMessage.value = if (isEnglish) "WRITE blocked: ${validation.message}" else "WRITE gesperrt: ${validation.message}"
                } else {
                    pendingWrite.value = PendingWrite(
                        family = ReadWriteFamily.MSE8,
                        fileName = displayNameForUri(context, uri),
                        image = bytes,
                        md5 = validation.md5,
                        sha256 = validation.sha256,
                        details = buildString {
                            // The identifiers line is appended only when MSE8 inspection found at
                            // least one, so an empty list leaves just the size line.
                            append(if (isEnglish) "MSE8.0 full BIN size OK: 0x180000 bytes" else "MSE8.0 Full-BIN-Größe OK: 0x180000 Byte")
                            if (validation.identifiers.isNotEmpty()) {
                                append("\nIdentifiers: ")
                                append(validation.identifiers.joinToString(", "))
                            }
                        }
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Catches failures from reading, inspecting or naming the file alike; when the exception
        // has no message, its simple class name is shown instead.
        resultIsError.value = true
        resultMessage.value = if (isEnglish) {
            "Unable to load BIN: ${e.message ?: e.javaClass.simpleName}"
        } else {
            "BIN konnte nicht geladen werden: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}

/** The job the WRITE file picker launches: loadWriteImage stages the chosen file for the confirm dialog. */
internal class `ReadWriteScreenKt$ReadWriteScreen$openWriteFileLauncher$1$1$1`(
    private val family: ReadWriteFamily,
    private val isEnglish: Boolean,
    private val context: Context,
    private val uri: Uri,
    private val resultIsErrorState: MutableState<Any?>,
    private val resultMessageState: MutableState<Any?>,
    private val pendingWriteState: MutableState<Any?>,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?
) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Wraps the load in a suspend lambda and starts it on completion without a dispatcher hop, so
     * it runs on the caller's thread until its first suspension and returns either
     * COROUTINE_SUSPENDED or the finished result; the constructor's continuation argument is not
     * used.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? = suspend {
        loadWriteImage(family, isEnglish, context, uri, resultIsErrorState, resultMessageState, pendingWriteState)
    }.startCoroutineUninterceptedOrReturn(completion)
}
