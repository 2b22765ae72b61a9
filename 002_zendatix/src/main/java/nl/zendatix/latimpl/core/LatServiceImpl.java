package nl.zendatix.latimpl.core;

import nl.zendatix.lat.core.LatService;

/**
 * Base class of the service implementations.
 */
public abstract class LatServiceImpl implements LatService {
}
