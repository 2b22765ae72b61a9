/*
 * Supplies crawler configuration from injected application and database settings. Its main work is
 * pairing HTTP roots with local file system roots, both read as comma-separated settings and
 * matched by position. The pairing is built on the first call and cached. getAacProperties then
 * takes the first pair, the first handle prefix and the archive name to build the ArchiveRoots
 * properties, logging each one.
 */
package nl.zendatix.archiving.corpusstructure.adapter.crawler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.crawler.CrawlerConfiguration;
import nl.zendatix.archiving.corpusstructure.crawler.HandlerUtilities;
import nl.zendatix.archiving.corpusstructure.service.ApplicationSettings;
import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context parameters based configuration for crawler
 */
@Stateless
public class ImdiCrawlerConfiguration implements CrawlerConfiguration {

    private final static Logger logger = LoggerFactory.getLogger(ImdiCrawlerConfiguration.class);

    @EJB
    private ApplicationSettings settings;
    @EJB
    private DatabaseSettings dbSettings;
    /**
     * Built lazily by getHttpToLocalFsMappings and kept for the bean's lifetime; its iteration
     * order follows the order of the http root setting.
     */
    private Map<String, List<String>> mappings;

    @Override
    public Properties getArchiveProperties() throws URISyntaxException {
        final Properties archiveProperties = new Properties();
        return archiveProperties;
    }

    @Override
    public HandlerUtilities getHandler(String type) {
        return null;
    }

    @Override
    public Map<String, List<String>> getHttpToLocalFsMappings() {
        // Built once; later calls return the cached map without reading the settings again.
        if (this.mappings == null) {
            this.mappings = new LinkedHashMap<>();

            if (settings.getHttpRoot() == null) {
                throw new IllegalStateException("You must specify at least one http root");
            }

            if (settings.getLocalFsRoot() == null) {
                throw new IllegalStateException("You must specify at least one local fs root");
            }

            // Pairing is positional: "h1,h2" with "/d1,/d2" maps h1 to /d1 and h2 to /d2. No
            // trimming is done, so a space after a comma stays part of the value.
            final String[] httpRoots = settings.getHttpRoot().split(",");
            final String[] localFsRoots = settings.getLocalFsRoot().split(",");

            if (httpRoots.length != localFsRoots.length) {
                throw new IllegalStateException("Httproots length doesn't match local fs roots length: "
                        + httpRoots.length + " != " + localFsRoots.length);
            }

            // A repeated HTTP root collects all its local roots in one list: "h1,h1" with
            // "/d1,/d2" gives h1 -> [/d1, /d2].
            for (int i = 0; i < httpRoots.length; i++) {
                final String key = httpRoots[i];
                List<String> list = new ArrayList<>();
                if (this.mappings.containsKey(key)) {
                    //Need to support multiple http <-> local fs
                    list = this.mappings.get(key);

                }
                list.add(localFsRoots[i]);
                mappings.put(httpRoots[i], list);
            }
        }

        return this.mappings;
    }

    protected List<String> getPrefixes() {
        final List<String> prefixes = new ArrayList<>();
        // Splits the prefixes setting on commas, keeping their order; a null setting throws
        // NullPointerException.
        for (String prefix : getApplicationSettigs().getPrefixes().split(",")) {
            prefixes.add(prefix);
        }
        return prefixes;
    }

    @Override
    public ApplicationSettings getApplicationSettigs() {
        return settings;
    }

    @Override
    public Properties getAacProperties() {
        final ApplicationSettings settings = getApplicationSettigs();
        //Only the first mapping is used
        final Map<String, List<String>> mappings = getHttpToLocalFsMappings();
        // Takes the first inserted HTTP root and the first local root in its list; with the
        // mapping above that is h1 and /d1, and both the UNIX and WINDOWS roots get that same
        // value.
        final String firstHttpRoot = mappings.keySet().iterator().next();
        final String firstLocalFsRoot = mappings.get(firstHttpRoot).get(0);

        final Properties aacProps = new Properties();
        aacProps.setProperty("UNIX_ARCHIVE_ROOT", firstLocalFsRoot);
        aacProps.setProperty("WINDOWS_ARCHIVE_ROOT", firstLocalFsRoot);
        aacProps.setProperty("HTTP_ARCHIVE_ROOT", firstHttpRoot);
        // Only the first handle prefix is used.
        aacProps.setProperty("HANDLE_PREFIX", getPrefixes().get(0));
        aacProps.setProperty("ARCHIVE_NAME", settings.getArchiveName());

        logger.info("Generating ArchiveRoots properties from context parameters");
        // Logs every generated property at info level before returning them.
        final Enumeration keyValueEnum = aacProps.propertyNames();
        while (keyValueEnum.hasMoreElements()) {
            final String name = (String) keyValueEnum.nextElement();
            final String value = aacProps.getProperty(name);
            logger.info("Property: {}={}", name, value);
        }

        return aacProps;
    }

    @Override
    public DatabaseSettings getDbSettings() {
        return dbSettings;
    }

}
