package net.taldatec.example;

import net.taldatec.transaction.TRow;

/**
 * A row of the table item (id, name).
 */
public class Item extends TRow {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}
