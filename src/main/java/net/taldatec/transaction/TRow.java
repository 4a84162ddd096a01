package net.taldatec.transaction;

import java.io.Serializable;

/**
 * Eine Zeile im Cache; der Name ihrer Klasse benennt ihre Tabelle, id ist ihr Schlüssel.
 */
public abstract class TRow implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Integer getId();
}
