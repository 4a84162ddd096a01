/*
 * Serializable pair that links one column of a foreign key to the column it references; XmlCatalog
 * builds these from foreignKeyColumn elements.
 */
package de.mibetix.catalog;

import java.io.Serializable;

public class ForeignKeyColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String column;

	private String referencedColumn;

	public ForeignKeyColumn(String column, String referencedColumn) {
		this.column = column;
		this.referencedColumn = referencedColumn;
	}

	public String getColumn() {
		return this.column;
	}

	public String getReferencedColumn() {
		return this.referencedColumn;
	}
}
