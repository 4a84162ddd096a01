package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Reads a catalog by means of a JDBC Connection.
 */
public class JdbcCatalog {

	/**
	 * Read a catalog by means of a JDBC Connection.
	 */
	public Catalog load(Connection c, int dialect, String databaseName) throws Exception {
		// Loads every table and resolves references once loading is done.
		return load(c, dialect, databaseName, null, true);
	}

	/**
	 * Read a catalog by means of a JDBC Connection.
	 * 
	 * @param skipTables lower case names of tables to ignore, may be null
	 * @param validate whether references are solved after loading
	 */
	public Catalog load(Connection c, int dialect, String databaseName, Vector<String> skipTables, boolean validate) throws Exception {
		ResultSet rs = null;

		// derby: no catalog, schema APP; mssql: schema dbo
		String catalogName = (dialect == Catalog.DERBY ? null : databaseName);
		// A null schema pattern applies no schema filter, so other dialects see every schema the
		// catalog holds.
		String schemaPattern = dialect == Catalog.DERBY ? "APP" : (dialect == Catalog.MSSQL ? "dbo" : null);

		DatabaseMetaData meta = c.getMetaData();
		Catalog catalog = new Catalog(databaseName);

		// create views
		try {
			// Only view names are loaded; a view gets no columns, keys or indices here.
			rs = meta.getTables(catalogName, schemaPattern, null, new String[] { "VIEW" });
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				// Names are stored in lower case, so lookups in the catalog must use lower case.
				tableName = tableName.toLowerCase();

				// never load the system table for mssql diagrams
				if (tableName.equals("sysdiagrams")) {
					continue;
				}

				View view = new View(tableName);

				catalog.addView(view);

			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		// create tables
		try {
			rs = meta.getTables(catalogName, schemaPattern, null, new String[] { "TABLE" });
			while (rs.next()) {
				// metadata lookups use the name as reported by the driver
				String jdbcTableName = rs.getString("TABLE_NAME");
				// Only the lower-case name is matched against skipTables, so entries there must
				// already be lower case.
				String tableName = jdbcTableName.toLowerCase();

				// tables to skip are ignored
				if (skipTables != null && skipTables.contains(tableName)) {
					continue;
				}
				// never load the system table for mssql diagrams
				if (tableName.equals("sysdiagrams")) {
					continue;
				}

				Table table = new Table(tableName);

				catalog.addTable(table);

				// build pk column set on this table

				String tableCatalog = rs.getString("TABLE_CAT");
				String schemaName = rs.getString("TABLE_SCHEM");
				{
					// Filled before the columns are read so that each column can be classed as key
					// or non-key; only the presence of a key matters, not its KEY_SEQ.
					Hashtable<String, Integer> keyHash = new Hashtable<String, Integer>();
					{
						ResultSet rs2 = null;
						try {
							rs2 = meta.getPrimaryKeys(tableCatalog, schemaName, jdbcTableName);
							while (rs2.next()) {
								int keySeq = rs2.getInt("KEY_SEQ");
								String keyName = rs2.getString("COLUMN_NAME").toLowerCase();
								keyHash.put(keyName, new Integer(keySeq));
							}
						} finally {
							if (rs2 != null) {
								rs2.close();
							}
						}
					}
					// iterate over the columns of the table
					{
						ResultSet rs2 = null;
						try {
							rs2 = meta.getColumns(tableCatalog, schemaName, jdbcTableName, null);
							while (rs2.next()) {

								String columnName = rs2.getString("COLUMN_NAME").toLowerCase();

								int jdbcDataType = rs2.getInt("DATA_TYPE");

								int columnSize = rs2.getInt("COLUMN_SIZE");
								// getInt yields 0 when the driver reports SQL NULL, for example
								// for non-numeric columns.
								int decimalDigits = rs2.getInt("DECIMAL_DIGITS");

								// An unsupported JDBC type throws here and aborts the whole load.
								SqlType sqlType = new SqlType(dialect, jdbcDataType, columnSize, decimalDigits);

								// Only columnNullable (1) counts as nullable;
								// columnNullableUnknown is treated as NOT NULL.
								boolean isNullable = (rs2.getInt("NULLABLE") == 1);
								boolean autoInc = false;
								// Auto-increment is read only for Derby; on every other dialect it
								// stays false.
								if (dialect == Catalog.DERBY) {
									String autoIncStr = rs2.getString("IS_AUTOINCREMENT");
									if (autoIncStr != null && autoIncStr.equals("YES")) {
										autoInc = true;
									}
								}

								if (keyHash.get(columnName) != null) {
									// a given primary key
									// column
									TableColumn tableColumn = new PrimaryKeyColumn(columnName, sqlType, autoInc);
									table.addTableColumn(tableColumn);
								} else {
									// a column outside the primary key
									TableColumn tableColumn = new TableColumn(columnName, sqlType, isNullable, autoInc);
									table.addTableColumn(tableColumn);

								}
							}
						} finally {
							if (rs2 != null) {
								rs2.close();
							}
						}
					}
				}
				// load all indices
				{
					ResultSet rs2 = null;
					try {
						// unique=false lists all indices, not only unique ones.
						rs2 = meta.getIndexInfo(tableCatalog, schemaName, jdbcTableName, false, false);
						while (rs2.next()) {
							String indexName = rs2.getString("INDEX_NAME");
							// Statistic rows carry no index name.
							if (indexName == null) {
								continue;
							}
							// skip the indices generated for primary keys;
							// other dialects load no indices at all
							if (dialect == Catalog.DERBY) {
								// Every Derby index whose name starts with SQL is dropped,
								// including a user index named that way.
								if (indexName.startsWith("SQL")) {
									continue;
								}
							} else if (dialect == Catalog.PGSQL || dialect == Catalog.MYSQL || dialect == Catalog.MARIADB) {
								if (indexName.endsWith("_pkey")) {
									continue;
								}
							} else if (dialect == Catalog.MSSQL) {
								if (indexName.startsWith("PK__")) {
									continue;
								}
							} else {
								continue;
							}

							// A multi-column index arrives as one row per column. The map is keyed
							// by the name as reported, while the Index itself gets the lower-case
							// name.
							Index index = table.getIndices().get(indexName);
							if (index == null) {
								// pgsql reports NON_UNIQUE as a boolean string
								boolean unique;
								if (dialect == Catalog.PGSQL) {
									String uniqueStr = rs2.getString("NON_UNIQUE");
									unique = uniqueStr.equals("f");
								} else {
									unique = !rs2.getBoolean("NON_UNIQUE");
								}

								index = new Index(table, indexName.toLowerCase(), unique);
								table.getIndices().put(indexName, index);
							}
							// Anything other than "A", including null, is taken as descending.
							boolean desc = !"A".equals(rs2.getString("ASC_OR_DESC"));
							IndexColumn indexColumn = new IndexColumn(rs2.getString("COLUMN_NAME").toLowerCase(), desc);
							index.addIndexColumn(indexColumn);
						}
					} finally {
						if (rs2 != null) {
							rs2.close();
						}
					}
				}
				// load all foreign keys ...
				{
					// Insertion order is kept, so foreign keys and their columns stay in the order
					// the driver reports them.
					LinkedHashMap<String, String> pKTableNames = new LinkedHashMap<String, String>();
					LinkedHashMap<String, LinkedHashMap<String, String>> foreignColumns = new LinkedHashMap<String, LinkedHashMap<String, String>>();
					ResultSet rs2 = null;
					// iterate over all imported foreign keys ...
					try {
						rs2 = meta.getImportedKeys(tableCatalog, schemaName, jdbcTableName);
						while (rs2.next()) {
							String fkName = rs2.getString("fk_name").toLowerCase();
							String pkTableName = rs2.getString("pktable_name").toLowerCase();
							// a multi-column fk delivers one row per column,
							// the referenced table is taken from the first one
							if (pKTableNames.get(fkName) == null) {
								pKTableNames.put(fkName, pkTableName);
							}
							String fkColumnName = rs2.getString("fkcolumn_name").toLowerCase();
							String pkColumnName = rs2.getString("pkcolumn_name").toLowerCase();

							LinkedHashMap<String, String> fkColumns = foreignColumns.get(fkName);
							if (fkColumns == null) {
								fkColumns = new LinkedHashMap<String, String>();
								foreignColumns.put(fkName, fkColumns);
							}
							// A repeated fk column name replaces its earlier mapping.
							fkColumns.put(fkColumnName, pkColumnName);
						}
					} finally {
						if (rs2 != null) {
							rs2.close();
						}
					}
					// construct fks and add them to table;
					for (String fkName : pKTableNames.keySet()) {
						String pkTableName = pKTableNames.get(fkName);
						ForeignKey foreignKey = new ForeignKey(table, fkName, pkTableName);

						LinkedHashMap<String, String> fkColumns = foreignColumns.get(fkName);
						for (String fkColumnName : fkColumns.keySet()) {
							String pkColumnName = fkColumns.get(fkColumnName);
							foreignKey.addForeignKeyColumn(new ForeignKeyColumn(fkColumnName, pkColumnName));
						}
						table.addForeignKey(foreignKey);
					}
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		// Resolution runs only after all tables exist, because a foreign key may name a table
		// loaded later.
		if (validate) {
			catalog.solveReferences();
		}
		return catalog;
	}

}
