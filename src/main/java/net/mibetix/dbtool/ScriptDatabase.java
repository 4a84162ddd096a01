/*
 * Writes a section header to a PrintWriter and then runs a SQL script file against the given JDBC
 * connection. It also holds a catalog database id and a database name as plain bean properties.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.Catalog;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;

import net.mibetix.dbtool.script.SqlScriptExecutor;

public class ScriptDatabase {
    private Integer catalogDatabaseId;
    private String  dataBaseName;

    /**
     * The header is flushed first so it appears before any script output. The script runs only
     * when scriptFile is non-null; otherwise only the header is written.
     */
    public void scriptDatabase(PrintWriter printWriter, Connection connection, Catalog catalog, String jarFile, String scriptFile, Boolean stopOnError)
        throws Exception {

        printWriter.println("*** SCRIPT DATA");
        printWriter.flush();

        if (scriptFile != null) {
            SqlScriptExecutor sse = new SqlScriptExecutor();
            sse.executeScripts(connection, new File(scriptFile));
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

}
