/*
 * Holds one column type as a java.sql.Types code plus a length and a precision, built from a text
 * such as "varchar(20)", from raw values, or from JDBC column metadata, where JdbcCatalog.load
 * passes DATA_TYPE, COLUMN_SIZE and DECIMAL_DIGITS. The text parser and the metadata constructor
 * narrow every accepted input to the codes of the public constants and throw ParseException for
 * anything else. Stored values are read back three ways: toSqlString renders dialect-specific DDL,
 * toText renders the form the parser accepts, and toCompareString renders the Derby DDL so types
 * can be compared independent of dialect.
 */
package de.mibetix.catalog;

import java.io.Serializable;
import java.sql.Types;
import java.text.ParseException;

public class SqlType implements Serializable {

	/** Id for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * VARCHAR
	 */
	public final static int VARCHAR = Types.VARCHAR;

	/**
	 * CHAR
	 */
	public final static int CHAR = Types.CHAR;

	/**
	 * BLOB
	 */
	public final static int BLOB = Types.BLOB;

	/**
	 * CLOB
	 */
	public final static int CLOB = Types.CLOB;

	/**
	 * LONGVARBINARY
	 */
	public final static int LONGVARBINARY = Types.LONGVARBINARY;

	/**
	 * DATETIME
	 */
	public final static int DATETIME = Types.TIMESTAMP;

	/**
	 * DOUBLE
	 */
	public final static int DOUBLE = Types.DOUBLE;

	/**
	 * BYTE (tinyint)
	 */
	public final static int BYTE = Types.TINYINT;

	/**
	 * BOOLEAN
	 */
	public final static int BOOLEAN = Types.BOOLEAN;

	/**
	 * SHORT (smallint)
	 */
	public final static int SHORT = Types.SMALLINT;

	/**
	 * INT (integer)
	 */
	public final static int INT = Types.INTEGER;

	/**
	 * LONG (bigint)
	 */
	public final static int LONG = Types.BIGINT;

	/**
	 * max size of a sqlserver varchar field
	 */
	public static final int MSSQL_MAXVARCHAR_LENGTH = 8000;

	/**
	 * max size of a postgres varchar field
	 */
	public static final int PGSQL_MAXVARCHAR_LENGTH = 8000;

	/**
	 * A java.sql.Types code; the three-argument constructor stores it unchecked, while the other
	 * two constructors leave only one of the supported codes here.
	 */
	private int type;

	/**
	 * Size for character and large-object types, where 0 means no size and renders as MAX; for
	 * DOUBLE it is the total number of digits.
	 */
	private int length;

	/**
	 * Digits after the decimal point, meaningful only for DOUBLE and 0 otherwise; "decimal(12,2)"
	 * gives length 12 and precision 2.
	 */
	private int precision;

	/**
	 * @param text textual type, e.g. "varchar(20)" or "decimal(12,2)"
	 * @throws ParseException
	 */
	public SqlType(String text) throws ParseException {
		super();
		parse(text);
	}

	/**
	 * Takes the values as given, with no mapping or validation, so later rendering depends on the
	 * caller passing a supported code.
	 */
	public SqlType(int type, int length, int precision) throws Exception {
		super();

		this.type = type;
		this.length = length;
		this.precision = precision;
	}

	/**
	 * Maps a JDBC type reported by the given dialect to the supported types.
	 */
	public SqlType(int dialect, int type, int length, int precision) throws Exception {
		super();

		this.type = type;
		this.length = length;
		this.precision = precision;

		// Codes reported by drivers are folded into the supported set: NVARCHAR becomes VARCHAR
		// and BIT becomes BOOLEAN; length and precision are kept as reported.
		switch (type) {
		case Types.NVARCHAR:
			this.type = Types.VARCHAR;
			break;
		case Types.BIT:
			this.type = Types.BOOLEAN;
			break;
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.LONGVARBINARY:
		case Types.CHAR:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.DOUBLE:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.TIMESTAMP:
		case Types.BLOB:
		case Types.CLOB:
			break;

		case Types.LONGVARCHAR:
			// large text columns are reported as LONGVARCHAR
			this.type = Types.CLOB;
			break;

		case Types.NUMERIC:
		case Types.DECIMAL:
			// Length and precision are kept, so a DECIMAL(10,3) column renders back as
			// DECIMAL(10,3) through toSqlString.
			this.type = Types.DOUBLE;
			break;
		default:
			// Thrown out of JdbcCatalog.load as well, so one column of an unlisted type stops
			// loading the whole catalog.
			throw new ParseException("unable to assign type (exception): " + type, 0);
		}
	}

