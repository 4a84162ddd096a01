/*
 * A stand-in of the object server that HttpObjClient talks to, not the real server: the JDK's
 * HTTP server on 127.0.0.1 speaking the client's protocol (func = login | notify | transact |
 * async | down | logout, multipart upload) over one JDBC connection and one cache of the row
 * classes given at its start. Only the one user and password given at its start are let in.
 */
package objserver.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.CompressedObjectBuffer;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TRow;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

import org.apache.commons.codec.binary.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObjServerStub {

	private HttpServer server;
	private Connection con;
	private String user, password;
	private Cache cache = new Cache();
	private File uploadDir;
	private Hashtable<String, TSession> sessions = new Hashtable<String, TSession>();
	/** per session id: the transactions still to be sent on its notify stream */
	private Hashtable<String, LinkedBlockingQueue<Serializable>> streams = new Hashtable<String, LinkedBlockingQueue<Serializable>>();
	private volatile boolean stop = false;

	/**
	 * Loads the cache from the tables of the row classes (a row's fields are the columns of the same name)
	 * and serves on 127.0.0.1:port (0: any free port).
	 */
	public ObjServerStub(int port, Connection con, String user, String password, String... rowClassNames) throws Exception {
		this.con = con;
		this.user = user;
		this.password = password;
		for (String n : rowClassNames) {
			Class<?> cl = Class.forName(n);
			Vector<TRow> rows = new Vector<TRow>();
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + cl.getSimpleName())) {
				while (rs.next()) {
					TRow r = (TRow) cl.getDeclaredConstructor().newInstance();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						Field f = cl.getDeclaredField(rs.getMetaData().getColumnLabel(i).toLowerCase());
						f.setAccessible(true);
						f.set(r, rs.getObject(i));
					}
					rows.add(r);
				}
			}
			cache.put(n, rows);
		}
		uploadDir = Files.createTempDirectory("objserver-upload").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "objserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/obj";
	}

	/**
	 * Stops serving and removes the uploaded files.
	 */
	public void stop() {
		stop = true;
		server.stop(0);
		for (File f : uploadDir.listFiles())
			f.delete();
		uploadDir.delete();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			Hashtable<String, Object> p = new Hashtable<String, Object>();
			parseForm(x.getRequestURI().getRawQuery(), p);
			byte[] body = x.getRequestBody().readAllBytes();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("ISO-8859-1"), p);
			else
				parseForm(new String(body, "ISO-8859-1"), p);
			String func = p.containsKey("file") ? "upload" : (String) p.get("func");
			if ("login".equals(func))
				login(x, p);
			else if ("notify".equals(func))
				notify(x, (String) p.get("sessionId"));
			else if ("transact".equals(func))
				answer(x, transact((Transaction) decode(p)));
			else if ("async".equals(func))
				async(x, (AsyncTransaction) decode(p));
			else if ("down".equals(func))
				down(x, (TDownload) decode(p));
			else if ("upload".equals(func))
				answer(x, upload((TUpload) decode(p), (String) p.get("filename"), (byte[]) p.get("file")));
			else if ("logout".equals(func)) {
				sessions.remove(p.get("sessionId"));
				x.sendResponseHeaders(200, -1);
			}
			else
				x.sendResponseHeaders(400, -1);
		}
		catch (Exception e) {
			if (!stop)
				e.printStackTrace();
			if (x.getResponseCode() == -1)
				x.sendResponseHeaders(500, -1);
		}
		finally {
			x.close();
		}
	}

	private void login(HttpExchange x, Hashtable<String, Object> p) throws IOException {
		if (!user.equals(p.get("userName")) || !password.equals(p.get("password"))) {
			answer(x, new TransactException(13, "wrong user name or password"));
			return;
		}
		TSession s = new TSession();
		s.setSessionId(UUID.randomUUID().toString());
		s.setUserId(1);
		s.setClientNo(1);
		s.setUserName(user);
		s.setUserPassword(password);
		s.setComputerName((String) p.get("computerName"));
		sessions.put(s.getSessionId(), s);
		answer(x, s);
	}

	/**
	 * The cache, then each notifying transaction (several at once in a CompressedObjectBuffer), a Byte when idle;
	 * until logout or stop.
	 */
	private void notify(HttpExchange x, String sessionId) throws IOException, InterruptedException {
		if (sessionId == null || !sessions.containsKey(sessionId)) {
			x.sendResponseHeaders(403, -1);
			return;
		}
		x.sendResponseHeaders(200, 0);
		ObjectOutputStream oout = new ObjectOutputStream(x.getResponseBody());
		LinkedBlockingQueue<Serializable> q = new LinkedBlockingQueue<Serializable>();
		try {
			synchronized (cache) {
				streams.put(sessionId, q);
				oout.writeUnshared(cache);
			}
			oout.flush();
			while (!stop && sessions.containsKey(sessionId)) {
				Serializable o = q.poll(1, TimeUnit.SECONDS);
				if (o == null) {
					oout.writeUnshared(Byte.valueOf((byte) 0));
				}
				else {
					Vector<Serializable> v = new Vector<Serializable>();
					v.add(o);
					q.drainTo(v);
					oout.writeUnshared(v.size() == 1 ? o : new CompressedObjectBuffer(v));
				}
				oout.flush();
			}
		}
		finally {
			streams.remove(sessionId, q);
		}
	}

	/**
	 * Runs the transaction on the database; a notifying one also on the server's cache and then on every client's.
	 * Its result, or the exception that it threw.
	 */
	private Serializable transact(Transaction t) {
		try {
			checkSession(t.getSession());
			synchronized (cache) {
				Serializable r = t.executeSQL(con, cache);
				if (t.isNotify()) {
					t.executeCache(cache);
					for (LinkedBlockingQueue<Serializable> q : streams.values())
						q.add(t);
				}
				return r;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}

	private void async(HttpExchange x, AsyncTransaction t) throws IOException {
		x.sendResponseHeaders(200, 0);
		ObjectOutputStream oout = new ObjectOutputStream(new DeflaterOutputStream(x.getResponseBody()));
		try {
			checkSession(t.getSession());
			synchronized (cache) {
				t.executeCache(cache, r -> {
					try {
						oout.writeUnshared(r);
						return false;
					}
					catch (IOException e) {
						e.printStackTrace();
						return true;
					}
				});
			}
		}
		catch (TransactException e) {
			oout.writeUnshared(e);
		}
		oout.close();
	}

	private void down(HttpExchange x, TDownload t) throws IOException, TransactException {
		checkSession(t.getSession());
		byte[] b;
		synchronized (cache) {
			b = t.executeSQL(con, cache);
		}
		x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
	}

	/**
	 * Stores the file, runs the transaction on it; its result, or the exception that it threw.
	 */
	private Serializable upload(TUpload t, String fileName, byte[] content) {
		try {
			checkSession(t.getSession());
			File f = new File(uploadDir, new File(fileName).getName());
			Files.write(f.toPath(), content);
			synchronized (cache) {
				return t.executeSQL(con, cache, f);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}

	private void checkSession(TSession s) throws TransactException {
		if (s == null || s.getSessionId() == null || !sessions.containsKey(s.getSessionId()))
			throw new TransactException(13, "invalid session");
	}

	private void answer(HttpExchange x, Object o) throws IOException {
		x.sendResponseHeaders(200, 0);
		ObjectOutputStream oout = new ObjectOutputStream(x.getResponseBody());
		oout.writeUnshared(o);
		oout.close();
	}

	/**
	 * The transaction of the request: Base64, deflated before when comp = 1.
	 */
	private Object decode(Hashtable<String, Object> p) throws IOException, ClassNotFoundException {
		InputStream in = new ByteArrayInputStream(Base64.decodeBase64((String) p.get("transaction")));
		if ("1".equals(p.get("comp")))
			in = new InflaterInputStream(in);
		try (ObjectInputStream oin = new ObjectInputStream(in)) {
			return oin.readObject();
		}
	}

	private static void parseForm(String s, Hashtable<String, Object> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "ISO-8859-1"), URLDecoder.decode(kv.substring(i + 1), "ISO-8859-1"));
		}
	}

	/**
	 * Text parts as strings; a part with a file name as bytes, its name under "filename".
	 */
	private static void parseMultipart(byte[] b, byte[] boundary, Hashtable<String, Object> p) throws IOException {
		int start = indexOf(b, boundary, 0);
		while (start >= 0) {
			int head = start + boundary.length + 2;
			int data = indexOf(b, "\r\n\r\n".getBytes("ISO-8859-1"), head);
			int end = indexOf(b, boundary, head);
			if (data < 0 || end < 0)
				break;
			String h = new String(b, head, data - head, "ISO-8859-1");
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			v.write(b, data + 4, end - 2 - data - 4);
			String name = h.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			int fn = h.indexOf("filename=\"");
			if (fn >= 0) {
				p.put("filename", h.substring(fn + 10, h.indexOf('"', fn + 10)));
				p.put(name, v.toByteArray());
			}
			else
				p.put(name, v.toString("ISO-8859-1"));
			start = end;
		}
	}

	private static int indexOf(byte[] b, byte[] s, int from) {
		for (int i = from; i <= b.length - s.length; i++) {
			int j = 0;
			while (j < s.length && b[i + j] == s[j])
				j++;
			if (j == s.length)
				return i;
		}
		return -1;
	}
}
