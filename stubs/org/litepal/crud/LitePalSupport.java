// Stand-in for the LitePal ORM (org.litepal.android:core, not served by any registry here): only the members this app calls.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;

/** Base class of the models: {@link #save()} inserts the object as a new row of its class's table. */
public class LitePalSupport {

    /** Inserts the object's stored fields as a row; true when the row was written. */
    public boolean save() {
        Class<?> modelClass = getClass();
        SQLiteDatabase db = LitePal.getDatabase(modelClass);
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(modelClass)) {
                put(values, LitePal.columnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        // This always inserts a new row and never writes the new id back to the object. The
        // library's save updates an object that was already saved and sets its id.
        return db.insert(LitePal.quotedTableName(modelClass), "id", values) != -1;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, ((Number) value).longValue());
        }
    }
}
