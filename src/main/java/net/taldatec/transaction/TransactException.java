/*
 * Exception that carries an integer code. The code stays 0 when only a cause, or a message and a
 * cause, are given, so getCode cannot tell those cases apart from an explicit code of 0.
 */
package net.taldatec.transaction;

/**
 * Fehler einer Transaktion, mit Fehlercode.
 */
public class TransactException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public TransactException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public TransactException(Exception e) {
		super(e);
	}

	public TransactException(int code, Exception e) {
		super(e);
		this.code = code;
	}

	public TransactException(String msg, Exception e) {
		super(msg, e);
	}

	public int getCode() {
		return code;
	}
}
