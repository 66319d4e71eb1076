/*
 * Checks the message table's server-id column: a repeated mid is rejected while any number of rows
 * may leave it NULL, and status takes a default of -1 when not given.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatDbHelperTest {

    /**
     * Builds a minimal message row; a null mid is stored as SQL NULL, and status is left out.
     */
    private static ContentValues message(Long mid) {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("fid", 7L);
        values.put("direction", 1);
        values.put("type", 1);
        values.put("time", 1L);
        return values;
    }

    @Test
    public void messageServerIdIsUniqueButMayBeMissing() {
        SQLiteDatabase db = new ChatDbHelper(RuntimeEnvironment.getApplication(), "dy_1").getWritableDatabase();
        db.insertOrThrow("zy_message", null, message(5L));
        // The second row with mid 5 breaks the column's uniqueness, so insertOrThrow throws.
        assertThrows(SQLiteConstraintException.class, () -> db.insertOrThrow("zy_message", null, message(5L)));
        db.insertOrThrow("zy_message", null, message(null));
        // A unique column still takes NULL twice, since SQLite treats NULLs as distinct.
        db.insertOrThrow("zy_message", null, message(null));
        // Three rows: mid 5 and the two NULLs; the rejected duplicate added nothing.
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db, "zy_message"));
        assertEquals(-1, android.database.DatabaseUtils.longForQuery(db, "select status from zy_message where mid = 5", null));
    }
}
