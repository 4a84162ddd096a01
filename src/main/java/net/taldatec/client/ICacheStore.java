package net.taldatec.client;

import net.taldatec.transaction.Cache;

/**
 * Stores versions of the cache as it is received and changed.
 */
public interface ICacheStore {

	/**
	 * With flush false, saveCache may defer writing the given cache version.
	 */
	boolean isSaveCache();

	/**
	 * @param flush true: save at once
	 */
	void saveCache(Cache cache, boolean flush);
}
