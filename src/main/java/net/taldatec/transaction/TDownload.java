/*
 * Base for transactions that run against the connection and the cache and return a raw byte array.
 * The session is a plain field, set and read through its accessors.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Transaktion, deren Ergebnis der Server als Bytes ausliefert.
 */
public abstract class TDownload implements Serializable {

	private static final long serialVersionUID = 1L;

	private TSession session;

	public void setSession(TSession session) {
		this.session = session;
	}

	public TSession getSession() {
		return session;
	}

	public abstract byte[] executeSQL(Connection c, Cache cache) throws TransactException;
}
