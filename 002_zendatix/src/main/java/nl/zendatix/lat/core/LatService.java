package nl.zendatix.lat.core;

/**
 * Marker of the services of the language archive tools.
 */
public interface LatService {
}
