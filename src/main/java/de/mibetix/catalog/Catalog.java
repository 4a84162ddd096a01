/*
 * Models a named database schema as tables and views keyed by name, and runs DDL for them over a
 * JDBC connection in a chosen dialect. Each DDL method walks the tables (or views) in insertion
 * order, asks the table, index, foreign key or view for its SQL, and runs it on a fresh Statement.
 * On error it logs, then either goes on or rethrows, as failOnError says. getHash digests all
 * tables, and the two compare methods diff this catalog against another one, by hash or by column.
 */
package de.mibetix.catalog;

import de.taldatec.utils.XMLPrintWriter2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Catalog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Dialect codes; the int passed to each DDL method is handed unchanged to getDDLDrop or
	 * getDDLCreate.
	 */
	public static final int MSSQL = 1;

	public static final int DERBY = 2;

	public static final int PGSQL = 3;

	public static final int MYSQL = 4;

	public static final int MARIADB = 5;

	private String name;

	/**
	 * LinkedHashMap keeps the order in which tables were added, and every loop below runs in that
	 * order. Adding a second table with an existing name replaces the first but keeps its original
	 * position.
	 */
	private final LinkedHashMap<String, Table> tables = new LinkedHashMap<String, Table>();

	/**
	 * Views are used only by addView, getView and dropViews; they take no part in toString,
	 * getHash, compare or exportCatalog.
	 */
	private final LinkedHashMap<String, View> views = new LinkedHashMap<String, View>();


	public Catalog(String name) {
		this.setName(name);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the field itself, so a caller that changes the map changes this catalog.
	 */
	public LinkedHashMap<String, Table> getTables() {
		return this.tables;
	}

	/**
	 * Returns its argument so calls can be chained; the key comes from table.getName() at the
	 * moment of adding.
	 */
	public Table addTable(Table table) {
		this.tables.put(table.getName(), table);
		return table;
	}
	
	public Table getTable(String name) {
		return this.tables.get(name);
	}

	public View addView(View view) {
		this.views.put(view.getName(), view);
		return view;
	}

	public View getView(String name) {
		return this.views.get(name);
	}

	/**
	 * Passes the whole catalog to each table in turn; an exception stops the loop, and any later
	 * tables stay unresolved.
	 */
	public void solveReferences() throws Exception {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			t.solveReferences(this);
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("<catalog name=\"" + this.name + "\">");
		for (String tn : this.tables.keySet()) {

			Table t = this.tables.get(tn);
			buf.append(t);
		}
		buf.append("</catalog>");
		return buf.toString();
	}

	/**
	 * Each table gets its own Statement, closed by try-with-resources. With failOnError set, the
	 * first failure is rethrown and no later table is dropped. No commit is issued here, so
	 * whether the drop persists depends on the connection's commit mode.
	 */
	public void dropTables(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			printWriter.println("Drop table: " + t.getName());
			try (Statement s = c.createStatement()) {
				String sql = t.getDDLDrop(dialect);
				try {
					s.executeUpdate(sql);
				}
				catch (SQLException sqlEx) {
					printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
					if (failOnError)
						throw sqlEx;
				}
			}
		}
	}

	/**
	 * Flushes after each table, so the XML output advances one table at a time.
	 */
	public void exportCatalog(Connection c, IBackupWriter backUpWriter, XMLPrintWriter2 xmlWriter, PrintWriter printWriter) throws SQLException, IOException {
		xmlWriter.println("<c>");
		for (String tn : this.getTables().keySet()) {
			Table t = this.getTables().get(tn);
			backUpWriter.writeTableMetadata(t);
			xmlWriter.println("</t>");
			xmlWriter.flush();
		}
		xmlWriter.println("</c>");
		xmlWriter.flush();
	}

	
	/**
	 * Unlike dropTables, this prints no progress line; only failures reach printWriter.
	 */
	public void dropViews(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.views.keySet()) {
			View t = this.views.get(tn);
			try (Statement s = c.createStatement()) {
				String sql = t.getDDLDrop(dialect);
				try {
					s.executeUpdate(sql);
				}
				catch (SQLException sqlEx) {
					printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
					if (failOnError)
						throw sqlEx;
				}
			}
		}
	}

	/**
	 * The SQL is fetched before the progress line is printed. Failures go to the stack trace on
	 * stderr, not to printWriter.
	 */
	public void createTables(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			try (Statement s = c.createStatement()) {
				String sql = t.getDDLCreate(dialect);
				printWriter.println("Create table: " + t.getName());
				try {
					s.executeUpdate(sql);
				}
				catch (SQLException sqlEx) {
					sqlEx.printStackTrace();
					if (failOnError) {
						throw sqlEx;
					}
				}
			}
		}

	}

	/**
	 * Runs a commit after each index. Indices created before a rethrown failure stay in place even
	 * when failOnError aborts the run.
	 */
	public void createIndices(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			printWriter.println("Create indices for table: " + t.getName());
			for (String in : t.getIndices().keySet()) {
				Index ix = t.getIndices().get(in);
				try (Statement s = c.createStatement()) {
					String sql = ix.getDDLCreate(dialect);
					try {
						s.executeUpdate(sql);
						c.commit();
					}
					catch (SQLException sqlEx) {
						System.err.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						if (failOnError) {
							throw sqlEx;
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike createIndices, this issues no commit after each drop.
	 */
	public void dropIndices(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			printWriter.println("Drop indices for table: " + t.getName());
			for (String in : t.getIndices().keySet()) {
				Index ix = t.getIndices().get(in);
				try (Statement s = c.createStatement()) {
					String sql = ix.getDDLDrop(dialect);
					try {
						s.executeUpdate(sql);
					}
					catch (SQLException sqlEx) {
						System.err.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						if (failOnError) {
							throw sqlEx;
						}
					}
				}
			}
		}
	}

	/**
	 * Commits after each foreign key, so keys created earlier survive a later failure that is
	 * rethrown.
	 */
	public void createForeignKeys(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			printWriter.println("Create foreign keys for table: " + t.getName());
			for (String in : t.getForeignKeys().keySet()) {
				ForeignKey fk = t.getForeignKeys().get(in);
				try (Statement s = c.createStatement()) {
					String sql = fk.getDDLCreate(dialect);
					try {
						s.executeUpdate(sql);
						c.commit();
					}
					catch (SQLException sqlEx) {
						printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						System.err.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						if (failOnError) {
							throw sqlEx;
						}
					}
				}
			}
		}
	}

	public void dropForeignKeys(Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
		for (String tn : this.tables.keySet()) {
			Table t = this.tables.get(tn);
			printWriter.println("Drop foreign keys for table: " + t.getName());
			for (String in : t.getForeignKeys().keySet()) {
				ForeignKey fk = t.getForeignKeys().get(in);
				try (Statement s = c.createStatement()) {
					String sql = fk.getDDLDrop(dialect);
					try {
						s.executeUpdate(sql);
					}
					catch (SQLException sqlEx) {
						printWriter.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						System.err.println("SQL:" + sql + " results in error: " + sqlEx.getMessage());
						if (failOnError) {
							throw sqlEx;
						}
					}
				}
			}
		}
	}

	/**
	 * Concatenates the per-table hashes in map order, then hashes that string. With tables A then
	 * B, the input is hash(A)+hash(B), so the same tables added in the other order give a
	 * different result.
	 */
	public String getHash() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuffer b = new StringBuffer();
		for (String n : this.tables.keySet()) {
			b.append(this.tables.get(n).getHash());
		}

		return CatalogUtils.getHash(b.toString());
	}

	/**
	 * Walks only this catalog's tables, so a table that exists only in o is never reported. A
	 * missing counterpart or a differing hash is printed to stderr. With stopCompareOnDiff the
	 * first such case returns false; otherwise the loop goes on and the method returns true.
	 */
	public boolean compare(Catalog o, boolean stopCompareOnDiff) {
		for (String n : this.tables.keySet()) {
			// A hashing exception is printed and that table is skipped, and the loop goes on to
			// the next table.
			try {
				Table tableA = this.tables.get(n);
				Table tableB = o.tables.get(n);
				if (tableB != null) {
					if (!tableA.getHash().equals(tableB.getHash())) {
						System.err.println(tableA.getName() + ": " + tableA.getHash() + " : " + tableB.getHash());
						// The detailed diff is left to Table.compare, with the same stop flag.
						tableA.compare(tableB, stopCompareOnDiff);
						if (stopCompareOnDiff) {
							return false;
						}
					}
				}
				else {
					System.err.println(tableA.getName() + ": " + tableA.getHash() + " : ");
					if (stopCompareOnDiff) {
						return false;
					}
				}
			}
			catch (InvalidKeyException e) {
				e.printStackTrace();
			}
			catch (SignatureException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	

	/**
	 * Makes three passes. Tables only in template add "create table X". Tables only here add "drop
	 * table X". Tables in both go to compareColumns, which appends its own entries. Example:
	 * template {A,B} and this {B,C} give "create table A", then "drop table C", then any column
	 * entries for B, and a result of true. The entries are plain text naming the table, not the
	 * SQL from getDDLCreate.
	 */
	public boolean compare(Catalog template, Vector<String> ddls) {
		boolean changes = false;
		for (String key : template.tables.keySet()) {
			Table tableTemplate = template.tables.get(key);
			Table table = this.tables.get(key);
			if (table == null) {
				ddls.add("create table " + tableTemplate.getName());
				changes = true;
			}
		}

		for (String key : this.tables.keySet()) {
			Table table = this.tables.get(key);
			Table tableTemplate = template.tables.get(key);
			if (tableTemplate == null) {
				ddls.add("drop table " + table.getName());
				changes = true;
			}
		}

		for (String key : this.tables.keySet()) {
			Table table = this.tables.get(key);
			Table tableTemplate = template.tables.get(key);
			if (tableTemplate != null) {
				// A table with matching columns leaves changes unchanged, so one differing table
				// is enough to make the result true.
				if (table.compareColumns(tableTemplate, ddls)) {
					changes = true;
				}
			}
		}

		return changes;
	}

}
