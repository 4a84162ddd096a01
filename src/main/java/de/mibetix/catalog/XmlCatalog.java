/*
 * Reads catalog metadata from XML with a SAX parser and one stateful handler. The public parse
 * starts with no catalog and collects each catalog element by name. The package-level parse lets a
 * caller such as BackupCatalog pass a handler already bound to one catalog, so t elements land
 * there. The handler keeps the current catalog, table, index and foreign key in fields, so each
 * child element relies on its parent having appeared before it.
 */
package de.mibetix.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Liest Catalogs aus dem XML, das Catalog.toString() schreibt.
 */
public class XmlCatalog {

	/**
	 * Catalogs come back in document order; a repeated catalog name replaces the stored value but
	 * keeps the first position.
	 */
	public LinkedHashMap<String, Catalog> parse(InputStream in) throws IOException {
		CatalogHandler handler = new CatalogHandler(null);
		parse(in, handler);
		return handler.catalogs;
	}

	static void parse(InputStream in, CatalogHandler handler) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are turned off before the parser is built,
			// so references to outside files are not loaded.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(in, handler);
		} catch (CatalogHandler.EndOfMetadata e) {
			// die Zeilen eines Backups werden nicht gelesen
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			// Parser setup errors and SAXExceptions from the handler, which name the failing
			// element, reach callers as IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Baut Tabellen aus &lt;table&gt;/&lt;column&gt; (Catalog-Datei) und aus &lt;t&gt;/&lt;d&gt; (Metadaten im Backup).
	 */
	static class CatalogHandler extends DefaultHandler {

		/**
		 * Subclasses SAXException so it can pass from endElement through the parser up to parse,
		 * where it counts as a normal end.
		 */
		static class EndOfMetadata extends SAXException {
			private static final long serialVersionUID = 1L;
		}

		/**
		 * Filled only by catalog elements; it stays empty when a handler bound to one catalog
		 * reads backup metadata.
		 */
		final LinkedHashMap<String, Catalog> catalogs = new LinkedHashMap<String, Catalog>();

		private Catalog catalog;

		private Table table;

		private Index index;

		private ForeignKey foreignKey;

		/**
		 * catalog may be null; a table or t element before any catalog element then fails, and the
		 * error is wrapped as a SAXException.
		 */
		CatalogHandler(Catalog catalog) {
			this.catalog = catalog;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
			try {
				if (qName.equals("catalog")) {
					this.catalog = new Catalog(a.getValue("name"));
					this.catalogs.put(this.catalog.getName(), this.catalog);
				} else if (qName.equals("table") || qName.equals("t")) {
					// The value returned by addTable becomes the current table for the following
					// column, d, index and foreignKey elements.
					this.table = this.catalog.addTable(new Table(a.getValue("name")));
				} else if (qName.equals("column")) {
					addColumn(a.getValue("name"), new SqlType(a.getValue("type")), a);
				} else if (qName.equals("d")) {
					// The backup form gives type, length and precision as integers and names the
					// column in n; a missing or non-numeric value makes parseInt throw.
					SqlType sqlType = new SqlType(Integer.parseInt(a.getValue("type")), Integer.parseInt(a.getValue("length")),
							Integer.parseInt(a.getValue("precision")));
					addColumn(a.getValue("n"), sqlType, a);
				} else if (qName.equals("index")) {
					this.index = new Index(this.table, a.getValue("name"), Boolean.parseBoolean(a.getValue("unique")));
					this.table.getIndices().put(a.getValue("name"), this.index);
				} else if (qName.equals("indexColumn")) {
					// Attaches to the most recent index element, so an indexColumn must follow
					// one.
					this.index.addIndexColumn(new IndexColumn(a.getValue("name"), Boolean.parseBoolean(a.getValue("desc"))));
				} else if (qName.equals("foreignKey")) {
					this.foreignKey = new ForeignKey(this.table, a.getValue("name"), a.getValue("referencedTable"));
					this.table.addForeignKey(this.foreignKey);
				} else if (qName.equals("foreignKeyColumn")) {
					this.foreignKey.addForeignKeyColumn(new ForeignKeyColumn(a.getValue("column"), a.getValue("referencedColumn")));
				}
			} catch (Exception e) {
				// Prefixes the element name, so a bad length on d gives a message starting "d: ".
				throw new SAXException(qName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * primaryKey true takes precedence and the nullable attribute is then ignored; identity
		 * applies in both cases, and any missing flag parses as false.
		 */
		private void addColumn(String name, SqlType sqlType, Attributes a) {
			boolean identity = Boolean.parseBoolean(a.getValue("identity"));
			if (Boolean.parseBoolean(a.getValue("primaryKey"))) {
				this.table.addTableColumn(new PrimaryKeyColumn(name, sqlType, identity));
			} else {
				this.table.addTableColumn(new TableColumn(name, sqlType, Boolean.parseBoolean(a.getValue("nullable")), identity));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing m stops parsing at once by throwing, so nothing after it in the stream is
			// read.
			if (qName.equals("m")) {
				throw new EndOfMetadata();
			}
		}
	}
}
