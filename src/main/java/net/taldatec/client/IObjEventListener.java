/*
 * Receives client events; hasInterestIn lets a listener name the events it wants, as ClientExample
 * does by type.
 */
package net.taldatec.client;

public interface IObjEventListener {

	boolean hasInterestIn(ObjEvent e);

	void processObjEvent(ObjEvent e);
}
