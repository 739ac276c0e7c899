// Plain stand-in for Android's contacts provider (Robolectric has none): raw contacts and data rows in memory.
package contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type, account_name, display_name)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2)")
        db.execSQL("CREATE TRIGGER cascade AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END")
        db.execSQL(
            "CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, display_name " +
                "FROM data JOIN raw_contacts r ON r._id = raw_contact_id"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (where, whereArgs) = when (val item = uri.lastPathSegment) {
            "data" -> selection to args
            "phones" -> "mimetype = ?" to arrayOf(Phone.CONTENT_ITEM_TYPE)
            else -> "_id = ?" to arrayOf(item)
        }
        return db.query("data_view", projection, where, whereArgs, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(uri.pathSegments[0], "_id", values)
        if (values?.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE) {
            db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?", arrayOf(values["data1"], values["raw_contact_id"]))
        }
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Deletes rows outright whatever the URI's query parameters; the real contacts provider only
     * marks raw contacts deleted unless the caller is a sync adapter.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(uri.pathSegments[0], selection, args)

    /**
     * Changes nothing and returns 0, unlike the real provider.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
