/*
 * Tests of TimeLog's named groups. start resets a group to one start entry, and toc adds an
 * elapsed-time entry, creating the group if it is missing. getSave reads the saved text, which
 * clearSave empties, and log marks the group so that getFormatStr lists it.
 */
package com.welvaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeLogTest {

	@Test
	public void recordsAGroupInMemoryAndInItsFile() throws Exception {
		TimeLog.start("life");
		Thread.sleep(30);
		TimeLog.toc("life", "loaded");
		assertEquals(2, TimeLog.size("life"));
		String[] saved = TimeLog.getSave("life").split("\n");
		assertEquals("start", saved[0]);
		assertTrue(saved[1].matches("\\d+ +loaded"));
		// A saved entry is milliseconds since start followed by the label, so after a 30 ms sleep
		// it reads at least 30.
		assertTrue(Integer.parseInt(saved[1].split(" ")[0]) >= 30);

		TimeLog.log("life");
		assertTrue(TimeLog.hasLog("life"));
		String format = TimeLog.getFormatStr("life");
		// The formatted text is the group name in brackets, then each entry, then a bracketed
		// total.
		assertTrue(format, format.matches("\\[life\\]\n0      start\n" + saved[1] + "\n\\[\\d+\\] \t total"));
		assertTrue(TimeLog.hasLog("life"));

		TimeLog.start("life");
		assertEquals(1, TimeLog.size("life"));
		assertFalse(TimeLog.hasLog("life"));
		assertEquals("start", TimeLog.getSave("life"));
		TimeLog.clearSave("life");
		assertEquals("", TimeLog.getSave("life"));
	}

	@Test
	public void anUnknownGroup() {
		assertEquals(0, TimeLog.size("none"));
		assertFalse(TimeLog.hasLog("none"));
		assertEquals("[none]\nno this group", TimeLog.getFormatStr("none"));
		TimeLog.toc("later", "first");
		assertEquals(2, TimeLog.size("later"));
		assertTrue(TimeLog.getSave("later").startsWith("start\n"));
	}
}
