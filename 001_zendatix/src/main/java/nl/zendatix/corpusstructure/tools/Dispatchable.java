/*
 * Marks a log source by exposing the logger its messages use.
 */
package nl.zendatix.corpusstructure.tools;

import org.slf4j.Logger;

public interface Dispatchable {

    public Logger getLogger();
}
