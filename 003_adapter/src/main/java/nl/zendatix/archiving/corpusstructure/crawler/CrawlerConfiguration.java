/*
 * Supplies the crawler's archive and access-context properties, a handler per type name, the
 * mapping from HTTP roots to local file roots, and the host's application and database settings.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.zendatix.archiving.corpusstructure.service.ApplicationSettings;
import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;

/**
 * Configuration of the crawler bean.
 */
public interface CrawlerConfiguration {

    Properties getArchiveProperties() throws URISyntaxException;

    HandlerUtilities getHandler(String type);

    Map<String, List<String>> getHttpToLocalFsMappings();

    ApplicationSettings getApplicationSettigs();

    Properties getAacProperties();

    DatabaseSettings getDbSettings();
}
