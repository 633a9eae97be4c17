// Stand-in for the system MediaStore provider (authority "media"), which Robolectric does not run:
// a row inserted into a collection becomes a file <root>/<RELATIVE_PATH>/<DISPLAY_NAME>, openFile
// hands out that file, update/delete change the row, and query lists the rows. Register it with
// Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private class Row(val values: ContentValues, val file: File)

    private val rows = linkedMapOf<Long, Row>()
    lateinit var root: File
        private set

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "media-store")
        return true
    }

    fun fileOf(uri: Uri): File? = rows[ContentUris.parseId(uri)]?.file

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val directory = File(root, row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty())
        directory.mkdirs()
        val file = File(directory, row.getAsString(MediaColumns.DISPLAY_NAME) ?: "file")
        file.writeBytes(ByteArray(0))
        val id = (rows.keys.maxOrNull() ?: 0L) + 1L
        rows[id] = Row(row, file)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileOf(uri) ?: return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.values.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = arrayOf(BaseColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING)
        return MatrixCursor(columns).apply {
            rows.forEach { (id, row) ->
                addRow(listOf<Any?>(id) + columns.drop(1).map { row.values.get(it) })
            }
        }
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.values?.getAsString(MediaColumns.MIME_TYPE)
}
