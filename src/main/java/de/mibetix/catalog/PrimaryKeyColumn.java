/*
 * TableColumn whose nullable flag is always false; only name, type and auto-increment vary.
 */
package de.mibetix.catalog;

public class PrimaryKeyColumn extends TableColumn {

	private static final long serialVersionUID = 1L;

	public PrimaryKeyColumn(String name, SqlType sqlType, boolean autoInc) {
		super(name, sqlType, false, autoInc);
	}
}
