/*
 * Fills the hooks of the abstract XML backup task from values the caller sets through setters. The
 * writer is only flushed and the connection is left open, because both stay with the caller. The
 * jar path is split into a directory and a base name. The catalog is read from the live connection
 * over JDBC with the configured dialect and database name. The jar location has to be set before
 * the directory or file name is requested.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.taldatec.db.task.AbstractBackupByXMLStructureTask;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;

/**
 * XML-Backup einer Datenbank ueber eine vom Aufrufer gesetzte Connection.
 */
public class BackupByXMLStructure extends AbstractBackupByXMLStructureTask {

	private int databaseDialect;

	private String databaseName;

	private String jarFileWithLocation;

	private PrintWriter printWriter;

	private Connection connection;

	public void setDatabaseDialect(int databaseDialect) {
		this.databaseDialect = databaseDialect;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setJarFileWithLocation(String jarFileWithLocation) {
		this.jarFileWithLocation = jarFileWithLocation;
	}

	public void setPrintWriter(PrintWriter printWriter) {
		this.printWriter = printWriter;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	protected PrintWriter getPrintWriter() {
		return this.printWriter;
	}

	@Override
	protected void closePrintWriter(PrintWriter w) {
		// der PrintWriter gehoert dem Aufrufer
		w.flush();
	}

	@Override
	protected Connection getConnection() throws Exception {
		return this.connection;
	}

	@Override
	protected void closeConnection(Connection c) {
		// die Connection gehoert dem Aufrufer
	}

	@Override
	protected String getBackupDir() {
		// getParent is null for a bare name such as backup.jar, so the current directory "." is
		// used.
		String dir = new File(this.jarFileWithLocation).getParent();
		return dir == null ? "." : dir;
	}

	@Override
	protected String getFileName() {
		String name = new File(this.jarFileWithLocation).getName();
		// Strips a trailing lowercase .jar only: /tmp/db1.jar gives db1, while db1.zip stays
		// db1.zip.
		return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
	}

	@Override
	protected Catalog getCatalog(Connection c) {
		try {
			// Checked failures are printed and rethrown unchecked, because this method declares no
			// checked exceptions.
			return new JdbcCatalog().load(c, this.databaseDialect, this.databaseName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
