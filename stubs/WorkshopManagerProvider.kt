package au.net.welvedor.workshopprohelpoverlay.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Stand-in for the Workshop Manager app's content provider, an app that can't be had here. It
 * keeps key/value rows: query returns them all with the columns key and value, and insert adds a
 * row or replaces the one with the same key. The tests register it under
 * au.net.welvedor.workshopmanager.brakeProExpiry.
 */
class WorkshopManagerProvider : ContentProvider() {
    private val rows = LinkedHashMap<String, String>()

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("key", "value"))
        for ((key, value) in rows) cursor.addRow(arrayOf(key, value))
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[values!!.getAsString("key")] = values.getAsString("value")
        return uri
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
