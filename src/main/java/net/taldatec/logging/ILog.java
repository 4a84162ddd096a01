package net.taldatec.logging;

/**
 * Protokoll, das Transaktionen übergeben werden kann.
 */
public interface ILog {
}
