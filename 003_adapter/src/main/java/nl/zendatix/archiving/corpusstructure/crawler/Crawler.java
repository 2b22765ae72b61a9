/*
 * Starts normal or bootstrap crawls at a root URI, with flags to read everything and to trigger
 * AMS recalculation, failing with CrawlerException; also offers a URI-keyed dead-link store,
 * crawl-event listener registration and configuration by properties.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

import nl.zendatix.archiving.corpusstructure.core.ExtendedCorpusNode;

/**
 * Business view of the crawler bean for the hosting application.
 */
public interface Crawler {

    void startCrawler(URI rootNode, HandlerUtilities utils, boolean readAll, boolean triggerAmsRecalculation) throws CrawlerException;

    void startBootstrapCrawler(URI rootNode, HandlerUtilities utils, boolean readAll, boolean triggerAmsRecalculation) throws CrawlerException;

    Map<URI, ExtendedCorpusNode> getDeadLinkStore();

    void addCrawlerEventListener(CrawlerEventListener e);

    void removeCrawlerEventListener(CrawlerEventListener e);

    void configure(Properties properties);
}
