/*
 * Rebuilds one named Catalog from a backup jar by passing every entry whose name ends in .xml, in
 * jar order, through a single shared handler. Tables from all metadata files therefore collect in
 * the same catalog.
 */
package de.mibetix.catalog;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Rekonstruiert den Catalog aus den Metadaten eines Backup-Jars.
 */
public class BackupCatalog {

	public Catalog load(File jar, String name) throws Exception {
		Catalog catalog = new Catalog(name);
		XmlCatalog.CatalogHandler handler = new XmlCatalog.CatalogHandler(catalog);
		try (JarFile source = new JarFile(jar)) {
			Enumeration<JarEntry> entries = source.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().endsWith(".xml")) {
					try (InputStream in = source.getInputStream(entry)) {
						// Parsing each entry stops when its metadata block closes.
						XmlCatalog.parse(in, handler);
					}
				}
			}
		}
		return catalog;
	}
}
