package nl.zendatix.archiving.corpusstructure.service;

/**
 * Database settings, supplied by the hosting application.
 */
public interface DatabaseSettings {

    String getDatabaseJndiName();
}
