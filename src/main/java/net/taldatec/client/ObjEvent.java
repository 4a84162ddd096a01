/*
 * Event whose type code, cache and transaction are set once in the constructor. The shorter
 * constructors leave cache, or cache and transaction, null, so the getters can return null for
 * such events. A null source is rejected by EventObject with an IllegalArgumentException.
 */
package net.taldatec.client;

import java.util.EventObject;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.Transaction;

/**
 * Event of the object client. Types: 1 connected, 2 disconnected, 4 cache received,
 * 5 activity, 6 transaction applied to the cache.
 */
public class ObjEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int type;
	private Cache cache;
	private Transaction transaction;

	public ObjEvent(Object source, int type) {
		this(source, type, null, null);
	}

	public ObjEvent(Object source, int type, Cache cache) {
		this(source, type, cache, null);
	}

	public ObjEvent(Object source, int type, Cache cache, Transaction transaction) {
		super(source);
		this.type = type;
		this.cache = cache;
		this.transaction = transaction;
	}

	public int getType() {
		return type;
	}

	public Cache getCache() {
		return cache;
	}

	public Transaction getTransaction() {
		return transaction;
	}
}
