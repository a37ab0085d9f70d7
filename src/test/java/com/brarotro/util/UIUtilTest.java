package com.brarotro.util;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The parsing of the server's replies and of the schedules the course task screens write. */
public class UIUtilTest {

	@Test
	public void parsesRepliesAndAddresses() {
		// a whole key only, after other words, trimmed; absent keys give ""
		assertEquals("5", UIUtil.getSubString("000 tid=5&state=1", "tid", "&"));
		assertEquals("1", UIUtil.getSubString("000 tid=5&state=1", "state", "&"));
		assertEquals("b", UIUtil.getSubString("sname=a&name= b ", "name", "&"));
		assertEquals("", UIUtil.getSubString("sname=a&state=1", "name", "&"));
		assertEquals("", UIUtil.getSubString(null, "name", "&"));
		// tab-separated, any case: TYPE is not CREATETYPE, a value keeps its spaces and '='
		String task = "000 7\tNAME=a=b\tCREATETYPE=1\tTYPE=3\tSTARTTIME=2024-01-02 08:00:00\n";
		assertEquals("3", UIUtil.getSubValue(task, "type"));
		assertEquals("a=b", UIUtil.getSubValue(task, "name"));
		assertEquals("2024-01-02 08:00:00", UIUtil.getSubValue(task, "STARTTIME"));
		assertEquals("", UIUtil.getSubValue(task, "owner"));

		// The bracket pair nearest the end is taken, and its text is trimmed.
		assertEquals("10.0.0.2", UIUtil.getSubString2("Main (old) (10.0.0.2 )", "(", ")"));
		assertEquals("", UIUtil.getSubString2("Main (10.0.0.2", "(", ")"));
		assertEquals("", UIUtil.getSubString2("Main", "(", ")"));

		// Empty items are dropped and the rest are trimmed.
		assertEquals(Arrays.asList("1", "2", "3"), UIUtil.getStringArray(",1,, 2 ,3,", ","));
		assertTrue(UIUtil.getStringArray("", ",").isEmpty());

		assertTrue(UIUtil.isIpAddress("192.168.0.255"));
		// Exactly four parts, each a plain number from 0 to 255.
		for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.", "1..3.4", "a.b.c.d", "1.2.3.-4", "1234.1.1.1", "", null})
			assertFalse(bad, UIUtil.isIpAddress(bad));
	}

	@Test
	public void describesScheduleAsTheTypeScreenEncodesIt() {
		assertEquals("Every 3 days; from 2024-01-02 08:00:00 to 2024-02-01 08:00:00",
				UIUtil.getTimeAttr("2024-01-02 08:00:00", "2024-02-01 08:00:00", 1, 0, 3, 0));
		// every 2 weeks on Monday and Friday: (2<<16)+0x11
		assertEquals("Every 2 weeks on Mon, Fri", UIUtil.getTimeAttr("", "", 2, 0, 0x20011, 0));
		// January and March, day 15
		assertEquals("Monthly in Jan, Mar on day 15", UIUtil.getTimeAttr(null, null, 3, 0, (0x5 << 16) + 15, 0));
		// all months, mask 0x10: the last (4) Wednesday (2) in byte 1; duration 1:01:05 with mask 0x4
		assertEquals("Every month on the last Wednesday; duration 01:01:05",
				UIUtil.getTimeAttr("", "", 3, 0x14, (0xfff << 16) + (0x42 << 8), 3665));
		// A once task shows no end time, so the "x" is not used.
		assertEquals("Once at 2024-01-02 08:00:00", UIUtil.getTimeAttr("2024-01-02 08:00:00", "x", 4, 0, 0, 60));
	}
}
