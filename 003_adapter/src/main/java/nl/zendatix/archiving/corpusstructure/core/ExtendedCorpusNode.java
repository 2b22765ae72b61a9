/*
 * Member-less type that Crawler's dead-link store uses for its values.
 */
package nl.zendatix.archiving.corpusstructure.core;

public interface ExtendedCorpusNode {
}
