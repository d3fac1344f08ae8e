/*
 * Checks logLong and the page's key-value storage. The first test inserts an old-dated row, logs a
 * 9003-character message, and checks that the Logcat pieces stay within 4000 characters and rejoin
 * exactly. It then starts a screen and expects only today's row to remain. The second test stores
 * a key, reads it back, and expects an empty answer for a missing key.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.util.AppUtil;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowLog;

// Log housekeeping and the page's storage.
public class LogStorageTest extends ScreenTest {
    public LogStorageTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void longLogsAreKeptWholeForTodayOnly() {
        // 9000 'a' characters plus "end" make 9003, so logLong writes four pieces.
        String msg = new String(new char[9000]).replace('\0', 'a') + "end";
        SQLiteDatabase db = LitePal.getDatabase(LogEvent.class);
        db.execSQL("insert into logevent(date,tag,message) values(?,?,?)", new Object[]{"2000-01-01", "old", "x"});
        AppUtil.logLong("long", msg);
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("long")) {
            assertTrue(item.msg.length() <= 4000);
            logged.append(item.msg);
        }
        assertEquals(msg, logged.toString());

        // Starting the screen runs its deletion of rows from other days.
        start();
        try (Cursor c = db.rawQuery("select tag, message from logevent where tag in ('old','long')", null)) {
            assertTrue(c.moveToNext());
            assertEquals("long", c.getString(0));
            assertEquals(msg, c.getString(1));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void storageGivesBackWhatWasPut() throws Exception {
        start();
        bridge("putInStorage", "token", "abc");
        assertEquals("abc", bridge("getFromStorage", "token"));
        assertEquals("", bridge("getFromStorage", "missing"));
    }
}
