/*
 * Deletes one row, identified by its key, either through the database or in the cache only. The
 * row's cache table is looked up by the key's runtime class name. Both paths reject a null key
 * with code 14, set notify, and return the deleted row.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * Transaktion zum Löschen einer Tabellen-Row.
 * 
 */
public class TDelete extends Transaction {

	private static final long serialVersionUID = 1L;

	private TRow key;

	public void setKey(TRow key) {
		this.key = key;
	}

	public TRow getKey() {
		return key;
	}

	/**
	 * Ausführen der Transaktion.
	 */
	@Override
	public Serializable executeSQL(Connection c, Cache cache) throws TransactException {
		if (key == null)
			throw new TransactException(14, "cannot delete null key");
		// The key's concrete class name selects the cache table that performs the database delete.
		TRow deletedRow = cache.getCacheTable(key.getClass().getName()).delete(c, key);
		setNotify(true);
		return deletedRow;
	}

	@Override
	public Serializable executeCache(Cache cache) throws TransactException {
		// Delegates with a null log.
		return executeCache(cache, null);
	}

	@Override
	public Serializable executeCache(Cache cache, ILog log) throws TransactException {
		if (key == null)
			throw new TransactException(14, "cannot delete null key");
		// The cache-only path hands over the cached rows of the same class instead of a
		// connection.
		TRow deletedRow = cache.getCacheTable(key.getClass().getName()).delete(cache.getRows(key.getClass().getName()), key);
		setNotify(true);
		return deletedRow;
	}
}
