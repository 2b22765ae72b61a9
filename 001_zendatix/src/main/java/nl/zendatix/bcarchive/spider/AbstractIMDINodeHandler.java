package nl.zendatix.bcarchive.spider;

/**
 * Base class of the IMDI tree spider listeners.
 */
public abstract class AbstractIMDINodeHandler implements IMDINodeHandler {
}
