/*
 * Base for transactions that get a connection, the cache and a file and return any serializable
 * result. Subclasses supply executeSQL, and the session is a plain field.
 */
package net.taldatec.transaction;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;

/**
 * Transaktion zu einer hochgeladenen Datei, die der Server abgelegt hat.
 */
public abstract class TUpload implements Serializable {

	private static final long serialVersionUID = 1L;

	private TSession session;

	public void setSession(TSession session) {
		this.session = session;
	}

	public TSession getSession() {
		return session;
	}

	public abstract Serializable executeSQL(Connection c, Cache cache, File file) throws TransactException;
}
