/*
 * Restores database tables from a jar of per-table XML files, using a catalog to decide which
 * tables and columns to fill. execute opens a log file in the backup directory, while
 * executeImmediately writes to a caller's writer. Both run restoreDatabase, which walks the
 * catalog tables and turns IDENTITY_INSERT on around each table that has an identity column. It
 * streams the entry "<table>.xml" through MonitorInputStream into a SAX parser, and RestoreHandler
 * turns each row element into a batched INSERT, committing every 1000 rows and at the end of the
 * table. keyReplacements is shared by all tables; stopOnError decides whether failures are
 * rethrown or only printed.
 */
package de.mibetix.db;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Datenbank Restore aus dem Backup-Verzeichnis - Log in das Backup-Verzeichnis.
 */
public class RestoreByXMLStructure {

	String backUpDirectory;

	String fileName;

	Connection connection;

	Catalog catalog;

	/**
	 * When false, I/O failures and per-table failures are printed and the restore goes on with the
	 * next table.
	 */
	Boolean stopOnError = false;

	/**
	 * Keyed by column name exactly as TableColumn.getName returns it; a non-null entry replaces
	 * that column's value in every restored row of any table.
	 */
	private Hashtable<String, Object> keyReplacements = new Hashtable<String, Object>();

	public Hashtable<String, Object> getKeyReplacements() {
		return this.keyReplacements;
	}

	public void setKeyReplacements(Hashtable<String, Object> keyReplacements) {
		this.keyReplacements = keyReplacements;
	}

