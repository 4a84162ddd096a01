/*
 * Checks that TaskWorker drops a task whose kind matches one already queued or running, and that a
 * BackupByXMLStructure that is stopped from its own progress callback, or that fails on a missing
 * table, neither creates nor transfers its backup.
 */
package net.taldatec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.Table;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.mibetix.dbtool.BackupByXMLStructure;

public class TaskWorkerTest {

	/**
	 * Blocks the worker thread in execute until release is counted down or ten seconds pass, so
	 * the test can add a task of the same kind while this one runs.
	 */
	private static class KindTask extends AbstractTask {
		private final int kind;
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);

		KindTask(String name, int kind) {
			super(name);
			this.kind = kind;
		}

		public int getKind() {
			return this.kind;
		}

		public void execute() throws Exception {
			this.running.countDown();
			this.release.await(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void taskOfAKindAlreadyQueuedOrRunningIsSkipped() throws Exception {
		Vector<String> started = new Vector<String>();
		TaskWorker worker = new TaskWorker();
		worker.setNotificationTask(new INotificationTask() {
			public void sendUpdate(NotificationTyp t, String msg, TaskInfo ti) {
			}

			public void sendStart(TaskInfo ti) {
				started.add(ti.getTaskNm());
			}

			public void sendFinish(TaskInfo ti) {
			}

			public void sendUpdate() {
			}
		});
		KindTask first = new KindTask("a", 1);
		worker.addTask(first);
		worker.addTask(new KindTask("queued twin", 1));
		worker.addTask(new KindTask("b", 2));
		// "queued twin" shares kind 1 with the still queued "a", so it is expected to be dropped,
		// which leaves the infos of "a" and "b".
		assertEquals(2, worker.getTaskInfos().size());

		worker.start();
		assertTrue(first.running.await(10, TimeUnit.SECONDS));
		// This is added while "a" is blocked in execute, so this twin meets a running task of kind
		// 1, not a queued one.
		worker.addTask(new KindTask("running twin", 1));
		first.release.countDown();
		worker.shutDown();
		// The list is read only after shutDown returns, so this expects shutDown to have started
		// "b" by then; neither twin appears in it.
		assertEquals(java.util.List.of("a", "b"), started);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With goneTable set, the catalog lists a table "gone" that the database does not have, so the
	 * backup is expected to fail on it.
	 */
	private BackupByXMLStructure backup(Connection c, StringWriter log, Vector<String> updates, boolean goneTable) {
		BackupByXMLStructure b = new BackupByXMLStructure() {
			protected Catalog getCatalog(Connection c) {
				Catalog catalog = super.getCatalog(c);
				if (goneTable) {
					catalog.addTable(new Table("gone"));
				}
				return catalog;
			}
		};
		b.setDatabaseDialect(Catalog.DERBY);
		b.setDatabaseName("");
		b.setConnection(c);
		b.setJarFileWithLocation(this.tmp.getRoot() + "/backup.jar");
		b.setPrintWriter(new PrintWriter(log));
		b.setNotificationTask(new INotificationTask() {
			public void sendUpdate(NotificationTyp t, String msg, TaskInfo ti) {
				updates.add(t + " " + msg);
				// This runs on every update: the stop flag turns true only on the message "1/2"
				// when goneTable is false, and back to false on any other message.
				b.setStop(!goneTable && "1/2".equals(msg));
			}

			public void sendStart(TaskInfo ti) {
			}

			public void sendFinish(TaskInfo ti) {
			}

			public void sendUpdate() {
			}
		});
		return b;
	}

	@Test
	public void stoppedOrFailingBackupIsNeitherCreatedNorTransferred() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:taskworker;create=true"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE customer (id INTEGER PRIMARY KEY)");
			s.executeUpdate("CREATE TABLE article (id INTEGER PRIMARY KEY)");
			StringWriter log = new StringWriter();
			Vector<String> updates = new Vector<String>();
			backup(c, log, updates, false).execute();
			assertTrue(log.toString(), log.toString().contains("Stopped - Backup incomplete.") && !log.toString().contains("Backup created."));
			assertFalse(updates.toString(), updates.contains("INFO  Backup übermittelt"));

			updates.clear();
			StringWriter failLog = new StringWriter();
			// This reuses the same database, now with the missing table in the catalog; the run
			// must throw SQLException, report "ERROR backupFailed" and never report the transfer.
			assertThrows(SQLException.class, () -> backup(c, failLog, updates, true).execute());
			assertTrue(updates.toString(), updates.contains("ERROR backupFailed") && !updates.contains("INFO  Backup übermittelt"));
			assertFalse(failLog.toString(), failLog.toString().contains("Backup created."));
		}
	}
}
