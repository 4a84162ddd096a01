package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Tabelle des Caches zu einer Row-Klasse: ihr einfacher Klassenname ist der Name der Datenbanktabelle, die Spalte id der Schlüssel.
 */
public class CacheTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String table;

	public CacheTable(String rowClassName) {
		table = rowClassName.substring(rowClassName.lastIndexOf('.') + 1);
	}

	/**
	 * Löscht die Zeile aus der Datenbanktabelle; null, wenn es sie nicht gab.
	 */
	public TRow delete(Connection c, TRow key) throws TransactException {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE id=?")) {
			ps.setObject(1, key.getId());
			return ps.executeUpdate() > 0 ? key : null;
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw new TransactException(e);
		}
	}

	/**
	 * Entfernt die Zeile aus den Zeilen des Caches; null, wenn es sie nicht gab.
	 */
	public TRow delete(Vector<TRow> rows, TRow key) {
		for (int i = 0; i < rows.size(); i++) {
			if (key.getId().equals(rows.get(i).getId()))
				return rows.remove(i);
		}
		return null;
	}
}