	public void addKeyReplacement(String key, Object value) {
		this.keyReplacements.put(key, value);
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setBackUpDirectory(String backUpDirectory) {
		this.backUpDirectory = backUpDirectory;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public Boolean getStopOnError() {
		return this.stopOnError;
	}

	public void setStopOnError(Boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	public void execute() throws Exception {
		// The log sits in the backup directory as fileName plus ".log"; mkdirs creates the
		// directory if it does not exist yet.
		String logFilename = this.fileName + ".log";
		File dir = new File(this.backUpDirectory);
		dir.mkdirs();

		File file = new File(this.backUpDirectory, logFilename);

		PrintWriter printWriter = null;
		try {
			printWriter = new PrintWriter(file);
			restoreDatabase(this.connection, this.backUpDirectory, this.fileName, printWriter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (this.stopOnError) {
				throw new Exception(e);
			}
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	public void executeImmediately(PrintWriter printWriter) throws Exception {
		restoreDatabase(this.connection, this.backUpDirectory, this.fileName, printWriter);
	}

	private void restoreDatabase(Connection c, String backupDir, String fileName, PrintWriter w) throws Exception {
		JarFile source = null;

		try {
			File f;
			// The name may be given with or without the ".jar" suffix; both "b" and "b.jar" open
			// b.jar.
			if (fileName.endsWith(".jar")) {
				f = new File(new File(backupDir), fileName);
			} else {
				f = new File(new File(backupDir), fileName + ".jar");
			}
			w.println("restore database from " + f);
			source = new JarFile(f.getAbsolutePath());

			for (Iterator<String> iterator = this.catalog.getTables().keySet().iterator(); iterator.hasNext();) {
				String tn = iterator.next();

				Table t = this.catalog.getTables().get(tn);
				w.println("restore table " + t.getName());
				w.flush();
				
				// Identity insert is switched on before reading and switched off again in the
				// finally below, even when parsing fails.
				activateIdentity_InsertIfRequired(c, t);

				JarEntry entry = source.getJarEntry(t.getName() + ".xml");
				InputStream jin = null;
				try { 
					if (entry != null) {
						jin = source.getInputStream(entry);
						parse(new MonitorInputStream(jin), t, c, w);
					} else {
						// A table with no entry in the archive is logged and left as it is, not
						// treated as an error.
						w.println("No file for backup of table " + t.getName() + " found in backup file => Could be a new table");
					}
				} catch (Exception ex) {
					if (this.stopOnError) {
						throw new Exception(ex);
					} else {
						// Without stopOnError the stack trace goes into the restore log and the
						// next table is processed.
						ex.printStackTrace(w);
					}
				} finally {
					disableIdentity_InsertIfRequired(c, t);
					if (jin != null) {
						jin.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			if (this.stopOnError) {
				throw new Exception(e);
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (this.stopOnError) {
				throw new Exception(e);
			}
			e.printStackTrace();
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void activateIdentity_InsertIfRequired(Connection c, Table t) throws Exception {
		if (hasIdentityColumn(t)) {
			// IDENTITY_INSERT lets the INSERT supply explicit values for the identity column; the
			// ON statement is committed right away.
			String setIdentityOnSQL = "SET IDENTITY_INSERT " + t.getName() + " ON";
			Statement s = null;
			try {
				s = c.createStatement();
				s.executeUpdate(setIdentityOnSQL);
				s.close();
				c.commit();
			} catch (SQLException e) {
				try {
					if (s != null) {
						s.close();
					}
				} catch (SQLException e1) {
					if (this.stopOnError) {
						throw new Exception("Set identity insert ON failed ", e);
					} else {
						e1.printStackTrace();
					}
				}
				// The SQLException is printed; an Exception is thrown only if closing the
				// statement also fails and stopOnError is set.
				e.printStackTrace();
			}
		}

	}

	private void disableIdentity_InsertIfRequired(Connection c, Table t) throws Exception {
		if (hasIdentityColumn(t)) {
			Statement s = null;
			try {
				String setIdentityOffSQL = "SET IDENTITY_INSERT " + t.getName() + " OFF";
				s = c.createStatement();
				s.executeUpdate(setIdentityOffSQL);
				s.close();
			} catch (SQLException e) {
				try {
					if (s != null) {
						s.close();
					}
				} catch (SQLException e1) {
					if (this.stopOnError) {
						throw new Exception("Set identity insert Off failed ", e);
					} else {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * True as soon as one column is flagged as identity; a table with no columns gives false.
	 */
	private boolean hasIdentityColumn(Table t) {
		for (Iterator<TableColumn> iterator = t.getTableColumns().values().iterator(); iterator.hasNext();) {
			TableColumn tableCol = iterator.next();
			if (tableCol.isIdentity()) {
				return true;
			}
		}
		return false;
	}

	private void parse(InputStream in, Table t, Connection c, PrintWriter w) throws Exception {
		RestoreHandler handler = null;
		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keine externen Entities aus den Backup-Dateien aufloesen
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			handler = new RestoreHandler(t, c, w);

			InputSource inputSource = new InputSource(in);
			saxParser.parse(inputSource, handler);
		} catch (SAXParseException e) {
			e.printStackTrace();
			// SAX and parser-setup errors are rethrown as IOException carrying only the message;
			// concatenating "" turns a null message into the text "null".
			throw new IOException(e.getMessage() + "");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage() + "");
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage() + "");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace(w);
			throw e;
		} finally {
			if (handler != null) {
				// Closing the handler closes its prepared statement whether parsing succeeded or
				// not.
				handler.close();
			}
		}
	}

	/**
	 * Receives the SAX events for one table's XML. As read by the handler methods, "d" elements
	 * carry a position p and a column name n and are mapped when "m" closes. Each "r" is a row of
	 * "c" elements carrying p and a value v, and the closing "t" ends the table. Values reach
	 * their columns by position through the "d" mapping.
	 */
	private class RestoreHandler extends DefaultHandler {

		private Table t;

		private Connection c = null;

		private PreparedStatement ps = null;

		/**
		 * Maps the position from a "d" element to its lower-cased column name.
		 */
		private LinkedHashMap<Integer, String> columnNames = new LinkedHashMap<Integer, String>();

		/**
		 * Maps a position to the raw string value for the current row; cleared at each "r" start.
		 */
		private LinkedHashMap<Integer, Object> columnValues = new LinkedHashMap<Integer, Object>();

		/**
		 * Maps a catalog column name to its position; filled when "m" ends and read for every row.
		 */
		private LinkedHashMap<String, Integer> columnPositions = new LinkedHashMap<String, Integer>();

		private String sql;

		private PrintWriter w;

		private SimpleDateFormat sdfTs = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");

		public RestoreHandler(Table t, Connection c, PrintWriter w) throws SQLException {
			super();
			this.t = t;
			this.w = w;

			StringBuffer buf = new StringBuffer();
			StringBuffer cols = new StringBuffer();
			StringBuffer vars = new StringBuffer();
			String sep = "";

			// Columns and placeholders follow the catalog's key order, and endElement walks the
			// same order, so placeholder p matches column p. A table with columns a and b yields
			// "INSERT INTO T (a,b) VALUES (?,?)".
			buf.append("INSERT INTO " + t.getName() + " (");
			for (String tcn : t.getTableColumns().keySet()) {
				TableColumn tc = t.getTableColumns().get(tcn);
				cols.append(sep + tc.getName());
				vars.append(sep + "?");
				sep = ",";
			}
			buf.append(cols);
			buf.append(") VALUES (");
			buf.append(vars);
			buf.append(")");

			this.c = c;

			this.sql = buf.toString();

			try {
				this.ps = c.prepareStatement(this.sql);
			} catch (SQLException e) {
				// The rethrown exception carries the SQL text so the log shows which statement
				// failed.
				throw new SQLException("SQL: " + this.sql + " Error Message " + e.getMessage(), e.getCause());
			}
		}

		private int rowsInBatch = 0;

		@Override
		public void endElement(String uri, String localname, String qname) throws SAXException {
			if (qname.equals("r")) {
				int p = 1;
				for (String tcn : t.getTableColumns().keySet()) {
					TableColumn tc = t.getTableColumns().get(tcn);
					// A catalog column with no matching "d" element, or with no "c" element in
					// this row, is bound as null.
					Integer pos = this.columnPositions.get(tc.getName());
					Object value = null;
					if (pos != null) {
						value = this.columnValues.get(pos);
					}

					try {
						// Replacer for columns
						Object rvalue = RestoreByXMLStructure.this.keyReplacements.get(tc.getName());
						if (rvalue != null) {
							value = rvalue;
						}

						if (value == null) {
							this.ps.setObject(p++, null);

						} else if (tc.getSqlType().getType() == java.sql.Types.INTEGER) {
							this.ps.setInt(p++, Integer.parseInt(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.TINYINT) {
							this.ps.setByte(p++, Byte.parseByte(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.SMALLINT) {
							this.ps.setShort(p++, Short.parseShort(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.DOUBLE) {
							// DOUBLE columns are bound through a BigDecimal built from the string.
							this.ps.setBigDecimal(p++, new java.math.BigDecimal(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.BIGINT) {
							this.ps.setLong(p++, Long.parseLong(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.BOOLEAN) {
							// "true" and "false" become 1 and 0; other values, such as "1", are
							// parsed as integers directly.
							if (value.equals("true")) {
								value = "1";
							} else if (value.equals("false")) {
								value = "0";
							}
							this.ps.setInt(p++, Integer.parseInt(value.toString()));
						} else if (tc.getSqlType().getType() == java.sql.Types.TIMESTAMP) {
							try {
								Calendar cal = Calendar.getInstance();
								cal.setTime(this.sdfTs.parse(value.toString()));

								// Years before 1900 or after 2200 are bound as null, as are values
								// that fail to parse; p advances exactly once in every branch.
								if (cal.get(Calendar.YEAR) < 1900) {
									this.ps.setObject(p, null);
								} else if (cal.get(Calendar.YEAR) > 2200) {
									this.ps.setObject(p, null);
								} else {
									Timestamp ts = new Timestamp(cal.getTimeInMillis());
									this.ps.setTimestamp(p, ts);
								}
								p++;
							} catch (SQLException e) {
								this.ps.setObject(p, null);
								p++;
								e.printStackTrace();
							} catch (ParseException e) {
								this.ps.setObject(p, null);
								p++;
								e.printStackTrace();
							}

						} else {
							// All other SQL types are bound as the raw string.
							this.ps.setString(p++, value.toString());
						}
					} catch (SQLException e) {
						// Written to the restore log before failing, so the column and value at
						// fault can be found.
						this.w.print(p + ": " + tc.getName() + "=" + value + "; ");
						throw new SAXException(e);
					}
				}
				try {
					this.ps.addBatch();
					this.rowsInBatch++;
					// Rows 1000, 2000 and so on execute the batch and commit; the remainder is
					// sent when "t" closes.
					if (this.rowsInBatch % 1000 == 0) {
						this.ps.executeBatch();
						this.c.commit();
					}
				} catch (SQLException e) {
					System.err.println(this.sql);
					throw new SAXException(e);
				}
			} else if (qname.equals("t")) {
				try {
					// Sends the rows left over after the last full 1000 and commits them.
					this.ps.executeBatch();
					this.c.commit();
				} catch (SQLException e) {
					throw new SAXException(e);
				}
			} else if (qname.equals("m")) {
				for (Integer p : this.columnNames.keySet()) {
					// The lookup uses the lower-cased name; names that are not in the catalog are
					// ignored.
					TableColumn tc = this.t.getTableColumn(this.columnNames.get(p));
					if (tc != null) {
						this.columnPositions.put(tc.getName(), p);
					}
				}
			}
		}

		@Override
		public void startElement(String uri, String localname, String qname, Attributes attributes) throws SAXException {
			if (qname.equals("r")) {
				this.columnValues.clear();
			} else if (qname.equals("d")) {
				this.columnNames.put(new Integer(attributes.getValue("p")), attributes.getValue("n").toLowerCase());
			} else if (qname.equals("c")) {
				this.columnValues.put(new Integer(attributes.getValue("p")), attributes.getValue("v"));
			}
		}

		public void close() {
			if (this.ps != null) {
				try {
					this.ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Filters bytes from the jar entry before the XML parser sees them, dropping some control
	 * bytes and reporting each one on standard error.
	 */
	private class MonitorInputStream extends FilterInputStream {

		public MonitorInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Reads into a scratch buffer at the same offset, then copies the kept bytes forward
			// into b, so dropped bytes shift later ones left and the count returned can be smaller
			// than the count read. The cases cover 0x00 to 0x1F except 9, 10 and 13 (tab, line
			// feed, carriage return).
			byte[] fbuf = new byte[b.length];
			int bytes = super.read(fbuf, off, len);
			if (bytes == -1) {
				return bytes;
			} else {
				int wbytes = 0;
				for (int i = 0; i < bytes; i++) {
					switch (fbuf[i + off]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
					case 12:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
						System.err.println("2 Skipped " + Integer.toHexString(fbuf[i + off]));
						break;
					default:
						b[wbytes + off] = fbuf[i + off];
						wbytes++;
						break;
					}
				}
				// nur Steuerzeichen gelesen: weiterlesen statt 0 zu melden
				if (wbytes == 0 && len > 0) {
					return read(b, off, len);
				}
				return wbytes;
			}
		}

		@Override
		public int read(byte[] b) throws IOException {
			// This overload drops only 0x00, 0x1E and 0x1F.
			byte[] fbuf = new byte[b.length];
			int bytes = super.read(fbuf);
			if (bytes == -1) {
				return bytes;
			} else {
				int wbytes = 0;
				for (int i = 0; i < bytes; i++) {
					if (fbuf[i] == 0x1e) {
						System.err.println("2 Skipped 0x1e");
					} else if (fbuf[i] == 0x00) {
						System.err.println("2 Skipped 0x0");
					} else if (fbuf[i] == 0x1f) {
						System.err.println("2 Skipped 0x1f");
					} else {
						b[wbytes] = fbuf[i];
						wbytes++;
					}
				}
				return wbytes;
			}
		}

		@Override
		public int read() throws IOException {
			int b;
			// Keeps reading until a byte other than 0x00, 0x1E or 0x1F arrives; end of stream (-1)
			// is returned as it is.
			while (true) {
				b = super.read();
				if (b == 0x1e) {
					System.err.println("3 Skipped 0x1e");
				} else if (b == 0x1f) {
					System.err.println("3 Skipped 0x1f");
				} else if (b == 0x0) {
					System.err.println("3 Skipped 0");
				} else {
					break;
				}
			}

			return b;
		}
	}
}
