/*
 * Checks the single-row settings table behind InstantDatabaseHelper: the values the row is seeded
 * with, that the update methods persist and survive a repeated onCreate, and what resetAccount
 * clears and what it keeps.
 */
package com.garvonix.sobarentainstantmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstantDatabaseHelperTest {
    @Test
    public void theSingleRowIsSeededUpdatedAndReadBack() {
        // Taken in seconds to match the seeded last alerted ack, which must lie within 2 s of this
        // moment.
        long before = System.currentTimeMillis() / 1000;
        InstantDatabaseHelper row = AppHost.row();
        assertEquals(0, row.getCunId());
        assertEquals("", row.getCun());
        assertEquals("", row.getEncPassword());
        assertEquals(1, row.getAutoStart());
        assertEquals(0, row.getSilentMode());
        assertEquals("1.4", row.getVersion());
        assertEquals(1, row.getLastOfferStopAlert());
        assertNotNull(row.getInstallationTime());
        assertNotNull(row.getLastRequestTime());
        assertTrue(Math.abs(row.getLastAlertedAck() - before) <= 2);

        InstantDatabaseHelper writer = new InstantDatabaseHelper(AppHost.app());
        writer.updateCunAccount(5, "guest5", "pw5");
        writer.updateAutoStart(0);
        writer.updateSilentMode(2);
        writer.updateVersion("1.5");
        // Running onCreate again on the existing table must neither reset the values nor add a
        // second row, which the count below confirms.
        writer.onCreate(writer.getWritableDatabase());

        InstantDatabaseHelper read = new InstantDatabaseHelper(AppHost.app());
        // loadCoreFields alone is enough to read back the account, auto-start, silent mode and
        // version.
        read.loadCoreFields();
        assertEquals(5, read.getCunId());
        assertEquals("guest5", read.getCun());
        assertEquals("pw5", read.getEncPassword());
        assertEquals(0, read.getAutoStart());
        assertEquals(2, read.getSilentMode());
        assertEquals("1.5", read.getVersion());
        try (Cursor count = read.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM GarvonixInstantTable", null)) {
            count.moveToFirst();
            assertEquals(1, count.getInt(0));
        }

        // resetAccount clears the account and sets auto-start to 0 but keeps the silent mode at 2.
        writer.resetAccount();
        row = AppHost.row();
        assertEquals(0, row.getCunId());
        assertEquals("", row.getCun());
        assertEquals(0, row.getAutoStart());
        assertEquals(2, row.getSilentMode());
    }
}
