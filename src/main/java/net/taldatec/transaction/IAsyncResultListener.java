package net.taldatec.transaction;

import java.io.Serializable;

public interface IAsyncResultListener {

	/**
	 * @return true: keine weiteren Ergebnisse lesen
	 */
	boolean processResult(Serializable result);
}
