/*
 * Splits a SQL script into statements and classifies each one by a DML or DDL keyword. getSQLs
 * first blanks out comments and masks semicolons inside quoted literals, then splits on ';' and
 * hands each piece to extractSQL. extractSQL restores the masked semicolons and wraps the piece in
 * an SQLObject whose type is the index of the keyword group that matched. Pieces with no keyword,
 * such as whitespace between statements, are dropped.
 */
package de.mibetix.db;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractSQLsSimple
{
	/**
	 * Group 1 is a single-quoted literal, group 2 a line comment and group 3 a block comment;
	 * removeCommentsAndReplaceSemicolonInText branches on these group numbers.
	 */
	private final String pattern = "(\\'.*?\\')|(--.*)|(\\/\\*[\\s\\S]*?\\*\\/)";
	/**
	 * Groups 1 to 7 must stay in the same order as the SQLObject type constants, because
	 * extractSQL uses the group index as the type.
	 */
	private final String sqlPattern = "(SELECT\\b(?:\\s|\\n)*?)|(UPDATE\\b(?:\\s|\\n)*?)|(INSERT\\b(?:\\s|\\n)*?)|(DROP\\b(?:\\s|\\n)*?)|(CREATE\\b(?:\\s|\\n)*?)|(DELETE\\b(?:\\s|\\n)*?)|(ALTER\\b(?:\\s|\\n)*?)";

	/**
	 * getSQLs zerlegt einen SQL Text in einzelne SQL Anweisungen
	 * @param sql String
	 */
	public ArrayList<SQLObject> getSQLs(String sql)
	{
		Pattern regExpPattern = Pattern.compile(pattern);
		ArrayList<SQLObject> listSqls = new ArrayList<SQLObject>();
		String sqls = removeCommentsAndReplaceSemicolonInText(regExpPattern, sql) + ";";
		String[] sqlsSplit = sqls.split(";");

		SQLObject sqlObj = null;
		for (String sqlSplit : sqlsSplit)
		{
			sqlObj = extractSQL(sqlSplit);
			if (sqlObj != null) listSqls.add(sqlObj);
		}
		return listSqls;
	}

	
	private String removeCommentsAndReplaceSemicolonInText(Pattern regExpPattern, String sql)
	{
		StringBuilder stringBuilder = new StringBuilder(sql);
		Matcher matcher = regExpPattern.matcher(stringBuilder);
		String replaceSemicolon = "_Semicolon_";
		int pos = 0;
		// jeden Treffer an Ort und Stelle ersetzen, dahinter weitersuchen
		while (matcher.find(pos)) {
			if (matcher.group(1) != null) {
				int offset = 0;
				// Each ';' becomes the 11-character marker, so offset grows by 10 per hit and
				// extends the loop bound. For example, 'a;b' at 0..5 grows to 15 characters and
				// pos becomes 5+10=15.
				for (int i = matcher.start(1); i < matcher.end(1) + offset; ++i)
				{
					if (stringBuilder.charAt(i) == ';')
					{
						stringBuilder = stringBuilder.replace(i, i + 1, replaceSemicolon);
						offset += replaceSemicolon.length() - 1;
					}
				}
				pos = matcher.end(1) + offset;
			}
			else if (matcher.group(3) != null) {
				// A comment becomes one space, so tokens on both sides stay separated; the search
				// resumes right after that space.
				stringBuilder = stringBuilder.replace(matcher.start(3), matcher.end(3), " ");
				pos = matcher.start(3) + 1;
			}
			else if (matcher.group(2) != null) {
				stringBuilder = stringBuilder.replace(matcher.start(2), matcher.end(2), " ");
				pos = matcher.start(2) + 1;
			}
		}
		return stringBuilder.toString();
	}

	private SQLObject extractSQL(String possibleSql)
	{
		Pattern pattern = Pattern.compile(sqlPattern, Pattern.CASE_INSENSITIVE);
		SQLObject sql = null;
		Matcher matcher = pattern.matcher(possibleSql);
		// find takes the leftmost keyword anywhere in the piece, so "INSERT INTO t SELECT ..."
		// gets type 3 (INSERT).
		if (matcher.find())
		{
			for (int i = 1; i <= matcher.groupCount(); i++)
			{
				if (matcher.group(i) != null)
				{
					sql = new SQLObject(i, possibleSql.replaceAll("_Semicolon_", ";"));
					break;
				}
			}
		}
		return sql;
	}

	public class SQLObject
	{
		public static final int SelectType = 1;
		public static final int UpdateType = 2;
		public static final int InsertType = 3;
		public static final int DropType = 4;
		public static final int CreateType = 5;
		public static final int DeleteType = 6;
		public static final int AlterType = 7;
		private int sqlType;
		private String sql;

		public SQLObject(int sqlType, String sql)
		{
			this.sqlType = sqlType;
			this.setSql(sql);
		}

		public int getSqlType()
		{
			return this.sqlType;
		}

		public String getSql()
		{
			return this.sql;
		}

		private void setSql(String sql)
		{
			// Strips at most one trailing semicolon.
			if (sql.endsWith(";"))
			{
				this.sql = sql.substring(0, sql.length() - 1);
			} else
			{
				this.sql = sql;
			}
		}
	}
}
