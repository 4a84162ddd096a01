package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * Basis der Transaktionen: auf dem Server gegen die Datenbank (executeSQL),
 * auf den Caches von Server und Clients (executeCache).
 */
public abstract class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	private TSession session;
	private boolean notify = false;

	public void setSession(TSession session) {
		this.session = session;
	}

	public TSession getSession() {
		return session;
	}

	/**
	 * true: läuft nur auf dem Cache des Clients.
	 */
	public boolean isClient() {
		return false;
	}

	/**
	 * true: der Server reicht die Transaktion an alle Clients weiter.
	 */
	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public boolean isNotify() {
		return notify;
	}

	public abstract Serializable executeSQL(Connection c, Cache cache) throws TransactException;

	public abstract Serializable executeCache(Cache cache) throws TransactException;

	public Serializable executeCache(Cache cache, ILog log) throws TransactException {
		return executeCache(cache);
	}
}
