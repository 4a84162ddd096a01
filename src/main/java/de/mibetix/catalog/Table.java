/*
 * Models one catalog table: columns, indices and foreign keys, each keyed by name in insertion
 * order. Adding an entry whose name already exists replaces it in place. From this model it builds
 * CREATE and DROP DDL, a hash of the column definitions, the column differences against a
 * template, its XML form, and a backup of metadata and rows through a BackupTable. Column order
 * decides the DDL, the hash, the XML and the column positions used by the backup's SELECT.
 */
package de.mibetix.catalog;

import de.mibetix.db.BackupTable;
import de.taldatec.utils.XMLPrintWriter2;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private final LinkedHashMap<String, TableColumn> tableColumns = new LinkedHashMap<String, TableColumn>();

	private final LinkedHashMap<String, Index> indices = new LinkedHashMap<String, Index>();

	private final LinkedHashMap<String, ForeignKey> foreignKeys = new LinkedHashMap<String, ForeignKey>();

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void addTableColumn(TableColumn tableColumn) {
		this.tableColumns.put(tableColumn.getName(), tableColumn);
	}

	public LinkedHashMap<String, TableColumn> getTableColumns() {
		return this.tableColumns;
	}

	public TableColumn getTableColumn(String name) {
		return this.tableColumns.get(name);
	}

	public LinkedHashMap<String, Index> getIndices() {
		return this.indices;
	}

	public LinkedHashMap<String, ForeignKey> getForeignKeys() {
		return this.foreignKeys;
	}

	public void addForeignKey(ForeignKey foreignKey) {
		this.foreignKeys.put(foreignKey.getName(), foreignKey);
	}

	public void solveReferences(Catalog catalog) throws Exception {
		for (ForeignKey fk : this.foreignKeys.values()) {
			fk.solveReferences(catalog);
		}
	}

	public String getDDLCreate(int dialect) {
		StringBuffer buf = new StringBuffer("CREATE TABLE " + this.name + " (");
		StringBuffer pk = new StringBuffer();
		String sep = "";
		// Primary key columns are gathered in column order into one clause, e.g. id and no give ",
		// PRIMARY KEY (id,no)"; a table without them gets no clause.
		for (TableColumn tc : this.tableColumns.values()) {
			buf.append(sep + tc.getDDL(dialect));
			if (tc instanceof PrimaryKeyColumn) {
				pk.append((pk.length() == 0 ? "" : ",") + tc.getName());
			}
			sep = ", ";
		}
		if (pk.length() > 0) {
			buf.append(", PRIMARY KEY (" + pk + ")");
		}
		buf.append(")");
		return buf.toString();
	}

	public String getDDLDrop(int dialect) {
		return "DROP TABLE " + this.name;
	}

	/**
	 * Hash ueber Name und Spaltendefinitionen: gleich definierte Tabellen haben denselben Hash.
	 */
	public String getHash() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// Only the table name, the column names and their compare strings go into the hash, in
		// column order, so indices and foreign keys do not change it, while reordering the columns
		// does.
		StringBuffer b = new StringBuffer(this.name);
		for (TableColumn tc : this.tableColumns.values()) {
			b.append(";" + tc.getName() + ":" + tc.getSqlType().toCompareString());
		}
		return CatalogUtils.getHash(b.toString());
	}

	/**
	 * Gibt die abweichenden Spalten auf System.err aus.
	 * 
	 * @return true, wenn die Spalten gleich sind
	 */
	public boolean compare(Table o, boolean stopCompareOnDiff) {
		Vector<String> ddls = new Vector<String>();
		boolean changes = compareColumns(o, ddls);
		for (String ddl : ddls) {
			System.err.println(this.name + ": " + ddl);
			// With stopCompareOnDiff only the first difference is printed; the return value still
			// reflects all of them.
			if (stopCompareOnDiff) {
				break;
			}
		}
		return !changes;
	}

	/**
	 * Ermittelt die Anweisungen, mit denen diese Tabelle zur Vorlage wird.
	 */
	public boolean compareColumns(Table template, Vector<String> ddls) {
		boolean changes = false;
		for (TableColumn tc : template.tableColumns.values()) {
			TableColumn column = this.tableColumns.get(tc.getName());
			// Types in the generated statements are written in Derby syntax whatever the target
			// database is.
			String type = tc.getSqlType().toSqlString(Catalog.DERBY);
			if (column == null) {
				ddls.add("alter table " + this.name + " add column " + tc.getName() + " " + type);
				changes = true;
			} else if (!column.getSqlType().toCompareString().equals(tc.getSqlType().toCompareString())) {
				ddls.add("alter table " + this.name + " alter column " + tc.getName() + " set data type " + type);
				changes = true;
			}
		}
		// A second pass drops the columns the template lacks, so in ddls all adds and type changes
		// come before the drops.
		for (TableColumn column : this.tableColumns.values()) {
			if (template.tableColumns.get(column.getName()) == null) {
				ddls.add("alter table " + this.name + " drop column " + column.getName());
				changes = true;
			}
		}
		return changes;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("<table name=\"" + XMLPrintWriter2.escape(this.name) + "\">");
		for (TableColumn tc : this.tableColumns.values()) {
			buf.append(tc);
		}
		appendKeys(buf);
		buf.append("</table>");
		return buf.toString();
	}

	/**
	 * Indizes und Fremdschluessel als XML, wie XmlCatalog sie liest.
	 */
	public StringBuffer appendKeys(StringBuffer buf) {
		for (Index ix : this.indices.values()) {
			buf.append(ix);
		}
		for (ForeignKey fk : this.foreignKeys.values()) {
			buf.append(fk);
		}
		return buf;
	}

	public void writeTableMetadata(Connection c, BackupTable bu, PrintWriter w) {
		bu.writeTableMetadata(this);
		// Writes only the metadata and then closes the table element, which writeTableMetadata
		// leaves to the caller.
		bu.writeTableEnd();
	}

	public void backupTableWithMeta(Connection c, BackupTable bu, PrintWriter w) throws SQLException {
		bu.writeTableMetadata(this);
		StringBuffer cols = new StringBuffer();
		for (TableColumn tc : this.tableColumns.values()) {
			// Selecting the columns by name in model order keeps the result positions aligned with
			// the p counter in writeRow, so result column 1 is the first model column.
			cols.append((cols.length() == 0 ? "" : ",") + tc.getName());
		}
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + cols + " FROM " + this.name)) {
			while (rs.next()) {
				bu.writeRow(this, rs);
			}
		}
		bu.writeTableEnd();
	}
}