	private void parse(String toParse) throws ParseException {
		if (toParse == null) {
			throw new ParseException("unable to parse sql type: " + toParse, 0);
		}
		int pos;

		// Case and surrounding blanks are ignored, so " short " and "INT" parse like "short" and
		// "int".
		toParse = toParse.toLowerCase();
		toParse = toParse.trim();

		pos = toParse.indexOf('(');
		String containingType = toParse;
		int containingLength = 0;
		int containingPrecision = 0;
		boolean lengthSet = false;
		boolean precisionSet = false;

		// A text starting with "(" keeps the whole text as the type name and ends in the unknown
		// type error.
		if (pos > 0) {
			containingType = toParse.substring(0, pos).trim();
			String args = toParse.substring(pos + 1);
			pos = args.indexOf(')');
			// Empty parentheses such as "varchar()" give pos 0 and fail as a syntax error; any
			// text after the closing parenthesis is ignored.
			if (pos > 0) {
				args = args.substring(0, pos);
				// Tabs are blanked first so that after commas become tabs a split on tab cuts only
				// at commas: "12, 2" becomes "12\t 2" and splits into "12" and " 2", which trim
				// then cleans.
				args = args.replace('\t', ' ');
				args = args.replace(',', '\t');

				// String.split drops trailing empty parts, so "varchar(5,)" yields one part and
				// parses like "varchar(5)".
				String subTypes[] = args.split("\t");
				if (subTypes.length == 1) {
					try {
						containingLength = Integer.parseInt(subTypes[0].trim());
						lengthSet = true;
					} catch (NumberFormatException e) {
						throw new ParseException("unable to parse sql type (number format exception): " + subTypes[0], 0);
					}

				} else if (subTypes.length == 2) {
					try {
						containingLength = Integer.parseInt(subTypes[0].trim());
						containingPrecision = Integer.parseInt(subTypes[1].trim());
						lengthSet = true;
						precisionSet = true;

					} catch (NumberFormatException e) {
						throw new ParseException("unable to parse sql type (number format exception): " + toParse, 0);
					}
				} else {
					throw new ParseException("unable to parse sql type (too many arguments): " + toParse, 0);
				}

			} else {
				throw new ParseException("unable to parse sql type (syntax): " + toParse, 0);
			}
		}
		// deduce type ...
		if (containingType.equals("varchar")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (!lengthSet) {
				throw new ParseException("unable to parse sql type (missing length arg): " + toParse, 0);
			}
			type = Types.VARCHAR;
		} else if (containingType.equals("char")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (!lengthSet) {
				throw new ParseException("unable to parse sql type (missing length arg): " + toParse, 0);
			}
			type = Types.CHAR;
		} else if (containingType.equals("clob")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (!lengthSet) {
				throw new ParseException("unable to parse sql type (missing length arg): " + toParse, 0);
			}
			type = Types.CLOB;
		} else if (containingType.equals("blob")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (!lengthSet) {
				throw new ParseException("unable to parse sql type (missing length arg): " + toParse, 0);
			}
			type = Types.BLOB;
		} else if (containingType.equals("byte")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			type = Types.TINYINT;
		} else if (containingType.equals("short")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			type = Types.SMALLINT;
		} else if (containingType.equals("int")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			type = Types.INTEGER;
		} else if (containingType.equals("long")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			type = Types.BIGINT;
		} else if (containingType.equals("boolean")) {
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			type = Types.BOOLEAN;
		} else if (containingType.equals("decimal")) {
			if (!lengthSet) {
				throw new ParseException("unable to parse sql type (missing length arg): " + toParse, 0);
			}
			if (!precisionSet) {
				throw new ParseException("unable to parse sql type (missing precision arg): " + toParse, 0);
			}
			// Digits after the point cannot exceed total digits: decimal(2,1) passes, decimal(1,2)
			// is rejected.
			if (containingPrecision > containingLength) {
				throw new ParseException("unable to parse sql type (precision: bad value): " + toParse, 0);
			}
			type = Types.DOUBLE;
		} else if (containingType.equals("datetime")) {
			if (lengthSet) {
				throw new ParseException("unable to parse sql type (invalid length arg): " + toParse, 0);
			}
			if (precisionSet) {
				throw new ParseException("unable to parse sql type (invalid precision arg): " + toParse, 0);
			}
			type = Types.TIMESTAMP;
		} else {
			throw new ParseException("unable to parse sql type (unknown type): " + toParse, 0);
		}

		// Length and precision are assigned only after every check has passed.
		length = containingLength;
		precision = containingPrecision;
	}

