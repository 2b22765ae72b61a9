package nl.zendatix.archiving.corpusstructure.crawler;

/**
 * Receives the events of the crawls started on a crawler.
 */
public interface CrawlerEventListener {

    void handleCrawlerEvent(CrawlerEvent event);
}
