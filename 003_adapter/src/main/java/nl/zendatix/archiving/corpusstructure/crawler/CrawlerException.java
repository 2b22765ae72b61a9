/*
 * Checked exception the crawl start methods declare, built with a message and a cause.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

public class CrawlerException extends Exception {

    public CrawlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
