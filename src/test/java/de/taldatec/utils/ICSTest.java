package de.taldatec.utils;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ICSTest {

	@Test
	public void eventHoldsItsFieldsInItsLines() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String text = new ICS("uid-7", f.parse("2026-03-02 09:30"), f.parse("2026-03-02 11:00"), "Review", "Raum 4", "Agenda").toString();
		List<String> lines = Arrays.asList(text.split("\n"));
		for (String line : new String[] { "UID:uid-7", "DTSTART;TZID=Europe/Berlin:20260302T093000", "DTEND;TZID=Europe/Berlin:20260302T110000",
				"SUMMARY:Review", "LOCATION:Raum 4", "DESCRIPTION:Agenda" }) {
			assertTrue(line, lines.contains(line));
		}
		assertTrue(lines.indexOf("BEGIN:VEVENT") < lines.indexOf("UID:uid-7"));
	}
}
