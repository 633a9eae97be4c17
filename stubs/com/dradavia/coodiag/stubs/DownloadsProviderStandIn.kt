// Stand-in for the system media provider's Downloads collection (authority "media"), which the
// Robolectric host lacks: insert makes a file named by RELATIVE_PATH and DISPLAY_NAME under one
// folder and hands it to the resolver for writing (a stream, as the host's file descriptors can't be
// closed on Java 17). Register it with install(folder).
package com.dradavia.coodiag.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows

class DownloadsProviderStandIn : ContentProvider() {
    private val files = mutableMapOf<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val relativePath = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download"
        val file = File(File(folder, relativePath), name).apply { parentFile?.mkdirs() }
        val id = files.size + 1L
        files[id] = file
        return ContentUris.withAppendedId(uri, id).also { itemUri ->
            Shadows.shadowOf(context!!.contentResolver).registerOutputStreamSupplier(itemUri) { FileOutputStream(file) }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(fileOf(uri).name)) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (files.remove(ContentUris.parseId(uri))?.delete() == true) 1 else 0

    override fun getType(uri: Uri): String? = null

    private fun fileOf(uri: Uri): File = files[ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException(uri.toString())

    companion object {
        lateinit var folder: File

        /** Registers the stand-in for the "media" authority; the files land under [downloadsRoot]. */
        fun install(downloadsRoot: File) {
            folder = downloadsRoot
            Robolectric.setupContentProvider(DownloadsProviderStandIn::class.java, MediaStore.AUTHORITY)
        }
    }
}
