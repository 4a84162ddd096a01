/*
 * Writes one table into a backup jar as its own entry named <table>.xml. The constructor opens the
 * entry. writeTableMetadata, then writeRow once per row, then writeTableEnd must follow in that
 * order. closeEntry then flushes and ends the entry before the next table opens one. Columns are
 * numbered from 1 in model order, and this number p links each row value to its column description
 * in the metadata.
 */
package de.mibetix.db;

import de.mibetix.catalog.IBackupWriter;
import de.mibetix.catalog.PrimaryKeyColumn;
import de.mibetix.catalog.SqlType;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;
import de.taldatec.utils.XMLPrintWriter2;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Backup einer Tabelle als Eintrag &lt;tableName&gt;.xml im Backup-Jar.
 */
public class BackupTable implements IBackupWriter {

	private XMLPrintWriter2 xw;

	private JarOutputStream target;

	/**
	 * Timestamps are written in this fixed pattern, with milliseconds.
	 */
	private SimpleDateFormat sdfTs = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

	public BackupTable(String tableName, XMLPrintWriter2 xw, JarOutputStream target, PrintWriter log) throws IOException {
		this.xw = xw;
		this.target = target;
		target.putNextEntry(new JarEntry(tableName + ".xml"));
	}

	/**
	 * Schreibt &lt;t&gt; und die Metadaten &lt;m&gt;: je Spalte ein &lt;d&gt;, dann Indizes und Fremdschluessel.
	 */
	public void writeTableMetadata(Table table) {
		this.xw.println("<t name=\"" + XMLPrintWriter2.escape(table.getName()) + "\">");
		this.xw.println("<m>");
		int p = 1;
		for (TableColumn tc : table.getTableColumns().values()) {
			SqlType st = tc.getSqlType();
			this.xw.println("<d p=\"" + p++ + "\" n=\"" + XMLPrintWriter2.escape(tc.getName()) + "\" type=\"" + st.getType() + "\" length=\"" + st.getLength() + "\" precision=\""
					+ st.getPrecision() + "\" nullable=\"" + tc.isNullable() + "\" primaryKey=\"" + (tc instanceof PrimaryKeyColumn) + "\" identity=\""
					+ tc.isIdentity() + "\"/>");
		}
		this.xw.println(table.appendKeys(new StringBuffer()).toString());
		this.xw.println("</m>");
	}

	/**
	 * Schreibt die aktuelle Zeile als &lt;r&gt; mit einem &lt;c&gt; je Wert ungleich null.
	 */
	public void writeRow(Table table, ResultSet rs) throws SQLException {
		StringBuffer buf = new StringBuffer("<r>");
		int p = 1;
		for (TableColumn tc : table.getTableColumns().values()) {
			String v;
			int type = tc.getSqlType().getType();
			// Timestamps and booleans are read as typed values, and wasNull catches the false that
			// getBoolean returns for NULL; every other type is read through getString.
			if (type == Types.TIMESTAMP) {
				Timestamp ts = rs.getTimestamp(p);
				v = ts == null ? null : this.sdfTs.format(ts);
			} else if (type == Types.BOOLEAN) {
				boolean b = rs.getBoolean(p);
				v = rs.wasNull() ? null : "" + b;
			} else {
				v = rs.getString(p);
			}
			// A null value writes no c element, but p still advances, so later columns keep their
			// positions: a null in column 2 gives c p=1 and c p=3.
			if (v != null) {
				buf.append("<c p=\"" + p + "\" v=\"" + XMLPrintWriter2.escape(v) + "\"/>");
			}
			p++;
		}
		buf.append("</r>");
		this.xw.println(buf.toString());
	}

	public void writeTableEnd() {
		this.xw.println("</t>");
	}

	public void closeEntry() throws IOException {
		this.xw.flush();
		this.target.closeEntry();
	}
}
