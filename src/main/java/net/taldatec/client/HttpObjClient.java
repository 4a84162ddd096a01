/*
 * Sends transaction objects to a server over HTTP and keeps the login session and a local history
 * of encrypted cache backups. A transaction is Java-serialized, Base64-encoded and posted as a
 * form field. The reply is read back as one serialized object, or as a stream of them for async
 * calls. The first login overload stores the session and starts a TransactionHandler on a notify
 * request; later transaction calls attach that session and route client transactions to the
 * handler. loadVersion instead rebuilds a read-only session from a backup file. Backups are queued
 * to CacheThread, which writes them only after lockInstance has made this process the main
 * instance.
 */
package net.taldatec.client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.security.Key;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.Cache;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.IInputStreamProcessor;
import net.taldatec.transaction.TDownload;
import net.taldatec.transaction.TSession;
import net.taldatec.transaction.TUpload;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;
import net.taldatec.util.Utils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class HttpObjClient implements ICacheStore {

	/**
	 * Set by the eight-argument login and by loadVersion, and cleared by logout; while non-null,
	 * client transactions are answered by it instead of over HTTP.
	 */
	private TransactionHandler transactionHandler = null;
	/**
	 * A null session means not logged in; the transaction methods check it first and copy it into
	 * each transaction before serializing.
	 */
	private TSession session = null;
	private boolean useSwing = false;
	/**
	 * Set by loadVersion and cleared by login; it blocks server calls and saveCache, but client
	 * transactions still reach the handler.
	 */
	private boolean readOnly = false;
	private String confUrl;
	/**
	 * Used as a suffix for thread names; the cache thread is named in the constructor, before
	 * setClientName can run, so it always gets this default.
	 */
	private String clientName = "HttpObjClient";
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Only reported through isSaveCache; saveCache itself does not consult it.
	 */
	private boolean saveCache = false;
	/**
	 * Created only when the constructor gets a non-null clientNo, and stopped by the shutdown hook
	 * from lockInstance.
	 */
	private CacheThread cacheThread;

	public HttpObjClient() {

	}

	/**
	 * The backup writer starts at once, but nothing is written until saveCache posts a cache,
	 * which also needs lockInstance to have succeeded.
	 */
	public HttpObjClient(String appName, Integer clientNo, boolean saveCache, boolean useSwing) {
		this.saveCache = saveCache;
		this.useSwing = useSwing;
		if (clientNo != null) {
			cacheThread = new CacheThread(appName, clientNo);
			cacheThread.setName("cacheThread." + clientName);
			cacheThread.start();
		}
	}

	/**
	 * The session check comes before routing so client transactions still need a login, and the
	 * read-only check comes after it so a loaded backup can still answer client transactions
	 * locally. The server gets func=transact and the Base64 of the serialized transaction and
	 * replies with one serialized object; an Exception reply or a non-200 status becomes a
	 * TransactException with code 15.
	 */
	public Serializable execute(String urlString, Transaction t) throws TransactException {
		if (session == null) {
			throw new TransactException(13, "not logged in");
		}
		t.setSession(session);
		if (t.isClient() && transactionHandler != null) {
			return transactionHandler.execute(t);
		}
		if (readOnly) {
			throw new TransactException(13,"read only");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		HttpClient client = new HttpClient();
		PostMethod method = null;
		try {
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeUnshared(t);
			oout.flush();
			oout.close();
			
			method = new PostMethod(urlString);
			
			byte[] buf1 = bout.toByteArray();
			// Larger transactions are deflated before being encoded
			if (buf1.length > 1000) {
				NameValuePair[] anvp = new NameValuePair[3];
				anvp[0] = new NameValuePair();
				anvp[0].setName("func");
				anvp[0].setValue("transact");
				anvp[1] = new NameValuePair();
				anvp[1].setName("comp");
				anvp[1].setValue("1");
				anvp[2] = new NameValuePair();
				anvp[2].setName("transaction");
				ByteArrayOutputStream bout2 = new ByteArrayOutputStream();
				DeflaterOutputStream dout = new DeflaterOutputStream(bout2);
				dout.write(buf1);
				dout.finish();
				dout.flush();
				byte[] buf2 = Base64.encodeBase64(bout2.toByteArray());
				String trans = new String(buf2, "UTF8");
				anvp[2].setValue(trans);
				method.setRequestBody(anvp);
			}
			else {

				NameValuePair[] anvp = new NameValuePair[2];
				anvp[0] = new NameValuePair();
				anvp[0].setName("func");
				anvp[0].setValue("transact");
				anvp[1] = new NameValuePair();
				anvp[1].setName("transaction");
				byte[] buf2 = Base64.encodeBase64(buf1);
				String trans = new String(buf2, "UTF8");
				anvp[1].setValue(trans);
				method.setRequestBody(anvp);	
			}
			
			// Zero retries and no resending of a request already sent, so a transaction is never
			// submitted twice by the library.
			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15,"Status Code " + statusCode);
			}
			
			ObjectInputStream oin = new ObjectInputStream(method.getResponseBodyAsStream());
			Object o = null;
			// A null reply is returned as null; any other non-exception object is returned as the
			// result.
			if ((o = oin.readUnshared()) != null) {
				oin.close();
				if (o instanceof Exception) {
	
					throw new TransactException(15, (Exception) o);
				}
			}
			return (Serializable) o;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new TransactException(e);
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new TransactException(e);
		}
		finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Requests are never compressed (comp=0), yet the reply is read through an inflater, so the
	 * server must deflate its result stream. Objects are handed to the listener one by one until a
	 * null object, an Exception object, or the listener returning true. An EOFException is treated
	 * as the normal end of the stream and returns quietly.
	 */
	public void execute(String urlString, AsyncTransaction t, IAsyncResultListener l) throws TransactException {
		if (session == null) {
			throw new TransactException(13, "not logged in");
		}
		t.setSession(session);
		if (t.isClient() && transactionHandler != null) {
			transactionHandler.execute(t, l);
			return;
		}
		if (readOnly) {
			throw new TransactException(13,"read only");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		HttpClient client = new HttpClient();
		PostMethod method = null;
		InflaterInputStream iin = null;
		try {
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeUnshared(t);
			oout.flush();
			oout.close();

			method = new PostMethod(urlString);
			NameValuePair[] anvp = new NameValuePair[3];
			anvp[0] = new NameValuePair();
			anvp[0].setName("func");
			anvp[0].setValue("async");
			anvp[1] = new NameValuePair();
			anvp[1].setName("transaction");
			anvp[1].setValue(new String(Base64.encodeBase64(bout.toByteArray()), "UTF-8"));
			anvp[2] = new NameValuePair();
			anvp[2].setName("comp");
			anvp[2].setValue("0");
			method.setRequestBody(anvp);

			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15,""+statusCode);
			}

			iin = new InflaterInputStream(method.getResponseBodyAsStream());
			ObjectInputStream oin = new ObjectInputStream(iin);
			Object o = null;
			while ((o = oin.readUnshared()) != null) {
				if (o instanceof Exception) {
					throw new TransactException(15, (Exception) o);
				}
				else {
					if (l.processResult((Serializable) o)) {
						break;
					}
				}
			}
			oin.close();
			iin.close();
		}
		catch (EOFException e) {
			return;
		}
		catch (IOException e) {
			throw new TransactException(e);
		}
		catch (ClassNotFoundException e) {
			throw new TransactException(e);
		}
		finally {
			if (iin != null) {
				try {
					iin.close();
				}
				catch (IOException e) { }
			}
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Plain GET of a URL, with no session check and no transaction body. Any exit before ok is
	 * set, including a non-200 status or a read error, deletes localFile so no partial download is
	 * left behind.
	 */
	public void executeDownload(String urlString, File localFile) throws TransactException {
		if (readOnly) {
			throw new TransactException(13,"read only");
		}
		HttpClient client = new HttpClient();
		FileOutputStream out = null;
		InputStream in = null;
		boolean ok = false;
		GetMethod method = null;
		try {
			method = new GetMethod(urlString);
			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15,""+statusCode);
			}

			in = method.getResponseBodyAsStream();
			// The body is copied in 100000-byte chunks until read reports end of stream.
			byte[] buf = new byte[100000];
			int bytes = 0;
			
			out = new FileOutputStream(localFile);
			while ((bytes = in.read(buf)) > 0) {
				out.write(buf,0,bytes);
			}
			
			ok = true;
		}
		catch (EOFException e) {
			return;
		}
		catch (IOException e) {
			throw new TransactException(e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) { }
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) { }
			}
			if (!ok) {
				localFile.delete();
			}
			if (method != null) {
				method.releaseConnection();
			}
				
		}
	}

	/**
	 * Unlike execute, the read-only check comes before the session check and the transaction is
	 * never routed to the handler. The serialized transaction and the file go as two parts of one
	 * multipart request, with the file part carrying the local file name.
	 */
	public Serializable executeUpload(String urlString, TUpload transaction, File f) throws TransactException {
		if (readOnly) {
			throw new TransactException(13,"read only");
		}
		if (session == null) {
			throw new TransactException(13, "not logged in");
		}
		transaction.setSession(session);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		HttpClient client = new HttpClient();
		PostMethod method = null;
		try {
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeUnshared(transaction);
			oout.flush();
			oout.close();

			method = new PostMethod(urlString);
			
			Part[] parts = {
				new StringPart("transaction", new String(Base64.encodeBase64(bout.toByteArray()), "UTF-8")),
					new FilePart("file", new FilePartSource(f.getName(), f))
			};

			method.setRequestEntity(
					new MultipartRequestEntity(parts, method.getParams()));			
						
			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15,""+statusCode);
			}

			ObjectInputStream oin = new ObjectInputStream(method.getResponseBodyAsStream());
			Object o = null;
			if ((o = oin.readUnshared()) != null) {
				oin.close();
				if (o instanceof Exception) {
					throw new TransactException(15, (Exception) o);
				}
			}
			return (Serializable) o;
		}
		catch (IOException e) {
			throw new TransactException(e);
		}
		catch (ClassNotFoundException e) {
			throw new TransactException(e);
		}
		finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Uses compress on and service name "unspec".
	 */
	public void login(IObjEventListener l, String urlString, Integer userType, String userName, String password, String computerName)
		throws TransactException {
		login(l, urlString, userType, userName, password, computerName, true, "unspec");
	}
	/**
	 * Calling logout before validating the arguments means even a rejected call ends the previous
	 * session and sends its logout message. On success a second POST to func=notify with the new
	 * session id is prepared on the same HttpClient and handed to a new TransactionHandler thread.
	 * The session is assigned only after that thread has started, and any reply that is not a
	 * TSession fails with code 13.
	 */
	public void login(IObjEventListener l, String urlString, Integer userType, String userName, String password, String computerName, Boolean compressByDefault, String serviceNm)
			throws TransactException {
			readOnly = false;
			logout(urlString);
			HttpClient client = new HttpClient();
			try {
				if (userType == null) {
					throw new TransactException(13,"invalid user type: null");
				}
				if (userName == null) {
					throw new TransactException(13,"invalid user name: null");
				}
				if (password == null) {
					throw new TransactException(13,"invalid password: null");
				}
				String javaVersion = getJavaVersion();
				PostMethod method = new PostMethod(urlString);
				

				NameValuePair[] anvp = new NameValuePair[8];
				anvp[0] = new NameValuePair();
				anvp[0].setName("func");
				anvp[0].setValue("login");
				anvp[1] = new NameValuePair();
				anvp[1].setName("userName");
				anvp[1].setValue(userName);
				anvp[2] = new NameValuePair();
				anvp[2].setName("password");
				anvp[2].setValue(password);
				anvp[3] = new NameValuePair();
				anvp[3].setName("computerName");
				anvp[3].setValue(computerName);
				anvp[4] = new NameValuePair();
				anvp[4].setName("userType");
				anvp[4].setValue("" + userType);
				anvp[5] = new NameValuePair();
				anvp[5].setName("javaVersion");
				anvp[5].setValue(javaVersion == null ? "0.0":javaVersion);
				anvp[6] = new NameValuePair();
				anvp[6].setName("compress");
				// A null flag is sent as "0", like false.
				anvp[6].setValue(compressByDefault == null ? "0": compressByDefault.booleanValue() ? "1": "0");
				anvp[7] = new NameValuePair();
				anvp[7].setName("serviceNm");
				anvp[7].setValue(serviceNm == null ? "" : serviceNm);
				method.setRequestBody(anvp);	
				System.err.println(anvp);
				method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
				int statusCode = client.executeMethod(method);
				if (statusCode != 200) {
					throw new TransactException(15,"" + statusCode);
				}
				ObjectInputStream oin = new ObjectInputStream(method.getResponseBodyAsStream());
				Object o = null;
				if ((o = oin.readUnshared()) != null) {
					oin.close();
					if (o instanceof TSession) {
						TSession tSession = (TSession) o;
						method = new PostMethod(urlString + "?func=notify&sessionId=" + tSession.getSessionId());

						// The notify request gets a 20000 ms socket timeout; the login request has
						// none set here.
						method.getParams().setParameter("http.socket.timeout", new Integer(20000));
						method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
						transactionHandler = new TransactionHandler(client, method, l, this, useSwing);
						transactionHandler.setName("transactionHandler." + clientName);
						transactionHandler.start();
						session = tSession;
						return;
					}
				}
				throw new TransactException(13, "Login failed");
			}
			catch (HttpException ex) {
				throw new TransactException("", ex);
			}
			catch (IOException ex) {
				throw new TransactException("", ex);
			}
			catch (ClassNotFoundException ex) {
				throw new TransactException("", ex);
			}
		}
	/**
	 * Sends six fields (no compress or serviceNm) and starts no TransactionHandler. Because logout
	 * has cleared the handler, execute sends even client transactions to the server after this
	 * login.
	 */
	public void login(String urlString, Integer userType, String userName, String password, String computerName)
		throws TransactException {
		readOnly = false;
		logout(urlString);
		HttpClient client = new HttpClient();
		try {
			if (userType == null) {
				throw new TransactException(13,"invalid user type: null");
			}
			if (userName == null) {
				throw new TransactException(13,"invalid user name: null");
			}
			if (password == null) {
				throw new TransactException(13,"invalid password: null");
			}
			String javaVersion = getJavaVersion();
			PostMethod method = new PostMethod(urlString);
			

			NameValuePair[] anvp = new NameValuePair[6];
			anvp[0] = new NameValuePair();
			anvp[0].setName("func");
			anvp[0].setValue("login");
			anvp[1] = new NameValuePair();
			anvp[1].setName("userName");
			anvp[1].setValue(userName);
			anvp[2] = new NameValuePair();
			anvp[2].setName("password");
			anvp[2].setValue(password);
			anvp[3] = new NameValuePair();
			anvp[3].setName("computerName");
			anvp[3].setValue(computerName);
			anvp[4] = new NameValuePair();
			anvp[4].setName("userType");
			anvp[4].setValue("" + userType);
			anvp[5] = new NameValuePair();
			anvp[5].setName("javaVersion");
			anvp[5].setValue(javaVersion == null ? "0.0":javaVersion);
			method.setRequestBody(anvp);	

			
			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15, "" + statusCode);
			}

			ObjectInputStream oin = new ObjectInputStream(method.getResponseBodyAsStream());
			Object o = null;
			if ((o = oin.readUnshared()) != null) {
				oin.close();
				if (o instanceof TSession) {
					TSession tSession = (TSession) o;
					session = tSession;
					return;
				}
			}
			throw new TransactException(13,"Login failed");
		}
		catch (HttpException ex) {
			throw new TransactException("", ex);
		}
		catch (IOException ex) {
			throw new TransactException("", ex);
		}
		catch (ClassNotFoundException ex) {
			throw new TransactException("", ex);
		}

	}

	/**
	 * Returns "n/a" if reading the property throws, and null if the property is unset; callers
	 * send "0.0" for null.
	 */
	private String getJavaVersion() {
		String s="";
		
		try {
			s = System.getProperty("java.version");
		}
		catch (Exception ex) {
			s=s+"n/a";
		}
		return s;
	}


	/**
	 * Does nothing without a session; the response is not read and HTTP or IO failures are
	 * ignored.
	 */
	public void logoutMessage(String urlString) {
		if (session == null) return;
		HttpClient client = new HttpClient();
		try {
			PostMethod method = new PostMethod(urlString);
			NameValuePair[] anvp = new NameValuePair[2];
			anvp[0] = new NameValuePair();
			anvp[0].setName("func");
			anvp[0].setValue("logout");
			anvp[1] = new NameValuePair();
			anvp[1].setName("sessionId");
			anvp[1].setValue(session.getSessionId());
			method.setRequestBody(anvp);
			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			client.executeMethod(method);
		}
		catch (HttpException ex) { }
		catch (IOException ex) { }
	}


	public void logout(String urlString) {
		logout(urlString, true);
	}

	/**
	 * The session and handler are cleared even when the logout message fails or is skipped.
	 */
	public void logout(String urlString, boolean sendLogoutMessage) {
		if (sendLogoutMessage) {
			logoutMessage(urlString);
		}
		session = null;
		if (transactionHandler != null) {
			transactionHandler.shutdown();
			transactionHandler = null;
		}
	}
	public Integer getUserId() {
		if (session != null) {
			return session.getUserId();
		}
		return null;
	}
	public Integer getClientNo() {
		if (session != null) {
			return session.getClientNo();
		}
		return null;
	}
	public boolean isUser(Integer userId) {
		// Compares int values, so distinct Integer objects holding the same number match; a null
		// argument, no session or a null session user id gives false.
		return (userId == null ? false : session == null ? false : session.getUserId() == null ? false : session.getUserId().intValue() == userId.intValue());
	}
	public boolean isLoginNm(String loginNm) {
		// Case-sensitive, unlike isUser(String, String), which ignores case for the name.
		return (loginNm == null ? false : session == null ? false : session.getUserName() == null ? false : session.getUserName().equals(loginNm));
	}

	/**
	 * The name is compared ignoring case and the password exactly; without a session the answer is
	 * false.
	 */
	public boolean isUser(String userName, String password) {
		if (session != null) {
			if (!Utils.coalesce(userName, "").equalsIgnoreCase(Utils.coalesce(session.getUserName(),""))) return false;
			if (!Utils.coalesce(password, "").equals(Utils.coalesce(session.getUserPassword(),""))) return false;
			return true;
		}
		return false;
	}
	public String getComputerName() {
		if (session != null) {
			return session.getComputerName();
		}
		return null;
	}

	/**
	 * The session travels inside the encoded transaction, so a plain GET of the returned URL
	 * carries it. URLEncoder is needed because Base64 output can contain '+', '/' and '=', which
	 * have special meaning in a query string.
	 */
	public String encodeDownloadUrl(String urlString, TDownload tDownload)
	throws TransactException {
		if (session == null) {
			throw new TransactException(13, "not logged in");
		}
		tDownload.setSession(session);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeUnshared(tDownload);
			oout.flush();
			oout.close();
			
			String trans = new String(Base64.encodeBase64(bout.toByteArray()), "UTF-8");
			urlString = urlString + "?func=down&transaction=" + URLEncoder.encode(trans, "UTF-8");
			return urlString;

		}
		catch (IOException e) {
			throw new TransactException(e);
		}
	}
	/**
	 * The connection is released as soon as the processor returns, so the processor must finish
	 * reading the stream before returning. An EOFException during processing ends the call
	 * quietly.
	 */
	public void executeDownload(String urlString, TDownload t, IInputStreamProcessor p)
	throws TransactException {
		if (session == null) {
			throw new TransactException(13, "not logged in");
		}
		t.setSession(session);
		if (readOnly) {
			throw new TransactException(13,"read only");
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		HttpClient client = new HttpClient();
		PostMethod method = null;
		try {
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeUnshared(t);
			oout.flush();
			oout.close();

			method = new PostMethod(urlString);
			NameValuePair[] anvp = new NameValuePair[2];
			anvp[0] = new NameValuePair();
			anvp[0].setName("func");
			anvp[0].setValue("down");
			anvp[1] = new NameValuePair();
			anvp[1].setName("transaction");
			anvp[1].setValue(new String(Base64.encodeBase64(bout.toByteArray()), "UTF-8"));
			method.setRequestBody(anvp);

			method.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0,false));
			int statusCode = client.executeMethod(method);
			if (statusCode != 200) {
				throw new TransactException(15,""+statusCode);
			}
			p.processStream(method.getResponseBodyAsStream());
			
			return;
		}
		catch (EOFException e) {
			return;
		}
		catch (IOException e) {
			throw new TransactException(e);
		}
		finally {
			if (method != null) {
				method.releaseConnection();
			}
		}

	}

	/**
	 * The folder is user.home plus appName and clientNo joined by a dash. For example, appName
	 * "app" with clientNo 7 gives "app-7", and a null clientNo gives "app-null" through string
	 * concatenation.
	 */
	public File getCrsDir(String appName, Integer clientNo) throws TransactException {
		String home = System.getProperty("user.home");
		
		File f = new File(home);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		if (!f.isDirectory()) {
			throw new TransactException(6, f.getAbsolutePath() + " is not a directory");
		}
		// Drop seperate folders per client off of the home folder
		String dir = appName + "-" + clientNo;
		f = new File(f, dir);
		
		if (!f.exists()) {
			f.mkdirs();
		}
		
		if (!f.isDirectory()) {
			throw new TransactException(6, f.getAbsolutePath() + " is not a directory");
		}
		return f;
	}

	/**
	 * Only usable after the eight-argument login or a successful loadVersion has set a handler.
	 */
	public Cache getCache() {
		return transactionHandler.getCache();

	}

	/**
	 * readOnly is set first and stays set even if loading fails. With no file given, the newest
	 * backup from getVersions is chosen; with a file given, the key is parsed from its name, so
	 * "123456.crs" yields new Date(123456). An unparsable name leaves the key null but the file is
	 * still loaded. The streams undo the writer's layers in reverse: file, then inflate, then
	 * decrypt, then deserialize.
	 */
	public Date loadVersion(IObjEventListener l, String appName, Integer clientNo, File file, String userName, String password) throws TransactException {
		readOnly = true;
		Date key = null;
		if (file == null) {
			TreeMap<Date, File> versions = getVersions(appName, clientNo);
			if (!versions.isEmpty()) {
				key = versions.lastKey();
				file = versions.get(key);
			}

		}
		else {
			String s = file.getName().replace('.', '\t');
			String[] as = s.split("\t");
			try {
				long l1 = Long.parseLong(as[0]);
				key = new Date(l1);
			}
			catch (NumberFormatException e) {
			}
		}
		if (file == null) throw new TransactException(6, "No backup file for client " + clientNo);


		FileInputStream fi = null;
		InflaterInputStream zi = null;
		ObjectInputStream oi = null;
		CipherInputStream cis = null;

		try {
			fi = new FileInputStream(file);
			zi = new InflaterInputStream(fi);

			Cipher c = Cipher.getInstance("DES");
			Key k = new SecretKeySpec("changeme".getBytes(), "DES");
			c.init(Cipher.DECRYPT_MODE, k);
			cis = new CipherInputStream(zi, c);

			oi = new ObjectInputStream(cis);
			Object o = null;
			if ((o = oi.readUnshared()) != null) {
				if (o instanceof Cache) {
					Cache cache = (Cache) o;

					if (transactionHandler != null) {
						transactionHandler.shutdown();
					}
					// The new handler has no HttpClient, notify request or store, and the session
					// is built locally with user id 0 rather than obtained from a server.
					transactionHandler = new TransactionHandler(null, null, l, null, useSwing);
					transactionHandler.setName("transactionHandler." + clientName);

					TSession s = new TSession();
					s.setClientNo(clientNo);
					s.setUserId(new Integer(0));
					s.setUserName(userName);
					s.setUserPassword(password);
					this.session = s;

					transactionHandler.setReadOnlyCache(cache);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new TransactException(e);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TransactException(e);
		}
		finally {
			if (oi != null)
				try {
					oi.close();
				}
				catch (IOException ex2) {
					ex2.printStackTrace();
				}
			if (cis != null)
				try {
					cis.close();
				}
				catch (IOException ex2) {
					ex2.printStackTrace();
				}
			if (zi != null)
				try {
					zi.close();
				}
				catch (IOException ex2) {
					ex2.printStackTrace();
				}
			if (fi != null)
				try {
					fi.close();
				}
				catch (IOException ex2) {
					ex2.printStackTrace();
				}
		}
		return key;

	}

	/**
	 * Writes backups off the caller's thread. The queue holds at most one cache, because postCache
	 * overwrites the pending entry, so only the most recent cache posted before a write is saved.
	 */
	private class CacheThread extends Thread {
		private boolean stop = false;
		private Vector<Cache> queue = new Vector<Cache>();
		private Integer clientNo;
		private String appName;
		public CacheThread(String appName, Integer clientNo) {
			this.appName = appName;
			this.clientNo = clientNo;
		}
		@Override
		public void run() {
			while (!stop) {
				Cache cache = null;
				synchronized (queue) {
					if (queue.size() == 0) {
						try {
							// A post without flush sends no notify, so it is picked up when this
							// 5-second wait times out.
							queue.wait(5000);
						}
						catch (InterruptedException e) {
						}
					}
					if (queue.size() > 0) {
						cache = queue.remove(0);
					}
				}
				if (cache != null) {
					FileOutputStream fo = null;
					DeflaterOutputStream zo = null;
					ObjectOutputStream oo = null;
					CipherOutputStream cos = null;
					File tempFile = null;
					File saveFile = null;
					try {
						Date now = new Date();
						File crsDir = getCrsDir(appName, clientNo);


						saveFile = new File(crsDir, "" + now.getTime() + ".crs");
						// The data goes to a temp file whose name does not end in .crs, so
						// getVersions and loadVersion never see a half-written backup until the
						// rename.
						tempFile = File.createTempFile("crs", "tg", crsDir);

						fo = new FileOutputStream(tempFile);
						zo = new DeflaterOutputStream(fo);

						// The layers are serialize, then encrypt, then deflate, then file;
						// loadVersion must use the exact reverse order and the same key.
						Cipher c = Cipher.getInstance("DES");
						Key k = new SecretKeySpec("changeme".getBytes(), "DES");

						c.init(Cipher.ENCRYPT_MODE, k);
						cos = new CipherOutputStream(zo, c);

						oo = new ObjectOutputStream(cos);

						Cache cacheCopy = null;
						// Cloning while holding the cache's monitor gives the serializer a
						// snapshot, so the long write runs without holding that lock.
						synchronized (cache) {
							cacheCopy = (Cache) cache.clone();
						}

						oo.writeUnshared(cacheCopy);
						oo.flush();
					}
					catch (IOException e) {
						e.printStackTrace();
						saveFile = null;
					}
					catch (Exception e) {
						e.printStackTrace();
						saveFile = null;
					}
					finally {
						// The outermost stream is closed first so the cipher and the deflater can
						// write their final bytes before the file closes; a failure at any layer
						// also cancels the rename.
						if (oo != null)
							try {
								oo.close();
							}
							catch (IOException ex) {
								ex.printStackTrace();
								saveFile = null;
							}
						if (cos != null)
							try {
								cos.close();
							}
							catch (IOException ex) {
								ex.printStackTrace();
								saveFile = null;
							}
						if (zo != null)
							try {
								zo.close();
							}
							catch (IOException ex) {
								ex.printStackTrace();
								saveFile = null;
							}
						if (fo != null)
							try {
								fo.close();
							}
							catch (IOException ex) {
								ex.printStackTrace();
								saveFile = null;
							}
					}
					// a write that failed leaves saveFile null: its temp file is deleted, not made a backup
					if (tempFile != null) {
						if (saveFile != null) {
							tempFile.renameTo(saveFile);
						}
						if (tempFile.exists()) tempFile.delete();
					}
					// Cleanup old versions
					try {
						deleteVersions(appName, clientNo);
					}
					catch (TransactException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Index 0 is replaced rather than appended to, so a cache not yet written is dropped in
		 * favour of the newer one.
		 */
		public void postCache(Cache cache, boolean flush) {
			synchronized (queue) {
				if (queue.size() == 0) {
					queue.add(cache);
					if (flush) queue.notifyAll();
				}
				else {
					queue.set(0, cache);
					if (flush) queue.notifyAll();

				}
			}
		}

		/**
		 * The loop stops after its current pass, and a cache still queued is not written.
		 */
		public void shutdown() {
			stop = true;
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	@Override
	public void saveCache(Cache cache, boolean flush) {
		// Nothing is queued unless lockInstance succeeded in this client, the client is not
		// read-only, the session has a client number and the cache is non-null.
		if (!readOnly && mainInstance && getClientNo() != null && cache != null) {
			cacheThread.postCache(cache, flush);
		}
	}

	/**
	 * Keys come from the file name up to the first dot, so the map is in ascending time order and
	 * lastKey is the newest. Names such as "abc.crs" fail to parse and are skipped.
	 */
	public TreeMap<Date, File> getVersions(String appName, Integer clientNo) throws TransactException {
		TreeMap<Date, File> versions = new TreeMap<Date, File>();
		File crsDir = getCrsDir(appName, clientNo);
		File[] af = crsDir.listFiles();
		for (int i = 0; i < af.length; i++) {
			if (af[i].isFile() && af[i].getName().endsWith(".crs")) {
				String s = af[i].getName().replace('.', '\t');
				String[] as = s.split("\t");
				try {
					long l = Long.parseLong(as[0]);
					Date d = new Date(l);
					versions.put(d, af[i]);
				}
				catch (NumberFormatException e) {
				}
			}
		}
		return versions;
	}

	public void deleteVersions(String appName, Integer clientNo) throws TransactException {
		TreeMap<Date, File> versions = new TreeMap<Date, File>();
		File crsDir = getCrsDir(appName, clientNo);
		File[] af = crsDir.listFiles();
		for (int i = 0; i < af.length; i++) {
			if (af[i].isFile() && af[i].getName().endsWith(".crs")) {
				String s = af[i].getName().replace('.', '\t');
				String[] as = s.split("\t");
				try {
					long l = Long.parseLong(as[0]);
					Date d = new Date(l);
					versions.put(d, af[i]);
				}
				catch (NumberFormatException e) {
				}
			}
		}
		// For example, with 8 backups size is 3 and the three oldest are deleted; with 5 or fewer,
		// size is at most 0 and the loop breaks at once.
		int size = versions.size() - 5;
		int pos = 0;
		Iterator<Date> i = versions.keySet().iterator();
		while (i.hasNext()) {
			Date d = i.next();
			File f = versions.get(d);
			if (pos >= size) break;
			pos++;
			f.delete();
		}
	}

	/**
	 * True only after lockInstance has obtained the lock file; saveCache requires it.
	 */
	private boolean mainInstance = false;

	/**
	 * tryLock returns null when another process holds the lock, and a second attempt in the same
	 * JVM throws. Because the flag is reset first and every exception gives false, calling this
	 * again in a JVM that already holds the lock turns saving off. On success the file and channel
	 * stay open for the life of the process, and the shutdown hook stops the cache thread and
	 * releases them.
	 */
	public boolean lockInstance(String appName, Integer clientNo) {
		mainInstance = false;
		try {
			File file = new File(getCrsDir(appName, clientNo), ".lock");
			@SuppressWarnings("resource")
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();
			if (fileLock != null) {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						if (cacheThread != null) {
							cacheThread.shutdown();
							cacheThread = null;
						}
						try {
							fileLock.release();
							randomAccessFile.close();
							file.delete();
						}
						catch (Exception e) {
						}
					}
				});
				mainInstance = true;
			}
			else {
				randomAccessFile.close();
			}
		}
		catch (Exception e1) {
		}
		return mainInstance;
	}
	/**
	 * Needs a handler, so a login or loadVersion must come first.
	 */
	public void initReadOnlyCache() {
		transactionHandler.initReadOnlyCache();

	}

	public Integer getUiVersion() {
		if (session != null) {
			return session.getUiVersion();
		}
		return null;
	}

	/**
	 * Without a handler the listener is silently dropped, so listeners must be added after login
	 * or loadVersion.
	 */
	public void addObjEventListener(IObjEventListener l) {
		if (transactionHandler != null) {
			transactionHandler.addObjEventListener(l);
		}
	}

	public void addObjEventListenerSwing(IObjEventListener l) {
		if (transactionHandler != null) {
			transactionHandler.addObjEventListenerSwing(l);
		}
	}

	public void removeObjEventListener(IObjEventListener l) {
		if (transactionHandler != null) {
			transactionHandler.removeObjEventListener(l);
		}
	}

	@Override
	public boolean isSaveCache() {
		return saveCache;
	}
	public String getUrl() {
		return confUrl;
	}

	public void setUrl(String url) {
		this.confUrl = url;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
