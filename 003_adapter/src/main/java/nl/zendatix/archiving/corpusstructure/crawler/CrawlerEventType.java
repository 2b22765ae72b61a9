/*
 * Statuses a CrawlerEvent carries: a crawl's start, progress, success or crash.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

public enum CrawlerEventType {

    STARTED, PROCESSING, SUCCESS, CRASHED
}
