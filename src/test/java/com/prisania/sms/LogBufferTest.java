package com.prisania.sms;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.LogEntry;
import unnamed.Logger2;

/** Logger2's 150-entry cap, its day dividers and phone-number masking. */
@RunWith(RobolectricTestRunner.class)
public class LogBufferTest {

    private static String entry(int i) {
        return ((LogEntry) Logger2.logEntries.get(i)).text;
    }

    @Test
    public void bufferCapDayDividersAndMasking() {
        Logger2.clearEntries();
        for (int i = 0; i <= 160; i++) {
            Logger2.info("T", "line " + i);
        }
        // divider + 161 lines: the 12 oldest are dropped, the divider first.
        assertEquals(150, Logger2.logEntries.size());
        assertTrue(entry(0), entry(0).endsWith("[T] line 11"));
        assertTrue(entry(149).endsWith("[T] line 160"));

        // A new day adds its divider before the line; at the cap the two oldest go.
        Logger2.lastDateStamp = "2000-01-01";
        Logger2.warn("T", "next day");
        assertEquals(150, Logger2.logEntries.size());
        assertTrue(entry(0).endsWith("[T] line 13"));
        // The divider carries the day Logger2 stamped (yyyy-MM-dd).
        String divider = "────────  " + Logger2.lastDateStamp + "  ────────";
        assertTrue(Logger2.lastDateStamp.matches("\\d{4}-\\d\\d-\\d\\d"));
        assertEquals(divider, entry(148));
        assertTrue(entry(149).endsWith("[W] [T] next day"));

        // Dividers are never marked synced; clearing starts the next line with a fresh divider.
        Logger2.markEntriesSynced(Long.MAX_VALUE);
        List<?> lines = Logger2.getLogLines();
        assertEquals(divider, lines.get(148));
        assertTrue(lines.get(149).toString().endsWith("next day  ✓"));
        Logger2.clearEntries();
        Logger2.info("T", "after clear");
        assertEquals(2, Logger2.logEntries.size());
        assertTrue(entry(0).startsWith("────────  "));

        // Optional '+' and 7 to 15 digits: all but the last four masked; shorter runs kept.
        assertEquals("to *********3456, ***4567 and 123456", Logger2.maskPhoneNumbers("to +250788123456, 1234567 and 123456"));
        assertEquals("***********23456", Logger2.maskPhoneNumbers("1234567890123456"));
    }
}
