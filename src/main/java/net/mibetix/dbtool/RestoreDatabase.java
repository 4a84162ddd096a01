/*
 * Rebuilds a database from a backup in a fixed order. It first drops the views, indices, foreign
 * keys and tables described by a catalog loaded from the live connection. It then creates the
 * tables from the passed catalog, imports the backup data through RestoreByXMLStructure,
 * optionally runs an SQL script, and finally creates indices and foreign keys. The database id and
 * name must be set through the setters before restoreDatabase is called, because the drop step
 * reads them.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.RestoreByXMLStructure;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import net.mibetix.dbtool.script.SqlScriptExecutor;

public class RestoreDatabase {
    /**
     * Passed to every catalog drop and create call. If it is still null, intValue() in
     * dropDatabaseContent throws a NullPointerException before anything is dropped.
     */
    private Integer catalogDatabaseId;
    private String  dataBaseName;

    /**
     * Filled by addKeyReplacement and handed to the importer. Hashtable rejects null keys and
     * values with a NullPointerException.
     */
    private Hashtable<String,Object> keyReplacements = new Hashtable<String,Object>();

    public void restoreDatabase(PrintWriter printWriter, Connection connection, Catalog catalog, String jarFile, String scriptFile, Boolean stopOnError)
        throws Exception {

		String backupDir = null;
		String fileName = null;

        printWriter.println("*** DROP DATABASE");
        printWriter.flush();
        // Drop happens before create so that recreated tables do not collide with existing ones.
        dropDatabaseContent(connection, printWriter);
        printWriter.println("*** CREATE DATABASE");
        printWriter.flush();
        createTables(connection, printWriter, catalog);
        printWriter.println("*** IMPORT DATA");

        printWriter.flush();
        RestoreByXMLStructure restoreByXMLStructure = new RestoreByXMLStructure();
        // The backup path is split into an absolute directory and a bare file name. For example,
        // "backup/db.jar" with working directory /work gives directory /work/backup and name
        // db.jar.
        File file = new File(jarFile);
		fileName = file.getName();
		backupDir = file.getAbsoluteFile().getParent();
		restoreByXMLStructure.setBackUpDirectory(backupDir);
        restoreByXMLStructure.setFileName(fileName);
        restoreByXMLStructure.setConnection(connection);
        restoreByXMLStructure.setCatalog(catalog);
        restoreByXMLStructure.setStopOnError(stopOnError);
        if (keyReplacements != null) {
        	restoreByXMLStructure.setKeyReplacements(keyReplacements);
        }
        restoreByXMLStructure.executeImmediately(printWriter);

        // The script runs after the data import but before indices and foreign keys exist.
        if (scriptFile != null) {
            SqlScriptExecutor sse = new SqlScriptExecutor();
            sse.executeScripts(connection, new File(scriptFile));
        }
        printWriter.println("*** IMPORT CREATE KEYS");
        printWriter.flush();
        // Keys come last, so no foreign key constraint exists while the import and the script
        // insert rows.
        createKeys(connection, printWriter, catalog);
    }

    private void dropDatabaseContent(Connection c, PrintWriter w) throws Exception {
        JdbcCatalog jdbcCatalog = new JdbcCatalog();
        try {
            // Loads the catalog of what currently exists in the database, which is separate from
            // the passed catalog describing what to create. Views, indices and foreign keys depend
            // on tables, so they are dropped before the tables.
            Catalog catalog =  jdbcCatalog.load(c, catalogDatabaseId.intValue(), dataBaseName);
            catalog.dropViews(c, catalogDatabaseId, false, w);
            catalog.dropIndices(c, catalogDatabaseId, false, w);
            catalog.dropForeignKeys(c, catalogDatabaseId, false, w);
            catalog.dropTables(c, catalogDatabaseId, false, w);
        }
        catch (Exception e) {
            // Prints the stack trace and rethrows, so restoreDatabase aborts before creating
            // anything.
            e.printStackTrace();
            throw e;
        }
    }

    private void createTables(Connection c, PrintWriter w, Catalog catalog) throws SQLException {
        try {
            catalog.createTables(c, catalogDatabaseId, false, w);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void createKeys(Connection c, PrintWriter w, Catalog catalog) throws SQLException {
        try {
            catalog.createIndices(c, catalogDatabaseId, false, w);
            catalog.createForeignKeys(c, catalogDatabaseId, false, w);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Integer getCatalogDatabaseId() {
        return catalogDatabaseId;
    }
    public void setCatalogDatabaseId(Integer catalogDatabaseId) {
        this.catalogDatabaseId = catalogDatabaseId;
    }
    public String getDataBaseName() {
        return dataBaseName;
    }
    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addKeyReplacement(String key, Object value) {
    	keyReplacements.put(key, value);
    }
}
