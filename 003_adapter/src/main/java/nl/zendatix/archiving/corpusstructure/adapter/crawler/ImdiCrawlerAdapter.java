/*
 * Drives the archive crawler tool through the Crawler interface. Each start method builds
 * ArchiveCrawlerProperties from configuration (database JNDI name, optional AMS URL, optional
 * metadata search URL), sets the top node and crawl flags, and then calls start(). That method
 * creates a fresh ArchiveCrawler, registers a listener and runs it. The tool's text messages are
 * translated into STARTED, SUCCESS or PROCESSING events on the shared eventHandler, and any
 * exception that reaches a start method's catch block becomes a CRASHED event followed by a
 * CrawlerException. Listeners must be added before a start call to receive its events.
 */
package nl.zendatix.archiving.corpusstructure.adapter.crawler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.adapter.NodeUriUtils;
import nl.zendatix.archiving.corpusstructure.core.ExtendedCorpusNode;
import nl.zendatix.archiving.corpusstructure.crawler.Crawler;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerConfiguration;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEvent;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEventHandler;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEventListener;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEventType;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerException;
import nl.zendatix.archiving.corpusstructure.crawler.HandlerUtilities;
import nl.zendatix.archiving.corpusstructure.service.ApplicationSettings;
import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;
import nl.zendatix.corpusstructure.tools.ArchiveCrawler;
import nl.zendatix.corpusstructure.tools.ArchiveCrawlerProperties;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ImdiCrawlerAdapter implements Crawler {

    private final static Logger logger = LoggerFactory.getLogger(ImdiCrawlerAdapter.class);
    @EJB
    protected CrawlerConfiguration config;
    @EJB
    protected NodeUriUtils nodeUriUtils;
    /**
     * Replaced on every start() call, so only the most recently started crawler is held.
     */
    private ArchiveCrawler crawler;

    /**
     * Created once per bean instance; listeners added through addCrawlerEventListener receive
     * events from every crawl this instance starts.
     */
    private final CrawlerEventHandler eventHandler = new CrawlerEventHandler();

    /**
     * Combines the database and service settings, then turns the progress monitor off and
     * certificate verification on.
     */
    protected ArchiveCrawlerProperties createDefaultProperties(boolean triggerAmsRecalculation) {
        final ArchiveCrawlerProperties crawlerProperties = new ArchiveCrawlerProperties();
        addDbConnectionProperties(crawlerProperties);
        addServiceProperties(crawlerProperties, triggerAmsRecalculation);

        crawlerProperties.setProgressMonitor(null);
        crawlerProperties.setVerifyCertificate(true);

        return crawlerProperties;

    }

    protected void addDbConnectionProperties(ArchiveCrawlerProperties crawlerProperties) {
        final DatabaseSettings settings = config.getDbSettings();

        crawlerProperties.setDbname(settings.getDatabaseJndiName());
        // Only the JNDI name identifies the database; user and password are left null.
        crawlerProperties.setUser(null);
        crawlerProperties.setPasswd(null);

        logger.debug("Connecting to database: [{}]", settings.getDatabaseJndiName());
    }

    protected void addServiceProperties(ArchiveCrawlerProperties crawlerProperties, boolean triggerAmsRecalculation) {
        final ApplicationSettings settings = config.getApplicationSettigs();

        // The AMS URL is set only when recalculation is requested; otherwise that property keeps
        // whatever default ArchiveCrawlerProperties has.
        if (triggerAmsRecalculation) {
            logger.debug("Configured ams url: [{}]", settings.getAmsUrl());
            crawlerProperties.setAmsURL(settings.getAmsUrl());
        } else {
            logger.debug("No ams recalculation configued");
        }

        // The presence of a metadata search URL alone switches the simple search index on; a null
        // URL switches it off explicitly.
        if (settings.getMetadataSearchUrl() != null) {
            crawlerProperties.setSimpleSearchIndex(true);
            crawlerProperties.setMdSearchServletURL(settings.getMetadataSearchUrl());
            logger.debug("Md search index update configued with url: [{}]", settings.getMetadataSearchUrl());
        } else {
            crawlerProperties.setSimpleSearchIndex(false);
            logger.debug("No md search index update configued");

        }
    }

    /*
     Check whether the proposed root link corresponds to a root node on the server.
     */
    protected OurURL checkRootNodeBootstrap(URI rootNode) throws MalformedURLException {
        // new File(URI) accepts only an absolute file URI, so an http URI throws
        // IllegalArgumentException here, which startBootstrapCrawler wraps into a
        // CrawlerException.
        final File f = new File(rootNode);
        if (f.exists()) {
            return new OurURL(rootNode.toURL());

        }
        // A missing root file is reported as IllegalStateException and is likewise caught and
        // wrapped by startBootstrapCrawler.
        throw new IllegalStateException("Root node does not exist");
    }

    @Override
    public void startCrawler(URI rootNode, HandlerUtilities utils, boolean readAll, boolean triggerAmsRecalculation) throws CrawlerException {
        try {
            final ArchiveCrawlerProperties crawlerProperties = createDefaultProperties(triggerAmsRecalculation);

            // Normal crawls convert the root through nodeUriUtils without checking the local file
            // system, unlike the bootstrap path, which requires the file to exist.
            final OurURL root = this.nodeUriUtils.uriToOurURLFile(rootNode);
            crawlerProperties.setTopNodeURL(root);
            crawlerProperties.setBootstrap(false);
            crawlerProperties.setFollowHTTP(true);
            crawlerProperties.setCheckHTTP(true);
            // readAll is passed straight through as the always-update flag.
            crawlerProperties.setAlwaysUpdateImdi(readAll);

            final ApplicationSettings settings = config.getApplicationSettigs();

            logger.trace("Crawler \"ArchiveRoots\" configuration:");
            logger.trace(settings.getArchiveName());
            logger.trace(settings.getPrefixes());
            logger.trace(settings.getAmsUrl());
            logger.trace(settings.getAmsUrl());
            logger.trace(settings.getHttpRoot());
            logger.trace(settings.getLocalFsRoot());
            logger.trace(settings.getTypeCheckerConfigurationFile());

            start(crawlerProperties);
        } catch (Exception ex) {
            // Every exception, including one from a malformed root or from start(), reaches
            // listeners as CRASHED before being rethrown wrapped.
            eventHandler.fireCrawlerEvent(new CrawlerEvent(CrawlerEventType.CRASHED, ex));
            throw new CrawlerException("Incorrect root node URI", ex);
        }
    }

    @Override
    public void startBootstrapCrawler(URI rootNode, HandlerUtilities utils, boolean readAll, boolean triggerAmsRecalculation) throws CrawlerException {
        try {
            final ArchiveCrawlerProperties crawlerProperties = createDefaultProperties(triggerAmsRecalculation);

            final OurURL root = checkRootNodeBootstrap(rootNode);
            crawlerProperties.setTopNodeURL(root);
            // Bootstrap mode on, with the root first validated by checkRootNodeBootstrap.
            crawlerProperties.setBootstrap(true);
            crawlerProperties.setFollowHTTP(true);
            crawlerProperties.setCheckHTTP(true);
            crawlerProperties.setAlwaysUpdateImdi(readAll);
            start(crawlerProperties);
        } catch (Exception ex) {
            eventHandler.fireCrawlerEvent(new CrawlerEvent(CrawlerEventType.CRASHED, ex));
            throw new CrawlerException("Incorrect root node URI", ex);
        }

    }

    @Override
    public Map<URI, ExtendedCorpusNode> getDeadLinkStore() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addCrawlerEventListener(CrawlerEventListener e) {
        // Listeners live in the shared eventHandler, which both start() and the catch blocks fire
        // into.
        eventHandler.addCrawlerEventListener(e);
    }

    @Override
    public void removeCrawlerEventListener(CrawlerEventListener e) {
    }

    public void configure(Properties properties) {
    }

    protected void start(ArchiveCrawlerProperties crawlerProperties) {
        // A new crawler per run, so this run's listener is attached to this run's crawler only.
        crawler = new ArchiveCrawler(crawlerProperties);

        crawler.addEventListener(new ArchiveCrawler.CrawlerEventListener() {

            @Override
            public void handleCrawlerEvent(nl.zendatix.corpusstructure.tools.CrawlerEvent ce) {
                logger.debug("{}, source = {}", ce.getMsg(), ce.getSource());
                // Matching is done on the lowercased message: one beginning with "archivecrawler:
                // starting" maps to STARTED, one containing "database closed" maps to SUCCESS, and
                // all others to PROCESSING. For example "ArchiveCrawler: Starting crawl" becomes
                // STARTED.
                final String msg = ce.getMsg().toLowerCase();
                if (msg.startsWith("archivecrawler: starting")) {
                    logger.info("Imdi crawler started");
                    eventHandler.fireCrawlerEvent(new CrawlerEvent(CrawlerEventType.STARTED, ce.getMsg()));
                } else if (msg.contains("database closed")) {
                    logger.info("Imdi crawler finished");
                    eventHandler.fireCrawlerEvent(new CrawlerEvent(CrawlerEventType.SUCCESS, ce.getMsg()));
                } else {
                    eventHandler.fireCrawlerEvent(new CrawlerEvent(CrawlerEventType.PROCESSING, ce.getMsg()));
                }
            }
        });
        // Runs only after the listener is attached, so the starting message can still be turned
        // into a STARTED event.
        crawler.runCrawler();
    }

}
