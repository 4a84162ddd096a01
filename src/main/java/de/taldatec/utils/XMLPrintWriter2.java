package de.taldatec.utils;

import java.io.PrintWriter;

/**
 * PrintWriter fuer das XML der Backups.
 */
public class XMLPrintWriter2 extends PrintWriter {

	public XMLPrintWriter2(PrintWriter w) {
		super(w);
	}

	/**
	 * Maskiert einen Attributwert, so dass ein SAX-Parser ihn unveraendert zurueckliest.
	 */
	public static String escape(String value) {
		StringBuffer buf = new StringBuffer(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\n':
			case '\r':
			case '\t':
				buf.append("&#" + (int) ch + ";");
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}
}
