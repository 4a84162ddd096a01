/*
 * Holds an index of one table with its ordered columns, each ascending or descending, and renders
 * it as CREATE or DROP INDEX or as its catalog XML element.
 */
package de.mibetix.catalog;

import de.taldatec.utils.XMLPrintWriter2;

import java.io.Serializable;
import java.util.Vector;

public class Index implements Serializable {

	private static final long serialVersionUID = 1L;

	private Table table;

	private String name;

	private boolean unique;

	private final Vector<IndexColumn> indexColumns = new Vector<IndexColumn>();

	public Index(Table table, String name, boolean unique) {
		this.table = table;
		this.name = name;
		this.unique = unique;
	}

	public void addIndexColumn(IndexColumn indexColumn) {
		this.indexColumns.add(indexColumn);
	}

	public String getDDLCreate(int dialect) {
		StringBuffer buf = new StringBuffer("CREATE " + (this.unique ? "UNIQUE " : "") + "INDEX " + this.name + " ON " + this.table.getName() + " (");
		String sep = "";
		for (IndexColumn ic : this.indexColumns) {
			// Columns keep the order they were added in; with columns a and b desc, the result is
			// CREATE INDEX ix ON t (a,b DESC).
			buf.append(sep + ic.getName() + (ic.isDesc() ? " DESC" : ""));
			sep = ",";
		}
		buf.append(")");
		return buf.toString();
	}

	public String getDDLDrop(int dialect) {
		// Derby and PostgreSQL name only the index in DROP INDEX; other dialects also name the
		// table.
		if (dialect == Catalog.DERBY || dialect == Catalog.PGSQL) {
			return "DROP INDEX " + this.name;
		}
		return "DROP INDEX " + this.name + " ON " + this.table.getName();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("<index name=\"" + XMLPrintWriter2.escape(this.name) + "\" unique=\"" + this.unique + "\">");
		for (IndexColumn ic : this.indexColumns) {
			buf.append("<indexColumn name=\"" + XMLPrintWriter2.escape(ic.getName()) + "\" desc=\"" + ic.isDesc() + "\"/>");
		}
		buf.append("</index>");
		return buf.toString();
	}
}
