/*
 * Reads a whole script file as UTF-8, splits it with ExtractSQLsSimple and runs the statements in
 * order, each on its own Statement that is closed right after. A failing statement throws and
 * stops the rest; no rollback is attempted here.
 */
package net.mibetix.dbtool.script;

import de.mibetix.db.ExtractSQLsSimple;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Fuehrt die Anweisungen einer SQL-Skriptdatei aus.
 */
public class SqlScriptExecutor {

	public void executeScripts(Connection c, File file) throws Exception {
		String script = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		for (ExtractSQLsSimple.SQLObject sql : new ExtractSQLsSimple().getSQLs(script)) {
			try (Statement s = c.createStatement()) {
				s.execute(sql.getSql());
			}
		}
	}
}
