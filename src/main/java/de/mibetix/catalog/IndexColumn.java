/*
 * Serializable pair of an index column name and its direction; XmlCatalog sets desc only when the
 * attribute reads true.
 */
package de.mibetix.catalog;

import java.io.Serializable;

public class IndexColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private boolean desc;

	public IndexColumn(String name, boolean desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return this.name;
	}

	public boolean isDesc() {
		return this.desc;
	}
}
