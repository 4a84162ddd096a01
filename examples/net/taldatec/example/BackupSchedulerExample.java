/*
 * Runs an XML backup of a small Derby database through a task scheduler. main opens or creates the
 * database in the given folder, or in a new one under java.io.tmpdir, creates and fills two
 * tables, and passes the open connection and the target jar path to the scheduler. createTasks
 * then adds one backup task that writes to that jar and logs to standard output. The notification
 * callbacks print each step, and the finish callback shuts the scheduler down. That shutdown lets
 * join in main return, so main can roll back, close the connection and print the jar path.
 */
package net.taldatec.example;

import de.mibetix.catalog.Catalog;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import net.mibetix.dbtool.BackupByXMLStructure;
import net.taldatec.task.AbstractTaskScheduler;
import net.taldatec.task.INotificationTask;
import net.taldatec.task.NotificationTyp;
import net.taldatec.task.TaskInfo;

/**
 * Beispiel: ein TaskScheduler fuehrt das XML-Backup einer kleinen Derby-Datenbank aus.
 * Aufruf: BackupSchedulerExample [Ordner], Vorgabe ist ein neuer Ordner unter java.io.tmpdir.
 */
public class BackupSchedulerExample extends AbstractTaskScheduler {

	private final Connection connection;

	private final File jar;

	public BackupSchedulerExample(Connection connection, File jar) {
		this.connection = connection;
		this.jar = jar;
	}

	@Override
	public void createTasks() {
		// If the jar already exists, no task is added, so an earlier backup in the same folder is
		// left as it is.
		if (this.jar.exists()) {
			return;
		}
		BackupByXMLStructure backup = new BackupByXMLStructure();
		backup.setDatabaseDialect(Catalog.DERBY);
		backup.setDatabaseName("");
		backup.setConnection(this.connection);
		backup.setJarFileWithLocation(this.jar.getPath());
		backup.setPrintWriter(new PrintWriter(System.out));
		addTask(backup);
	}

	public static void main(String[] args) throws Exception {
		File dir = args.length > 0 ? new File(args[0]) : new File(System.getProperty("java.io.tmpdir"), "scheduler-" + System.currentTimeMillis());
		// create=true makes Derby create the database under dir/db if it is missing; the CREATE
		// TABLE statements below then fail if a run on the same folder already created the tables.
		Connection c = DriverManager.getConnection("jdbc:derby:" + new File(dir, "db") + ";create=true");
		try (Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE customer (id INTEGER PRIMARY KEY, name VARCHAR(40))");
			s.executeUpdate("CREATE TABLE article (id INTEGER PRIMARY KEY, title VARCHAR(40), price DECIMAL(8,2))");
			s.executeUpdate("INSERT INTO customer VALUES (1, 'Anna'), (2, 'Bernd')");
			s.executeUpdate("INSERT INTO article VALUES (1, 'Tee', 3.50)");
		}
		BackupSchedulerExample scheduler = new BackupSchedulerExample(c, new File(dir, "backup.jar"));
		scheduler.setNotificationTask(new INotificationTask() {
			public void sendUpdate(NotificationTyp notificationType, String msg, TaskInfo taskInfo) {
				System.out.println("update: " + taskInfo.getTaskNm() + " " + notificationType + " " + msg + " (" + taskInfo.getProcessText() + ")");
			}

			public void sendStart(TaskInfo taskInfo) {
				System.out.println("start: " + taskInfo.getTaskNm());
			}

			public void sendFinish(TaskInfo taskInfo) {
				System.out.println("finish: " + taskInfo.getTaskNm() + " " + taskInfo.getProcessText());
				// Shutting down from inside the finish callback is what ends the scheduler after
				// its single task.
				scheduler.shutDown();
			}

			public void sendUpdate() {
			}
		});
		scheduler.start();
		scheduler.join();
		c.rollback();
		c.close();
		System.out.println("backup written: " + new File(dir, "backup.jar"));
	}
}
