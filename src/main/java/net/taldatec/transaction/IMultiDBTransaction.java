/*
 * A contract for work done over two JDBC connections that share a cache and a log. It returns a
 * serializable result or throws TransactException.
 */
package net.taldatec.transaction;

import java.io.Serializable;
import java.sql.Connection;

import net.taldatec.logging.ILog;

/**
 * Transaktionen über mehrere Datenbanken
 * 
 */
public interface IMultiDBTransaction {

	Serializable executeSQL2(Connection c, Connection c2, Cache cache, ILog log) throws TransactException;
}
