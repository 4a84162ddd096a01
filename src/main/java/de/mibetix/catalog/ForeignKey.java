/*
 * Holds one foreign key of a table: its name, the referenced table and an ordered list of column
 * pairs. solveReferences checks the key against a Catalog, and the other methods render it as SQL
 * DDL or as XML. The order in which pairs are added through addForeignKeyColumn pairs each local
 * column with its referenced column in both outputs. solveReferences looks the referenced table up
 * by name, so it only succeeds once that table is in the catalog.
 */
package de.mibetix.catalog;

import de.taldatec.utils.XMLPrintWriter2;

import java.io.Serializable;
import java.util.Vector;

public class ForeignKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private Table table;

	private String name;

	private String referencedTable;

	private final Vector<ForeignKeyColumn> foreignKeyColumns = new Vector<ForeignKeyColumn>();

	public ForeignKey(Table table, String name, String referencedTable) {
		this.table = table;
		this.name = name;
		this.referencedTable = referencedTable;
	}

	public String getName() {
		return this.name;
	}

	public void addForeignKeyColumn(ForeignKeyColumn foreignKeyColumn) {
		this.foreignKeyColumns.add(foreignKeyColumn);
	}

	/**
	 * Prueft, ob die referenzierte Tabelle und alle Spalten im Catalog vorhanden sind.
	 */
	public void solveReferences(Catalog catalog) throws Exception {
		// The first unknown table or column stops the check with an exception; a key with no
		// columns passes as soon as the referenced table exists.
		Table ref = catalog.getTable(this.referencedTable);
		if (ref == null) {
			throw new Exception("foreign key " + this.name + " of table " + this.table.getName() + ": unknown table " + this.referencedTable);
		}
		for (ForeignKeyColumn fkc : this.foreignKeyColumns) {
			if (this.table.getTableColumn(fkc.getColumn()) == null || ref.getTableColumn(fkc.getReferencedColumn()) == null) {
				throw new Exception("foreign key " + this.name + " of table " + this.table.getName() + ": unknown column " + fkc.getColumn() + " -> "
						+ this.referencedTable + "." + fkc.getReferencedColumn());
			}
		}
	}

	public String getDDLCreate(int dialect) {
		StringBuffer cols = new StringBuffer();
		StringBuffer refCols = new StringBuffer();
		String sep = "";
		// Both lists are built in one pass, so position i in each forms a pair, e.g. (a,b)
		// REFERENCES t (x,y) links a to x and b to y.
		for (ForeignKeyColumn fkc : this.foreignKeyColumns) {
			cols.append(sep + fkc.getColumn());
			refCols.append(sep + fkc.getReferencedColumn());
			sep = ",";
		}
		return "ALTER TABLE " + this.table.getName() + " ADD CONSTRAINT " + this.name + " FOREIGN KEY (" + cols + ") REFERENCES " + this.referencedTable
				+ " (" + refCols + ")";
	}

	public String getDDLDrop(int dialect) {
		// MySQL and MariaDB use DROP FOREIGN KEY; every other dialect gets DROP CONSTRAINT.
		if (dialect == Catalog.MYSQL || dialect == Catalog.MARIADB) {
			return "ALTER TABLE " + this.table.getName() + " DROP FOREIGN KEY " + this.name;
		}
		return "ALTER TABLE " + this.table.getName() + " DROP CONSTRAINT " + this.name;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("<foreignKey name=\"" + XMLPrintWriter2.escape(this.name) + "\" referencedTable=\"" + XMLPrintWriter2.escape(this.referencedTable) + "\">");
		for (ForeignKeyColumn fkc : this.foreignKeyColumns) {
			buf.append("<foreignKeyColumn column=\"" + XMLPrintWriter2.escape(fkc.getColumn()) + "\" referencedColumn=\"" + XMLPrintWriter2.escape(fkc.getReferencedColumn()) + "\"/>");
		}
		buf.append("</foreignKey>");
		return buf.toString();
	}
}
