package de.mibetix.catalog;

/**
 * Schreibt die Metadaten einer Tabelle in ein Backup; das schliessende &lt;/t&gt; schreibt der Aufrufer.
 */
public interface IBackupWriter {

	void writeTableMetadata(Table table);
}
