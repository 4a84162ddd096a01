/*
 * Checks that ICS renders one event as text lines with escaped fields and zone-aware times. The
 * test switches the JVM default zone to America/New_York, so the times must be formatted in the
 * event's Europe/Berlin zone rather than the default zone. The finally block restores the original
 * default zone.
 */
package de.taldatec.utils;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class ICSTest {

	@Test
	public void eventHoldsItsFieldsInItsLines() throws Exception {
		TimeZone serverZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
			String text = new ICS("uid-7", f.parse("2026-03-02 09:30"), f.parse("2026-03-02 11:00"), "Review, Teil 2", "Raum 4; Haus B", "Agenda:\nC:\\Daten").toString();
			List<String> lines = Arrays.asList(text.split("\n"));
			// The expected lines show the escaping: a comma, a semicolon or a backslash gets a
			// preceding backslash, and a newline becomes a literal backslash n.
			for (String line : new String[] { "UID:uid-7", "DTSTART;TZID=Europe/Berlin:20260302T093000", "DTEND;TZID=Europe/Berlin:20260302T110000",
					"SUMMARY:Review\\, Teil 2", "LOCATION:Raum 4\\; Haus B", "DESCRIPTION:Agenda:\\nC:\\\\Daten" }) {
				assertTrue(line, lines.contains(line));
			}
			assertTrue(lines.indexOf("BEGIN:VEVENT") < lines.indexOf("UID:uid-7"));
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			String stamp = lines.stream().filter(l -> l.startsWith("DTSTAMP:")).findFirst().get().substring(8);
			// DTSTAMP must be in UTC, end in Z, and lie within one minute of the current time.
			assertTrue(stamp, stamp.endsWith("Z") && Math.abs(utc.parse(stamp).getTime() - System.currentTimeMillis()) < 60000);
		}
		finally {
			TimeZone.setDefault(serverZone);
		}
	}
}
