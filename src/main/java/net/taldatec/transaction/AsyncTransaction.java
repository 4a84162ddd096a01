package net.taldatec.transaction;

import java.io.Serializable;

/**
 * Transaktion, deren Ergebnisse einzeln an einen Listener gehen.
 */
public abstract class AsyncTransaction implements Serializable {

	private static final long serialVersionUID = 1L;

	private TSession session;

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

	public abstract void executeCache(Cache cache, IAsyncResultListener l) throws TransactException;
}
