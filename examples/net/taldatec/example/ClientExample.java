/*
 * Main and the client's listener share one LinkedBlockingQueue: the listener queues the events it
 * accepts, and main blocks on the queue after login and again after the delete before it prints.
 * The print helper shows the database table and the cached rows in the same "[id name, ...]" form,
 * so each state can be compared line by line. Shutdown runs in reverse order of creation: the
 * client logs out, then the server stops, then the connection it was given is closed.
 */
package net.taldatec.example;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.taldatec.client.HttpObjClient;
import net.taldatec.client.IObjEventListener;
import net.taldatec.client.ObjEvent;
import net.taldatec.transaction.TDelete;
import objserver.stub.ObjServerStub;

/**
 * Starts the object server stand-in on localhost over a small Derby table item, logs in with a listener,
 * deletes a row with TDelete and shows it gone from the database and from the client's cache.
 * Argument: a folder for the database (default: a temporary folder, deleted at the end).
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("client-example").toFile();
		// Set before the first connection, so Derby writes its log into the chosen folder instead
		// of its default location.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		Connection c = DriverManager.getConnection("jdbc:derby:" + new File(dir, "db").getPath() + ";create=true");
		Statement st = c.createStatement();
		// Expects a fresh database, because CREATE TABLE throws if item already exists from an
		// earlier run on the same folder argument.
		st.executeUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(40))");
		st.executeUpdate("INSERT INTO item VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");
		ObjServerStub server = new ObjServerStub(0, c, "demo", "secret", Item.class.getName());

		LinkedBlockingQueue<ObjEvent> events = new LinkedBlockingQueue<ObjEvent>();
		HttpObjClient client = new HttpObjClient();
		client.login(new IObjEventListener() {
			public boolean hasInterestIn(ObjEvent e) {
				// Only types 4 and 6 are accepted, and every event handed to processObjEvent is
				// queued without further checks.
				return e.getType() == 4 || e.getType() == 6;
			}

			public void processObjEvent(ObjEvent e) {
				events.add(e);
			}
		}, server.getUrl(), 1, "demo", "secret", "example");
		// Waits at most ten seconds for the first accepted event after login and discards it; it
		// only paces the demo before the first print.
		events.poll(10, TimeUnit.SECONDS);
		print("before, database: ", st, "before, cache:    ", client);

		TDelete t = new TDelete();
		// The cached Item row at list index 1, the second in the list, is itself passed as the
		// key.
		t.setKey(client.getCache().getRows(Item.class.getName()).get(1));
		System.out.println("deleted: " + client.execute(server.getUrl(), t));
		// The second wait takes the event that follows the delete, and the next line reads its
		// transaction, so this event must carry one.
		ObjEvent e = events.poll(10, TimeUnit.SECONDS);
		System.out.println("ObjEvent " + e.getType() + ": " + e.getTransaction().getClass().getSimpleName());
		print("after, database:  ", st, "after, cache:     ", client);

		client.logout(server.getUrl());
		server.stop();
		c.close();
		// Only the temporary folder is removed; paths are sorted in reverse so files are deleted
		// before the directories that hold them.
		if (args.length == 0)
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	private static void print(String db, Statement st, String cache, HttpObjClient client) throws Exception {
		StringBuilder b = new StringBuilder("[");
		ResultSet rs = st.executeQuery("SELECT id, name FROM item ORDER BY id");
		// b.length() > 1 means something follows "[", so the separator starts with the second row,
		// e.g. "[1 apple" then ", 3 plum".
		while (rs.next())
			b.append(b.length() > 1 ? ", " : "").append(rs.getInt(1) + " " + rs.getString(2));
		System.out.println(db + b + "]");
		// Vector's toString joins the rows with Item.toString, which gives the same "id name" form
		// as the database line above.
		System.out.println(cache + client.getCache().getRows(Item.class.getName()));
	}
}
