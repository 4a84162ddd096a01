/*
 * Command-line tool that backs up, restores, scripts, exports the schema of, or compares databases
 * over JDBC. main or execute() hands the argument words to parseArgs, which picks a registered
 * command by its first word and fills that command's attributes from key:=value words;
 * execute(String[]) then checks required attributes and runs the command. Each command maps a
 * database-type and location to a driver class and JDBC URL, opens a connection with auto-commit
 * off through getConnection, delegates the work to a catalog or backup helper, and ends with
 * closeConnection, which rolls back anything uncommitted before closing.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.BackupCatalog;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.catalog.XmlCatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Vector;

public class DbTool {

	/**
	 * Space-separated argument line read only by the no-argument execute(); set it through setArgs
	 * first.
	 */
	private String args;

	/**
	 * Commands keyed by name in insertion order, so usage() lists them in constructor order; a
	 * second command with the same name replaces the first.
	 */
	private LinkedHashMap<String, AbstractCommand> commands = new LinkedHashMap<String, AbstractCommand>();

	/**
	 * One named command option: the value given on the command line, or null when absent, plus
	 * whether it must be present.
	 */
	private class CommandAttribute {
		private String name;
		private String value;
		private boolean required;

		public CommandAttribute(String name, String value, boolean required) {
			this.name = name;
			this.value = value;
			this.required = required;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isRequired() {
			return required;
		}

		/**
		 * Returns true or throws, never false. An empty string counts as present, so 'jarfile:='
		 * satisfies a required attribute.
		 */
		public boolean check() throws Exception {
			if (isRequired() && value == null) {
				throw new Exception("missing attribute: " + name);
			} else {
				return true;
			}
		}

	}

	/**
	 * Base for each command: the name plus declared attributes in declaration order, which
	 * setValues fills, check validates and usage prints; subclasses implement execute and read
	 * their inputs with getAttributeValue.
	 */
	private abstract class AbstractCommand {

		private String name;
		private LinkedHashMap<String, CommandAttribute> attributes = new LinkedHashMap<String, CommandAttribute>();

		public AbstractCommand(String name) {
			setName(name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Names are lowercased before storing, but parsed keys are not, so 'JarFile:=x' would not
		 * match the jarfile attribute.
		 */
		public CommandAttribute addAttribute(String name, boolean required) {
			name = name.toLowerCase();
			CommandAttribute attribute = new CommandAttribute(name, null, required);
			attributes.put(name, attribute);
			return attribute;
		}

		/**
		 * Only declared keys are read and only non-null values copied; unknown keys are ignored,
		 * and an attribute not given keeps its previous value if the same command object is parsed
		 * again.
		 */
		public void setValues(LinkedHashMap<String, String> values) {
			for (String key : attributes.keySet()) {
				String v = values.get(key);
				if (v != null) {
					CommandAttribute attribute = attributes.get(key);
					attribute.setValue(v);
				}

			}
		}

		/**
		 * Walks attributes in declaration order; the first required one still null makes its check
		 * throw with that name.
		 */
		public boolean check() throws Exception {
			for (String key : attributes.keySet()) {
				CommandAttribute attribute = attributes.get(key);
				if (!attribute.check()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Required attributes print in braces, optional ones in brackets, each on its own indented
		 * line, e.g. 'dbtool backup' then '{jarfile:=<value>}' and '[user-id:=<value>]'.
		 */
		public String usage() {
			StringBuffer buf = new StringBuffer();
			buf.append("dbtool " + name);
			String sep = "\n    ";
			for (String key : attributes.keySet()) {
				CommandAttribute attribute = attributes.get(key);
				if (attribute.isRequired()) {
					buf.append(sep);
					buf.append("{" + key + ":=<value>" + "}");
				} else {
					buf.append(sep);
					buf.append("[" + key + ":=" + "<value>" + "]");
				}

			}

			return buf.toString();
		}

		public abstract void execute() throws Exception;

		/**
		 * Returns null both for an undeclared name and for a declared attribute that was never
		 * given.
		 */
		public String getAttributeValue(String name) {
			CommandAttribute ca = attributes.get(name);
			if (ca != null) {
				return ca.getValue();
			} else {
				return null;
			}
		}

	}

	public AbstractCommand addCommand(AbstractCommand command) {
		commands.put(command.getName(), command);
		return command;
	}

	/**
	 * Restores a database from a jar backup, with optional catalog XML, script file, key
	 * replacements, credentials and error handling.
	 */
	private class RestoreCommand extends AbstractCommand {

		public RestoreCommand() {
			super("restore");
			addAttribute("jarfile", true);
			addAttribute("target-db", true);
			addAttribute("database-type", true);
			addAttribute("create-db", false);
			addAttribute("catalog-file", false);
			addAttribute("script-file", false);
			addAttribute("key-replacements", false);
			addAttribute("user-id", false);
			addAttribute("password", false);
			addAttribute("stop-on-error", false);
		}

		@Override
		public void execute() throws Exception {
			String jarFile = getAttributeValue("jarfile");
			String targetDatabase = getAttributeValue("target-db");
			String databaseName = "";
			String databaseType = getAttributeValue("database-type");
			String catalogFile = getAttributeValue("catalog-file");
			String scriptFile = getAttributeValue("script-file");
			String keyReplacements = getAttributeValue("key-replacements");

			// Boolean.valueOf gives false for null or anything but 'true' ignoring case, so
			// create-db defaults to false; stop-on-error defaults to true and only a given value
			// other than 'true' turns it off, e.g. 'no'.
			Boolean createDatabase = Boolean.valueOf(getAttributeValue("create-db"));
			Boolean stopOnError = Boolean.TRUE;
			if (getAttributeValue("stop-on-error") != null) {
				stopOnError = Boolean.valueOf(getAttributeValue("stop-on-error"));
			}

			Integer catalogDatabaseId = null;

			PrintWriter printWriter = new PrintWriter(System.out);

			Connection connection = null;
			String driver = null;
			String url = null;
			String uid = "";
			String password = "";

			Catalog catalog = null;
			if (catalogFile != null) {
				// Catalog aus der Xml-Datei parsen
				catalog = getXMLCatalog(catalogFile);
			} else {
				// Catalog aus der Zip-Datei rekonstruieren
				BackupCatalog jarFileCatalog = new BackupCatalog();
				// A name without '.jar' gets the suffix, e.g. 'nightly' loads nightly.jar;
				// restoreDatabase later receives the name as given.
				if (jarFile.endsWith(".jar")) {
					catalog = jarFileCatalog.load(new File(jarFile), "");
				} else {
					catalog = jarFileCatalog.load(new File(jarFile + ".jar"), "");
				}
			}
			// Runs for either catalog source, so both the XML and the jar-derived catalog reach
			// the restore with references resolved.
			catalog.solveReferences();
			// Each type sets the catalog dialect id, driver class, URL and, for server databases,
			// the name; a location already starting with the scheme is used as is, otherwise the
			// scheme is prefixed. Any other type throws before a connection is opened.
			if (databaseType.equals("derby")) {
				catalogDatabaseId = Catalog.DERBY;
				driver = "org.apache.derby.jdbc.EmbeddedDriver";
				if (targetDatabase.startsWith("jdbc:derby:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:derby:" + targetDatabase;
				}
				// create-db only affects Derby: target 'data/shop' with create-db:=true gives
				// 'jdbc:derby:data/shop;create=true;'. Derby keeps an empty database name.
				if (createDatabase) {
					url = url + ";create=true;";
				}
			} else if (databaseType.equals("pgsql")) {
				catalogDatabaseId = Catalog.PGSQL;
				driver = "org.postgresql.Driver";
				if (targetDatabase.startsWith("jdbc:postgresql:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:postgresql:" + targetDatabase;
				}
				databaseName = url.substring(url.lastIndexOf('/') + 1);

			} else if (databaseType.equals("mysql")) {
				catalogDatabaseId = Catalog.MYSQL;
				driver = "com.mysql.cj.jdbc.Driver";
				if (targetDatabase.startsWith("jdbc:mysql:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:mysql:" + targetDatabase;
				}
				databaseName = url.substring(url.lastIndexOf('/') + 1);

			} else if (databaseType.equals("mariadb")) {
				catalogDatabaseId = Catalog.MARIADB;
				driver = "org.mariadb.jdbc.Driver";
				if (targetDatabase.startsWith("jdbc:mariadb:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:mariadb:" + targetDatabase;
				}
				databaseName = url.substring(url.lastIndexOf('/') + 1);

			} else if (databaseType.equals("mssql")) {
				catalogDatabaseId = Catalog.MSSQL;
				// SQL Server locations must be complete JDBC URLs; no prefix is added, and the
				// name comes from its databaseName property, or null when absent.
				url = targetDatabase;
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				databaseName = extractAttributeValue(url, "databaseName", ";", "=");
			} else {
				throw new Exception("database-type not implemented.");
			}

			// User and password default to empty strings, not null, when not given.
			if (getAttributeValue("user-id") != null) {
				uid = getAttributeValue("user-id");
			}
			if (getAttributeValue("password") != null) {
				password = getAttributeValue("password");
			}

			// Auto-commit is off, so nothing the restore writes persists until the commit below;
			// if restoreDatabase throws, the commit is skipped and closeConnection rolls the work
			// back.
			connection = getConnection(driver, url, uid, password);
			try {
				RestoreDatabase restoreDB = new RestoreDatabase();
				restoreDB.setCatalogDatabaseId(catalogDatabaseId);
				restoreDB.setDataBaseName(databaseName);
				if (keyReplacements != null) {
					addRestoreKeys(restoreDB, keyReplacements);
				}
				restoreDB.restoreDatabase(printWriter, connection, catalog, jarFile, scriptFile, stopOnError);
				connection.commit();
				// Closing flushes the buffered output; since the writer wraps System.out, that
				// stream is closed as well.
				printWriter.close();
			} finally {
				closeConnection(connection);
			}
		}

		/**
		 * Parses semicolon-separated 'old:new' pairs: 'A1:B1;A2:B2' registers A1 to B1 and A2 to
		 * B2 and echoes each pair to standard out. A pair with no colon, two colons, or an empty
		 * new key throws, since split drops trailing empties and 'A1:' has one part.
		 */
		private void addRestoreKeys(RestoreDatabase restoreDB, String keyReplacements) throws Exception {
			String[] keyStrings = keyReplacements.split(";");
			for (int i = 0; i < keyStrings.length; i++) {
				String keyReplacement = keyStrings[i];
				String[] parts = keyReplacement.split(":");
				if (parts.length != 2) {
					throw new Exception("KeyReplacements invalid: " + keyReplacement);
				}
				restoreDB.addKeyReplacement(parts[0], parts[1]);
				System.out.println(parts[0] + " : " + parts[1]);
			}
		}

	}

	/**
	 * Same inputs as restore minus key-replacements; hands the catalog to ScriptDatabase and
	 * commits only after scriptDatabase returns.
	 */
	private class ScriptCommand extends AbstractCommand {

		public ScriptCommand() {
			super("script");
			addAttribute("jarfile", true);
			addAttribute("target-db", true);
			addAttribute("database-type", true);
			addAttribute("create-db", false);
			addAttribute("catalog-file", false);
			addAttribute("script-file", false);
			addAttribute("user-id", false);
			addAttribute("password", false);
			addAttribute("stop-on-error", false);
		}

		@Override
		public void execute() throws Exception {
			String jarFile = getAttributeValue("jarfile");
			String targetDatabase = getAttributeValue("target-db");
			String databaseName = "";
			String databaseType = getAttributeValue("database-type");
			String catalogFile = getAttributeValue("catalog-file");
			String scriptFile = getAttributeValue("script-file");
			Boolean createDatabase = Boolean.valueOf(getAttributeValue("create-db"));
			Boolean stopOnError = Boolean.TRUE;
			if (getAttributeValue("stop-on-error") != null) {
				stopOnError = Boolean.valueOf(getAttributeValue("stop-on-error"));
			}

			Integer catalogDatabaseId = null;

			PrintWriter printWriter = new PrintWriter(System.out);

			Connection connection = null;
			String driver = null;
			String url = null;
			String uid = "";
			String password = "";

			Catalog catalog = null;
			if (catalogFile != null) {
				// Catalog aus der Xml-Datei parsen
				catalog = getXMLCatalog(catalogFile);
			} else {
				// Catalog aus der Zip-Datei rekonstruieren
				BackupCatalog jarFileCatalog = new BackupCatalog();
				if (jarFile.endsWith(".jar")) {
					catalog = jarFileCatalog.load(new File(jarFile), "");
				} else {
					catalog = jarFileCatalog.load(new File(jarFile + ".jar"), "");
				}
			}
			catalog.solveReferences();
			// Accepts derby, mysql, mariadb and mssql; any other type, pgsql included, throws
			// 'database-type not implemented.'
			if (databaseType.equals("derby")) {
				catalogDatabaseId = Catalog.DERBY;
				driver = "org.apache.derby.jdbc.EmbeddedDriver";
				if (targetDatabase.startsWith("jdbc:derby:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:derby:" + targetDatabase;
				}
				if (createDatabase) {
					url = url + ";create=true;";
				}
			} else if (databaseType.equals("mysql")) {
				catalogDatabaseId = Catalog.MYSQL;
				driver = "com.mysql.cj.jdbc.Driver";
				if (targetDatabase.startsWith("jdbc:mysql:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:mysql:" + targetDatabase;
				}
				databaseName = url.substring(url.lastIndexOf('/') + 1);

			} else if (databaseType.equals("mariadb")) {
				catalogDatabaseId = Catalog.MARIADB;
				driver = "org.mariadb.jdbc.Driver";
				if (targetDatabase.startsWith("jdbc:mariadb:")) {
					url = targetDatabase;
				} else {
					url = "jdbc:mariadb:" + targetDatabase;
				}
				databaseName = url.substring(url.lastIndexOf('/') + 1);

			} else if (databaseType.equals("mssql")) {
				catalogDatabaseId = Catalog.MSSQL;
				url = targetDatabase;
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				databaseName = extractAttributeValue(url, "databaseName", ";", "=");
			} else {
				throw new Exception("database-type not implemented.");
			}

			if (getAttributeValue("user-id") != null) {
				uid = getAttributeValue("user-id");
			}
			if (getAttributeValue("password") != null) {
				password = getAttributeValue("password");
			}

			connection = getConnection(driver, url, uid, password);
			try {
				ScriptDatabase scriptDB = new ScriptDatabase();
				scriptDB.setCatalogDatabaseId(catalogDatabaseId);
				scriptDB.setDataBaseName(databaseName);
				scriptDB.scriptDatabase(printWriter, connection, catalog, jarFile, scriptFile, stopOnError);
				connection.commit();
				printWriter.close();
			} finally {
				closeConnection(connection);
			}
		}

	}

	/**
	 * Returns the first catalog in the parsed map's order, or null when the file yields none; I/O
	 * errors are printed to standard error and rethrown unchanged.
	 */
	private Catalog getXMLCatalog(String file) throws IOException {
		File f = new File(file);
		try (FileInputStream in = new FileInputStream(f);) {
			XmlCatalog xmlCatalog = new XmlCatalog();
			LinkedHashMap<String, Catalog> catalogs;
			catalogs = xmlCatalog.parse(in);
			// only the first catalog of the file is used
			for (String catalog : catalogs.keySet()) {
				return catalogs.get(catalog);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
		return null;
	}

	private String extractAttributeValue(String attributeString, String attribute, String separator,
			String assignmentString) throws Exception {
		String[] keyStrings = attributeString.split(separator);
		for (int i = 0; i < keyStrings.length; i++) {
			String keyValue = keyStrings[i];
			String[] parts = keyValue.split(assignmentString);
			if (parts.length == 2 && parts[0].equals(attribute)) {
				return parts[1];
			}
		}
		return null;
	}

	/**
	 * Writes a backup of a source database to the given jar through BackupByXMLStructure, building
	 * the URL as restore does.
	 */
	private class BackupCommand extends AbstractCommand {

		public BackupCommand() {
			super("backup");
			addAttribute("jarfile", true);
			addAttribute("source-db", true);
			addAttribute("database-type", true);
			addAttribute("user-id", false);
			addAttribute("password", false);
		}

		@Override
		public void execute() throws Exception {
			BackupByXMLStructure backup = new BackupByXMLStructure();
			PrintWriter printWriter = new PrintWriter(System.out);
			String jarFile = getAttributeValue("jarfile");
			String databaseType = getAttributeValue("database-type");
			String databaseLocation = getAttributeValue("source-db");
			String driver = null;
			String url = null;
			String uid = "";
			if (databaseType.equals("derby")) {
				backup.setDatabaseDialect(Catalog.DERBY);
				driver = "org.apache.derby.jdbc.EmbeddedDriver";
				if (databaseLocation.startsWith("jdbc:derby:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:derby:" + databaseLocation;
				}
				backup.setDatabaseName("");
			} else if (databaseType.equals("pgsql")) {
				backup.setDatabaseDialect(Catalog.PGSQL);
				driver = "org.postgresql.Driver";
				if (databaseLocation.startsWith("jdbc:postgresql:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:postgresql:" + databaseLocation;
				}
				backup.setDatabaseName(url.substring(url.lastIndexOf('/') + 1));

			} else if (databaseType.equals("mysql")) {
				backup.setDatabaseDialect(Catalog.MYSQL);
				driver = "com.mysql.cj.jdbc.Driver";
				if (databaseLocation.startsWith("jdbc:mysql:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:mysql:" + databaseLocation;
				}
				backup.setDatabaseName(url.substring(url.lastIndexOf('/') + 1));

			} else if (databaseType.equals("mariadb")) {
				backup.setDatabaseDialect(Catalog.MARIADB);
				driver = "org.mariadb.jdbc.Driver";
				if (databaseLocation.startsWith("jdbc:mariadb:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:mariadb:" + databaseLocation;
				}
				backup.setDatabaseName(url.substring(url.lastIndexOf('/') + 1));

			} else if (databaseType.equals("mssql")) {
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				backup.setDatabaseDialect(Catalog.MSSQL);
				url = databaseLocation;
				backup.setDatabaseName(extractAttributeValue(url, "databaseName", ";", "="));
			} else {
				throw new Exception("database-type not implemented.");
			}

			if (getAttributeValue("user-id") != null) {
				uid = getAttributeValue("user-id");
			}
			String password = "";
			if (getAttributeValue("password") != null) {
				password = getAttributeValue("password");
			}
			// Every helper setting is applied before backup.execute; afterwards the connection is
			// rolled back and closed, even on failure.
			Connection connection = getConnection(driver, url, uid, password);
			backup.setJarFileWithLocation(jarFile);
			backup.setPrintWriter(printWriter);
			backup.setConnection(connection);
			try {
				backup.execute();
				printWriter.close();
			} finally {
				closeConnection(connection);
			}
		}
	}

	/**
	 * Loads the driver class by name so DriverManager can find it, then opens the connection with
	 * auto-commit disabled, leaving each command to commit itself. ClassNotFoundException means
	 * the driver is not on the classpath.
	 */
	public Connection getConnection(String driver, String url, String uid, String pwd)
		throws SQLException,
			ClassNotFoundException {
		Class.forName(driver);
		Connection connection = DriverManager.getConnection(url, uid, pwd);
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * Like backup but sets schemaOnly on the helper; accepts derby, mariadb and mssql, other types
	 * throw.
	 */
	private class SchemaExportCommand extends AbstractCommand {

		public SchemaExportCommand() {
			super("schema-export");
			addAttribute("jarfile", true);
			addAttribute("source-db", true);
			addAttribute("database-type", true);
			addAttribute("user-id", false);
			addAttribute("password", false);
		}

		@Override
		public void execute() throws Exception {
			BackupByXMLStructure backup = new BackupByXMLStructure();
			PrintWriter printWriter = new PrintWriter(System.out);
			String jarFile = getAttributeValue("jarfile");
			String databaseType = getAttributeValue("database-type");
			String databaseLocation = getAttributeValue("source-db");
			String driver = null;
			String url = null;
			String uid = "";
			if (databaseType.equals("derby")) {
				backup.setDatabaseDialect(Catalog.DERBY);
				driver = "org.apache.derby.jdbc.EmbeddedDriver";
				backup.setDatabaseName("");
				if (databaseLocation.startsWith("jdbc:derby:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:derby:" + databaseLocation;
				}
			} else if (databaseType.equals("mariadb")) {
				backup.setDatabaseDialect(Catalog.MARIADB);
				driver = "org.mariadb.jdbc.Driver";
				if (databaseLocation.startsWith("jdbc:mariadb:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:mariadb:" + databaseLocation;
				}
				backup.setDatabaseName(url.substring(url.lastIndexOf('/') + 1));

			} else if (databaseType.equals("mssql")) {
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				backup.setDatabaseDialect(Catalog.MSSQL);
				url = databaseLocation;
				backup.setDatabaseName(extractAttributeValue(url, "databaseName", ";", "="));
			} else {
				throw new Exception("database-type not implemented.");
			}

			if (getAttributeValue("user-id") != null) {
				uid = getAttributeValue("user-id");
			}
			String password = "";
			if (getAttributeValue("password") != null) {
				password = getAttributeValue("password");
			}
			Connection connection = getConnection(driver, url, uid, password);
			backup.setJarFileWithLocation(jarFile);
			backup.setPrintWriter(printWriter);
			backup.setConnection(connection);
			backup.setSchemaOnly(true);
			try {
				backup.execute();
				printWriter.close();
			} finally {
				closeConnection(connection);
			}
		}
	}

	/**
	 * Compares two live databases; every attribute carries suffix -1 or -2, and getCatalog loads
	 * each side before the comparison.
	 */
	private class SchemaCompareCommand extends AbstractCommand {

		public SchemaCompareCommand() {
			super("schema-compare");
			addAttribute("source-db-1", true);
			addAttribute("database-type-1", true);
			addAttribute("user-id-1", false);
			addAttribute("password-1", false);
			addAttribute("source-db-2", true);
			addAttribute("database-type-2", true);
			addAttribute("user-id-2", false);
			addAttribute("password-2", false);
		}

		/**
		 * Builds driver and URL from the suffixed attributes, loads the catalog through
		 * JdbcCatalog and closes the connection in finally, so the returned catalog is used after
		 * its connection is gone.
		 */
		private Catalog getCatalog(String suffix) throws Exception {
			JdbcCatalog jdbcCatalog = new JdbcCatalog();
			String databaseType = getAttributeValue("database-type-" + suffix);
			String databaseLocation = getAttributeValue("source-db-" + suffix);
			String driver = null;
			String url = null;
			String uid = "";
			// MSSQL is the starting dialect, which the mssql branch relies on as it sets none; the
			// database name stays empty for every type but mssql.
			int dialect = Catalog.MSSQL;
			String databaseName = "";
			if (databaseType.equals("derby")) {
				dialect = Catalog.DERBY;
				driver = "org.apache.derby.jdbc.EmbeddedDriver";
				if (databaseLocation.startsWith("jdbc:derby:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:derby:" + databaseLocation;
				}
			} else if (databaseType.equals("pgsql")) {
				dialect = Catalog.PGSQL;
				driver = "org.postgresql.Driver";
				if (databaseLocation.startsWith("jdbc:postgresql:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:postgresql:" + databaseLocation;
				}

			} else if (databaseType.equals("mysql")) {
				dialect = Catalog.MYSQL;
				driver = "com.mysql.cj.jdbc.Driver";
				if (databaseLocation.startsWith("jdbc:mysql:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:mysql:" + databaseLocation;
				}

			} else if (databaseType.equals("mariadb")) {
				dialect = Catalog.MARIADB;
				driver = "org.mariadb.jdbc.Driver";
				if (databaseLocation.startsWith("jdbc:mariadb:")) {
					url = databaseLocation;
				} else {
					url = "jdbc:mariadb:" + databaseLocation;
				}

			} else if (databaseType.equals("mssql")) {
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				url = databaseLocation;
				databaseName = extractAttributeValue(url, "databaseName", ";", "=");
			} else {
				throw new Exception("database-type not implemented.");
			}

			if (getAttributeValue("user-id-" + suffix) != null) {
				uid = getAttributeValue("user-id-" + suffix);
			}
			String password = "";
			if (getAttributeValue("password-" + suffix) != null) {
				password = getAttributeValue("password-" + suffix);
			}
			Connection c = null;
			try {
				// Progress goes to standard error, keeping standard out for the DDL lines.
				System.err.println("Load " + url);
				c = getConnection(driver, url, uid, password);
				return jdbcCatalog.load(c, dialect, databaseName);
			} finally {
				closeConnection(c);
			}

		}

		@Override
		public void execute() throws Exception {
			Catalog catalog1 = getCatalog("1");
			Catalog catalog2 = getCatalog("2");
			Vector<String> ddls = new Vector<String>();

			// compare fills ddls; they are printed one per line only when it returns true,
			// otherwise nothing is printed.
			if (catalog1.compare(catalog2, ddls)) {
				for (String ddl : ddls) {
					System.out.println(ddl);
				}
			} else {
				return;

			}

		}
	}

	/**
	 * Registers the five commands whose names parseArgs accepts as first word.
	 */
	public DbTool() {
		addCommand(new RestoreCommand());
		addCommand(new BackupCommand());
		addCommand(new ScriptCommand());
		addCommand(new SchemaExportCommand());
		addCommand(new SchemaCompareCommand());
	}

	/**
	 * Prints each command's usage to standard error in registration order.
	 */
	private void usage() {
		for (String n : commands.keySet()) {
			AbstractCommand ac = commands.get(n);
			System.err.println(ac.usage());
		}
	}

	/**
	 * The first argument picks the command after lowercasing; later ones split on ':=':
	 * 'jarfile:=db.jar' sets jarfile to db.jar, a bare 'stop-on-error' or 'stop-on-error:=' stores
	 * an empty string (read as false), and 'a:=b:=c' throws. No arguments print usage and then
	 * throw 'invalid arguments', as does an unknown command.
	 */
	private AbstractCommand parseArgs(String[] args) throws Exception {
		if (args.length == 0) {
			usage();
		} else {
			if (args.length >= 1) {
				String name = args[0].toLowerCase();
				AbstractCommand command = commands.get(name);
				if (command != null) {
					LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
					for (int i = 1; i < args.length; i++) {
						String d = args[i];
						String[] ad = d.split(":=");
						if (ad.length > 2) {
							throw new Exception("invalid: " + d);
						}
						if (ad.length == 1) {
							values.put(ad[0], "");
						} else {
							values.put(ad[0], ad[1]);
						}
					}
					command.setValues(values);
					return command;
				}
			}
		}

		throw new Exception("invalid arguments");

	}

	/**
	 * Runs on a fresh DbTool, so values from earlier runs of this instance do not carry over;
	 * words split on single spaces, so no value can contain a space.
	 */
	public void execute() throws Exception {
		String[] argsList = args.split(" ");
		DbTool dbTool = new DbTool();
		dbTool.execute(argsList);
	}

	/**
	 * check returns true or throws, so execute runs only when every required attribute is
	 * non-null.
	 */
	public void execute(String[] args) throws Exception {
		AbstractCommand command = parseArgs(args);
		if (command.check()) {
			command.execute();
		}
	}

	public static void main(String[] args) throws Exception {
		DbTool dbTool = new DbTool();
		dbTool.execute(args);
	}

	/**
	 * Connections come with auto-commit off, so uncommitted work remains whenever a command failed
	 * before its commit; a SQLException from rollback or close is ignored.
	 */
	protected void closeConnection(Connection c) {
		if (c != null) {
			try {
				// what was not committed is given up, so that the connection can be closed
				c.rollback();
				c.close();
			} catch (SQLException e) {
			}
		}
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

}
