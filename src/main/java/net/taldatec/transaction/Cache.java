package net.taldatec.transaction;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache: je Row-Klasse die Zeilen und die Tabelle, die aus ihnen und aus der Datenbank löscht.
 */
public class Cache implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Hashtable<String, Vector<TRow>> rows = new Hashtable<String, Vector<TRow>>();
	private Hashtable<String, CacheTable> tables = new Hashtable<String, CacheTable>();

	public void put(String rowClassName, Vector<TRow> rows) {
		this.rows.put(rowClassName, rows);
		tables.put(rowClassName, new CacheTable(rowClassName));
	}

	public CacheTable getCacheTable(String rowClassName) {
		return tables.get(rowClassName);
	}

	public Vector<TRow> getRows(String rowClassName) {
		return rows.get(rowClassName);
	}

	/**
	 * Kopie mit eigenen Zeilenlisten, die sich ändern lassen, ohne dass die Kopie sich ändert.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		try {
			Cache c = (Cache) super.clone();
			c.tables = new Hashtable<String, CacheTable>(tables);
			c.rows = new Hashtable<String, Vector<TRow>>();
			for (String k : rows.keySet())
				c.rows.put(k, (Vector<TRow>) rows.get(k).clone());
			return c;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
