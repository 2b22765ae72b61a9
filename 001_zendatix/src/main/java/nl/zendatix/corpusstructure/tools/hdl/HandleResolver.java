package nl.zendatix.corpusstructure.tools.hdl;

import java.net.URL;

/**
 *
 * An interface that should be implemented by all Handle resolving classes
 *
 */
public interface HandleResolver {

    /**
     * Implementations report failures as unchecked RuntimeException.
     */
    public URL resolve(String handle) throws RuntimeException;
}
