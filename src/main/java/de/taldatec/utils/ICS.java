/*
 * Builds the text of an iCalendar REQUEST that holds a single event, using values fixed at
 * construction, along with an embedded Europe/Berlin time zone definition. The constructor binds
 * the local formatter to Europe/Berlin and the stamp formatter to UTC. toString then writes the
 * start and end as Berlin local times tagged with that TZID, the creation stamp in UTC, and the
 * free-text fields in escaped form.
 */
package de.taldatec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ICS {
	/**
	 * Each instance owns its formatters, and the constructor sets their zones, so the formatted
	 * times do not depend on the JVM default zone.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

	final SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	private final String uid;

	private final Date start;

	private final Date end;

	private final String summary;
	
	private final String location;

	private final String description;

	public ICS(String uid, Date start, Date end, String summary, String location, String description) {
		super();
		this.uid = uid;
		this.start = start;
		this.end = end;
		this.summary = summary;
		this.location=location;
		this.description = description;
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Escapes a TEXT value as RFC 5545 asks: backslash, semicolon, comma and line breaks.
	 */
	private static String escape(String text) {
		// Backslash is replaced first so the backslashes added afterwards are not doubled; for
		// example, "Room 1; floor 2, west" becomes "Room 1\; floor 2\, west", and each CRLF, CR or
		// LF becomes a literal backslash followed by n.
		return String.valueOf(text).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replaceAll("\r\n|\r|\n", "\\\\n");
	}

	@Override
	public String toString() {
		Date now = new Date();
		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCALENDAR\n");
		sb.append("X-LOTUS-CHARSET:UTF-8\n");
		sb.append("VERSION:2.0\n");
		sb.append("PRODID:-//ExampleVendor//CRS//EN\n");
		// This block gives the Berlin rules that the TZID on DTSTART and DTEND refers to: UTC+1 in
		// winter, and UTC+2 from the last Sunday of March to the last Sunday of October.
		sb.append("BEGIN:VTIMEZONE\n");
		sb.append("TZID:Europe/Berlin\n");
		sb.append("X-LIC-LOCATION:Europe/Berlin\n");

		sb.append("BEGIN:DAYLIGHT\n");
		sb.append("TZOFFSETFROM:+0100\n");
		sb.append("TZOFFSETTO:+0200\n");
		sb.append("TZNAME:CEST\n");
		sb.append("DTSTART:19700329T020000\n");
		sb.append("RRULE:FREQ=YEARLY;INTERVAL=1;BYDAY=-1SU;BYMONTH=3\n");
		sb.append("END:DAYLIGHT\n");

		sb.append("BEGIN:STANDARD\n");
		sb.append("TZOFFSETFROM:+0200\n");
		sb.append("TZOFFSETTO:+0100\n");
		sb.append("TZNAME:CET\n");
		sb.append("DTSTART:19701025T030000\n");
		sb.append("RRULE:FREQ=YEARLY;INTERVAL=1;BYDAY=-1SU;BYMONTH=10\n");
		sb.append("END:STANDARD\n");

		sb.append("END:VTIMEZONE\n");
		sb.append("METHOD:REQUEST\n");
		sb.append("BEGIN:VEVENT\n");
		sb.append("UID:" + uid + "\n");
		// DTSTAMP is the moment toString runs, so two calls on the same instance can yield
		// different stamps.
		sb.append("DTSTAMP:" + sdfUtc.format(now) + "\n");
		sb.append("CLASS:PUBLIC\n");
		sb.append("DTSTART;TZID=Europe/Berlin:" + sdf.format(start) + "\n");
		sb.append("DTEND;TZID=Europe/Berlin:" + sdf.format(end) + "\n");
		sb.append("LOCATION:" + escape(location) + "\n");
		sb.append("SUMMARY:" + escape(summary) + "\n");
		sb.append("DESCRIPTION:" + escape(description) + "\n");

		sb.append("END:VEVENT\n");
		sb.append("END:VCALENDAR\n");

		return sb.toString();
	};
}
