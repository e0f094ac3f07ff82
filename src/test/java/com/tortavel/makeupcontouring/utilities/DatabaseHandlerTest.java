/*
 * Runs under Robolectric and checks the DatabaseHandler behaviour that calling code depends on. It
 * checks that query executes statements that return no rows. It checks that queryValue gives the
 * first value of a result as text, or null when nothing matches, and that the id insert returns
 * addresses the new row. It also checks that a bulk update made on another thread is committed,
 * and that the rows can be read afterwards both through the handler that was closed and through a
 * second handler on the same application.
 */
package com.tortavel.makeupcontouring.utilities;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of DatabaseHandler that its callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * JUnit builds a new instance of this class for each test method, so every test gets its own
     * handler on the Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler dbHelper = new DatabaseHandler(app);

    /**
     * Inserts one likes row for user "5" on the given handler and returns insert's result; the
     * bulk-update test passes its own handler so that the rows go through that one.
     */
    private long like(DatabaseHandler db, String postId) {
        ContentValues map = new ContentValues();
        map.put("post_id", postId);
        map.put("user_id", "5");
        return db.insert("likes", map);
    }

    @Test
    public void queryRunsDeleteStatements() {
        like(dbHelper, "7");
        like(dbHelper, "8");
        // After posts 7 and 8 are liked, deleting post 7's rows leaves a count of "0" for it and
        // "1" overall. This shows that query ran the delete, not just a read; counts come back as
        // strings.
        dbHelper.query("delete from likes where post_id=" + DatabaseUtils.sqlEscapeString("7"));
        assertEquals("0", dbHelper.queryValue("select count(_id) from likes where post_id='7'"));
        assertEquals("1", dbHelper.queryValue("select count(_id) from likes"));
    }

    @Test
    public void queryValueIsNullWithoutRow() {
        // Nothing was inserted into chat, so no row matches and queryValue must give null rather
        // than an empty string.
        assertNull(dbHelper.queryValue("select message from chat where conversation_id='3' order by _id desc"));
    }

    @Test
    public void insertedIdMarksNotificationRead() {
        ContentValues map = new ContentValues();
        map.put("post_id", "9");
        map.put("read", 0);
        // The id that insert returns is fed back into the update's where clause; if it were not
        // the row's _id, the unread count would stay "1".
        long id = dbHelper.insert("notification", map);
        assertEquals("1", dbHelper.queryValue("select count(_id) from notification where read='0'"));
        dbHelper.query("update notification set read=1 where _id=" + DatabaseUtils.sqlEscapeString(id + ""));
        assertEquals("0", dbHelper.queryValue("select count(_id) from notification where read='0'"));
    }

    @Test
    public void bulkUpdateOnWorkerIsCommittedAndUsableAfterClose() throws Exception {
        final DatabaseHandler writer = new DatabaseHandler(app);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The two inserts sit between startBulkUpdate and completeBulkUpdate on the worker
                // thread, and the handler is closed on that same thread.
                writer.startBulkUpdate();
                like(writer, "1");
                like(writer, "2");
                writer.completeBulkUpdate();
                writer.close();
            }
        });
        worker.start();
        // Waits at most 10 seconds. The asserts then run on the test thread, through the closed
        // writer (which must still answer) and through dbHelper, and both must see the 2 committed
        // rows.
        worker.join(10000);
        assertEquals("2", writer.queryValue("select count(_id) from likes"));
        assertEquals("2", dbHelper.queryValue("select count(_id) from likes"));
    }
}
