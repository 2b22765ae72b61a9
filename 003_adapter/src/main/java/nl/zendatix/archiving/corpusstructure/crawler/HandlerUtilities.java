/*
 * Member-less type passed to crawl starts and returned per handler type.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

public interface HandlerUtilities {
}
