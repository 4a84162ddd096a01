/*
 * Writes a database catalog's tables into one jar file in the backup directory, as schema only or
 * with data, and sends progress notifications along the way. When every table has been written, it
 * hands the finished file to transferBackup. Subclasses supply the log writer, the connection, the
 * catalog, the target directory and the file name. execute opens the connection, reads the
 * catalog, and passes each table to a BackupTable that shares the jar stream. It then closes the
 * connection and the jar before any transfer. The table counters and processText are shared with
 * getTaskInfo under taskInfoSync, so a progress query from another thread reads a consistent text.
 */
package de.taldatec.db.task;

import de.taldatec.utils.XMLPrintWriter2;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.Table;
import de.mibetix.db.BackupTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.taldatec.task.AbstractTask;
import net.taldatec.task.NotificationTyp;
import net.taldatec.task.TaskInfo;

public abstract class AbstractBackupByXMLStructureTask extends AbstractTask {

	/**
	 * When true, execute calls writeTableMetadata instead of backupTableWithMeta; execute reads
	 * this flag at several points, so it should be set before execute starts.
	 */
	private boolean schemaOnly = false;

	public AbstractBackupByXMLStructureTask() {
		super("XML Backup");
	}

	public int getKind() {
		return 20;
	}

	protected abstract PrintWriter getPrintWriter();

	protected abstract void closePrintWriter(PrintWriter w);

	protected abstract Connection getConnection() throws Exception;

	protected abstract void closeConnection(Connection c);

	protected abstract String getBackupDir();

	protected abstract String getFileName();

	protected abstract Catalog getCatalog(Connection c);

	/**
	 * Table count, set once the jar is open; together with doneTables it forms the progress text,
	 * so 3 tables done out of 12 gives 3/12.
	 */
	int totalTables = 0;

	int doneTables = 0;

	/**
	 * Lock guarding doneTables and processText between execute and getTaskInfo.
	 */
	Object taskInfoSync = new Object();

	String processText = "";

	public void execute() throws Exception {

		this.sendUpdate();

		if (this.schemaOnly) {
			System.err.println("Start Export schema");
		}
		else {
			System.err.println("Start Backup");
		}

		PrintWriter w = this.getPrintWriter();
		File bf = null;

		try {
			w.flush();

			JarOutputStream target = null;
			XMLPrintWriter2 xw = null;
			Connection c = null;
			try {
				c = this.getConnection();
				Catalog catalog = this.getCatalog(c);

				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

				File dir = new File(this.getBackupDir());
				// The result of mkdirs is not checked, so a directory that cannot be created
				// surfaces only as the FileNotFoundException from FileOutputStream below.
				dir.mkdirs();
				File baf = new File(dir, this.getFileName() + ".jar");

				if (this.schemaOnly) {
					w.println("Export schema to " + baf.getAbsolutePath());
				}
				else {
					w.println("Backup to " + baf.getAbsolutePath());
				}
				w.flush();

				// The manifest is written into the jar first; the XML writer wraps the same stream
				// as UTF-8, so the table output lands inside this jar.
				target = new JarOutputStream(new FileOutputStream(baf), manifest);
				xw = new XMLPrintWriter2(new PrintWriter(new OutputStreamWriter(target, "UTF-8")));
				this.totalTables = catalog.getTables().size();

				for (String tn : catalog.getTables().keySet()) {
					// isStop is checked before each table; a stop returns early with bf still
					// null, so nothing is transferred, while the finally blocks still close the
					// connection, the jar and the log writer.
					if (!this.isStop()) {

						Table t = catalog.getTables().get(tn);
						BackupTable bu = new BackupTable(t.getName(), xw, target, w);
						try {
							if (this.schemaOnly) {
								w.println("Exporting schema " + t.getName());
								t.writeTableMetadata(c, bu, w);
							}
							else {
								w.println("Exporting " + t.getName());
								t.backupTableWithMeta(c, bu, w);
							}
							w.flush();
						}
						catch (SQLException ex) {
							ex.printStackTrace();
							this.sendUpdate(NotificationTyp.ERROR, "backupFailed");
							throw ex;
						}
						bu.closeEntry();
						synchronized (this.taskInfoSync) {
							this.doneTables++;
							this.processText = this.doneTables + "/" + this.totalTables;
						}
						this.sendUpdate(NotificationTyp.INFO, this.processText);

					}
					else {
						if (this.schemaOnly) {
							w.println("Stopped - Schema incomplete.");
						}
						else {
							w.println("Stopped - Backup incomplete.");
						}
						return;
					}
				}
				if (this.schemaOnly) {
					w.println("Schema created.");
				}
				else {
					w.println("Backup created.");
				}
				w.flush();
				// bf is set only after every table has been written, and this is what allows the
				// transfer step.
				bf = baf;
			}
			finally {
				if (c != null) {
					this.closeConnection(c);
				}
				if (target != null) {
					target.close();
				}
			}

			if (bf != null) {

				synchronized (this.taskInfoSync) {
					this.processText = " Übermittle Backup ";
				}
				this.sendUpdate(NotificationTyp.INFO, this.processText);

				try {
					this.transferBackup(bf);
					synchronized (this.taskInfoSync) {
						this.processText = " Backup übermittelt";
					}
					this.sendUpdate(NotificationTyp.INFO, this.processText);
				}
				catch (Exception ex) {
					this.sendUpdate(NotificationTyp.ERROR, "TransferOfBackupFailed");
					w.println("Transfer failed");
					ex.printStackTrace();
				}

			}

		}
		catch (FileNotFoundException e) {
			this.sendUpdate(NotificationTyp.ERROR, "backupFailed");
			throw e;
		}
		catch (UnsupportedEncodingException e) {
			this.sendUpdate(NotificationTyp.ERROR, "backupFailed");
			throw e;
		}
		catch (IOException e) {
			this.sendUpdate(NotificationTyp.ERROR, "backupFailed");
			throw e;
		}
		finally {
			this.closePrintWriter(w);
		}
	}

	/**
	 * retrieves the TaskInfo
	 */
	public TaskInfo getTaskInfo() {
		// Copies the current progress text into the base TaskInfo under the lock that execute uses
		// when updating it.
		TaskInfo ti = super.getTaskInfo();
		synchronized (this.taskInfoSync) {
			ti.setProcessText(this.processText);
		}
		return ti;
	}

	/**
	 * Default implementation does nothing
	 */
	protected void transferBackup(File file) {

	}

	public boolean isSchemaOnly() {
		return schemaOnly;
	}

	public void setSchemaOnly(boolean schemaOnly) {
		this.schemaOnly = schemaOnly;
	}

}
