/*
 * Runs HttpObjClient against an ObjServerStub that serves the Derby table item through the Item
 * row class. The tests cover login, deletes, client-only transactions, streamed async results,
 * download, upload and cache versions kept on disk. The database and the temp folder last for the
 * whole class. Before each test the table is reset to rows 1 apple, 2 pear and 3 plum and a new
 * server is started, and after each test the server is stopped. The listener queues the event
 * types the tests wait for, and await takes them off the queue in order.
 */
package net.taldatec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.taldatec.example.Item;
import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TDelete;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TRow;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TransactException;
import objserver.stub.ObjServerStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpObjClientTest {

	private static final String ITEM = Item.class.getName();
	private static File dir;
	private static Connection con;
	private ObjServerStub server;
	/**
	 * JUnit 4 creates a new instance for each test, so events left over from one test never reach
	 * the next.
	 */
	private LinkedBlockingQueue<ObjEvent> events = new LinkedBlockingQueue<ObjEvent>();
	private IObjEventListener listener = new IObjEventListener() {
		public boolean hasInterestIn(ObjEvent e) {
			// Only types 4 and 6 are queued: login waits for 4 and deletes wait for 6, so an event
			// of any other type would never satisfy await.
			return e.getType() == 4 || e.getType() == 6;
		}

		public void processObjEvent(ObjEvent e) {
			events.add(e);
		}
	};

	/**
	 * Same delete, but marked client-only; clientTransactionChangesOnlyTheCache shows that it
	 * changes the cache and leaves the table alone.
	 */
	static class ClientDelete extends TDelete {
		public boolean isClient() {
			return true;
		}
	}

	/** each cached row as text */
	static class Rows extends AsyncTransaction {
		public void executeCache(Cache cache, IAsyncResultListener l) {
			for (TRow r : cache.getRows(ITEM))
				if (l.processResult(r.toString()))
					return;
		}
	}

	/** a row that cannot be written to a backup */
	static class Unwritable extends TRow {
		/**
		 * A plain Object is not Serializable, so serializing this row fails; cacheVersions uses it
		 * to check that a failed save adds no version.
		 */
		private Object value = new Object();

		public Integer getId() {
			return 0;
		}
	}

	/** the names in the table */
	static class Names extends TDownload {
		public byte[] executeSQL(Connection c, Cache cache) throws TransactException {
			try (ResultSet rs = c.createStatement().executeQuery("SELECT name FROM item ORDER BY id")) {
				StringBuilder b = new StringBuilder();
				while (rs.next())
					b.append(rs.getString(1)).append(' ');
				return b.toString().getBytes();
			}
			catch (SQLException e) {
				throw new TransactException(e);
			}
		}
	}

	/** name and content of the stored file */
	static class Echo extends TUpload {
		public Serializable executeSQL(Connection c, Cache cache, File f) throws TransactException {
			try {
				// ISO-8859-1 maps each byte to one char, so every byte, 0xFF included, comes back
				// unchanged in the string.
				return f.getName() + ":" + new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			}
			catch (IOException e) {
				throw new TransactException(e);
			}
		}
	}

	@BeforeClass
	public static void createTable() throws Exception {
		dir = Files.createTempDirectory("objclient").toFile();
		// Set before the first connection boots Derby, so its log goes into the temp folder and is
		// deleted with it.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		con = DriverManager.getConnection("jdbc:derby:" + new File(dir, "db").getPath() + ";create=true");
		con.createStatement().executeUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(40))");
	}

	@AfterClass
	public static void removeDir() throws Exception {
		con.close();
		// Reverse order deletes the files before their folders, because a folder must be empty
		// before it can be deleted.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	@Before
	public void startServer() throws Exception {
		Statement st = con.createStatement();
		st.executeUpdate("DELETE FROM item");
		st.executeUpdate("INSERT INTO item VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')");
		// Each test gets a fresh server over the shared connection; the user name and password
		// given here are what login must send.
		server = new ObjServerStub(0, con, "demo", "secret", ITEM);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private HttpObjClient login(HttpObjClient client) throws Exception {
		client.login(listener, server.getUrl(), 1, "demo", "secret", "pc");
		// Waits for the type 4 event that a login with a listener reports before the test uses the
		// client.
		await(4);
		return client;
	}

	private ObjEvent await(int type) throws InterruptedException {
		ObjEvent e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no ObjEvent " + type, e);
		assertEquals(type, e.getType());
		return e;
	}

	private int count() throws SQLException {
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM item");
		rs.next();
		return rs.getInt(1);
	}

	private String rows(Cache cache) {
		return cache.getRows(ITEM).toString();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		HttpObjClient client = new HttpObjClient();
		try {
			client.login(listener, server.getUrl(), 1, "demo", "wrong", "pc");
			fail();
		}
		catch (TransactException e) {
			// The refused login reports code 13 and leaves the client without a user id.
			assertEquals(13, e.getCode());
		}
		assertNull(client.getUserId());
	}

	@Test
	public void deleteReachesDatabaseAndCache() throws Exception {
		HttpObjClient client = login(new HttpObjClient());
		TDelete t = new TDelete();
		// get(1) is the second cached row, 2 pear; execute returns the deleted row, and afterwards
		// both the table and the cache hold the other two rows.
		t.setKey(client.getCache().getRows(ITEM).get(1));
		assertEquals("2 pear", client.execute(server.getUrl(), t).toString());
		ObjEvent e = await(6);
		assertTrue(e.getTransaction() instanceof TDelete);
		assertEquals(2, count());
		assertEquals("[1 apple, 3 plum]", rows(client.getCache()));
		client.logout(server.getUrl());
	}

	@Test
	public void exceptionOfTheServerIsThrown() throws Exception {
		HttpObjClient client = login(new HttpObjClient());
		try {
			// A delete without a key fails on the server; its TransactException, with code 14,
			// arrives as the cause of the exception thrown here, and the table keeps all three
			// rows.
			client.execute(server.getUrl(), new TDelete());
			fail();
		}
		catch (TransactException e) {
			assertEquals(14, ((TransactException) e.getCause()).getCode());
		}
		assertEquals(3, count());
		client.logout(server.getUrl());
	}

	@Test
	public void clientTransactionChangesOnlyTheCache() throws Exception {
		HttpObjClient client = login(new HttpObjClient());
		TDelete t = new ClientDelete();
		t.setKey(client.getCache().getRows(ITEM).get(0));
		client.execute(server.getUrl(), t);
		assertEquals("[2 pear, 3 plum]", rows(client.getCache()));
		assertEquals(3, count());
		client.logout(server.getUrl());
	}

	@Test
	public void asyncStreamsResultsUntilTheListenerStops() throws Exception {
		HttpObjClient client = new HttpObjClient();
		client.login(server.getUrl(), 1, "demo", "secret", "pc");
		Vector<Serializable> v = new Vector<Serializable>();
		// add always returns true, so the listener stops at the second result and the third row
		// never arrives.
		client.execute(server.getUrl(), new Rows(), r -> v.add(r) && v.size() == 2);
		assertEquals("[1 apple, 2 pear]", v.toString());
		client.logout(server.getUrl());
	}

	@Test
	public void downloadByPostAndByUrl() throws Exception {
		HttpObjClient client = new HttpObjClient();
		client.login(server.getUrl(), 1, "demo", "secret", "pc");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The same names are fetched twice, first with a stream callback and then through a
		// download URL into a file, and both must give the same text.
		client.executeDownload(server.getUrl(), new Names(), in -> in.transferTo(b));
		assertEquals("apple pear plum ", b.toString());
		File f = new File(dir, "names.txt");
		client.executeDownload(client.encodeDownloadUrl(server.getUrl(), new Names()), f);
		assertEquals("apple pear plum ", new String(Files.readAllBytes(f.toPath())));
		client.logout(server.getUrl());
	}

	@Test
	public void uploadRunsOnTheStoredFile() throws Exception {
		HttpObjClient client = new HttpObjClient();
		client.login(server.getUrl(), 1, "demo", "secret", "pc");
		File f = new File(dir, "up.bin");
		// CR LF pairs, a line starting with -- and the byte 0xFF must pass through the upload
		// unaltered, as the echoed content shows.
		Files.write(f.toPath(), "a\r\n--b\r\n\u00ff".getBytes("ISO-8859-1"));
		assertEquals("up.bin:a\r\n--b\r\n\u00ff", client.executeUpload(server.getUrl(), new Echo(), f));
		client.logout(server.getUrl());
	}

	@Test
	public void cacheVersions() throws Exception {
		String home = System.getProperty("user.home");
		// Version files are stored below user.home, so it is pointed into the temp folder here and
		// restored in finally.
		System.setProperty("user.home", new File(dir, "home").getPath());
		try {
			try {
				// With no stored version and no file, loading fails with code 6; a file that is
				// not a backup fails with an IOException as the cause.
				new HttpObjClient().loadVersion(listener, "test", 1, null, "demo", "secret");
				fail();
			}
			catch (TransactException e) {
				assertEquals(6, e.getCode());
			}
			File corrupt = new File(dir, "1.crs");
			Files.write(corrupt.toPath(), "not a backup".getBytes());
			try {
				new HttpObjClient().loadVersion(listener, "test", 1, corrupt, "demo", "secret");
				fail();
			}
			catch (TransactException e) {
				assertTrue(e.getCause() instanceof IOException);
			}
			HttpObjClient client = new HttpObjClient("test", 1, true, false);
			assertTrue(client.lockInstance("test", 1));
			login(client);
			awaitVersions(client, 1);
			TDelete t = new TDelete();
			t.setKey(client.getCache().getRows(ITEM).get(1));
			client.execute(server.getUrl(), t);
			await(6);
			TreeMap<Date, File> versions = awaitVersions(client, 2);
			Cache unwritable = new Cache();
			unwritable.put(ITEM, new Vector<TRow>(Arrays.asList(new Unwritable())));
			// Saving the unserializable cache must not add or change any version; the one-second
			// sleep gives the save time to fail before the comparison.
			client.saveCache(unwritable, true);
			Thread.sleep(1000);
			assertEquals(versions, client.getVersions("test", 1));
			client.logout(server.getUrl());

			HttpObjClient reader = new HttpObjClient();
			// A new client loads the newest version without contacting the server and returns its
			// date; the read-only cache it reports holds the state after the delete and refuses
			// transactions.
			assertEquals(versions.lastKey(), reader.loadVersion(listener, "test", 1, null, "demo", "secret"));
			reader.initReadOnlyCache();
			assertEquals("[1 apple, 3 plum]", rows(await(4).getCache()));
			try {
				reader.execute(server.getUrl(), new TDelete());
				fail();
			}
			catch (TransactException e) {
				assertEquals("read only", e.getMessage());
			}

			// Five copies named 1.crs to 5.crs make seven versions in all; deleteVersions keeps
			// five, and the test expects the copies named 1 and 2 to be removed, so the oldest one
			// left has time 3.
			for (int i = 1; i <= 5; i++)
				Files.copy(versions.lastEntry().getValue().toPath(), new File(reader.getCrsDir("test", 1), i + ".crs").toPath());
			reader.deleteVersions("test", 1);
			versions = reader.getVersions("test", 1);
			assertEquals(5, versions.size());
			assertEquals(3, versions.firstKey().getTime());
		}
		finally {
			System.setProperty("user.home", home);
		}
	}

	private TreeMap<Date, File> awaitVersions(HttpObjClient client, int n) throws Exception {
		// Polls every 100 ms at most 150 times, about 15 seconds, and then asserts the exact
		// count.
		for (int i = 0; i < 150 && client.getVersions("test", 1).size() < n; i++)
			Thread.sleep(100);
		assertEquals(n, client.getVersions("test", 1).size());
		return client.getVersions("test", 1);
	}
}