	/**
	 * Returns the DDL type for the given dialect constant, or null for a code outside the
	 * supported set, which only the three-argument constructor can store.
	 */
	public String toSqlString(int dialect) {
		switch (type) {
		case Types.BIGINT:
			return "BIGINT";
		case Types.LONGVARBINARY:
			// LONGVARBINARY renders as a CLOB, while toText renders it as blob.
			return "CLOB(" + (length == 0 ? "MAX" : "" + length) + ")";
		case Types.BLOB:
			return "BLOB(" + (length == 0 ? "MAX" : "" + length) + ")";
		case Types.CLOB:
			return "CLOB(" + (length == 0 ? "MAX" : "" + length) + ")";
		case Types.CHAR:
			if (dialect == Catalog.MSSQL) {
				// For MSSQL both 0 and lengths above 8000 become MAX, so varchar(9000) renders as
				// VARCHAR(MAX); the same holds for VARCHAR below.
				return "CHAR(" + (length == 0 || length > MSSQL_MAXVARCHAR_LENGTH ? "MAX" : "" + length) + ")";
			} else if (dialect == Catalog.PGSQL) {
				// For PostgreSQL 0 or an oversized length renders as the fixed literal 10485760
				// instead of MAX.
				return "CHAR(" + (length == 0 || length > PGSQL_MAXVARCHAR_LENGTH ? "10485760" : "" + length) + ")";
			}
			return "CHAR(" + (length == 0 ? "MAX" : "" + length) + ")";
		case Types.INTEGER:
			return "INTEGER";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.TINYINT:
			// Derby and PostgreSQL get SMALLINT for TINYINT, as they do for BOOLEAN below.
			if (dialect == Catalog.DERBY || dialect == Catalog.PGSQL) {
				return "SMALLINT";
			}
			return "TINYINT";

		case Types.VARCHAR:
			if (dialect == Catalog.MSSQL) {
				return "VARCHAR(" + (length == 0 || length > MSSQL_MAXVARCHAR_LENGTH ? "MAX" : "" + length) + ")";
			} else if (dialect == Catalog.PGSQL) {
				return "VARCHAR(" + (length == 0 || length > PGSQL_MAXVARCHAR_LENGTH ? "10485760" : "" + length) + ")";
			}
			return "VARCHAR(" + (length == 0 ? "MAX" : "" + length) + ")";
		case Types.DOUBLE:
			// Renders for every dialect, e.g. length 12 and precision 2 give DECIMAL(12,2).
			return "DECIMAL(" + length + "," + precision + ")";

		case Types.TIMESTAMP:
			if (dialect == Catalog.DERBY || dialect == Catalog.PGSQL) {
				return "TIMESTAMP";
			} else if (dialect == Catalog.MYSQL || dialect == Catalog.MARIADB) {
				// MySQL and MariaDB get DATETIME(3); any dialect not named here gets plain
				// DATETIME.
				return "DATETIME(3)";
			} else {
				return "DATETIME";
			}
		case Types.BOOLEAN:
			if (dialect == Catalog.DERBY || dialect == Catalog.PGSQL) {
				return "SMALLINT";
			} else {
				return "BIT";
			}

		default:
			return null;
		}
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return the precision
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * Prints Derby renderings of sample texts to stderr, e.g. "varchar  (0)" gives VARCHAR(MAX),
	 * "byte" gives SMALLINT and "decimal  (2,1)" gives DECIMAL(2,1).
	 */
	public static void main(String args[]) {
		try {
			System.err.println(new SqlType("int").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("varchar  (2)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("clob  (2)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("blob  (0)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("varchar  (2921)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("varchar  (0)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("boolean").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("byte").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("long").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("decimal  (2,1)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("decimal   (12,2)").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType(" short ").toSqlString(Catalog.DERBY));
			System.err.println(new SqlType("int  ").toSqlString(Catalog.DERBY));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the textual type, as parsed by SqlType(String)
	 */
	public String toText() {
		// Produces the text form that parse accepts, so varchar(0) round-trips as "varchar(0)";
		// the default branch renders CLOB and any unlisted code as clob.
		switch (type) {
		case Types.INTEGER:
			return "int";
		case Types.BIGINT:
			return "long";
		case Types.SMALLINT:
			return "short";
		case Types.TINYINT:
			return "byte";
		case Types.BOOLEAN:
			return "boolean";
		case Types.TIMESTAMP:
			return "datetime";
		case Types.DOUBLE:
			return "decimal(" + length + "," + precision + ")";
		case Types.VARCHAR:
			return "varchar(" + length + ")";
		case Types.CHAR:
			return "char(" + length + ")";
		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "blob(" + length + ")";
		default:
			return "clob(" + length + ")";
		}
	}

	/**
	 * @return a readable string for compare
	 */
	public String toCompareString() {
		// Built on the Derby rendering, so types Derby maps alike compare equal: byte, short and
		// boolean all give SMALLINT.
		if (type == Types.DOUBLE) {
			return "SqlType [derbySQL=" + toSqlString(Catalog.DERBY) + ", length=" + length + ", precision=" + precision + "]";
		} else {
			return "SqlType [derbySQL=" + toSqlString(Catalog.DERBY) + "]";
		}
	}

}
