package nl.zendatix.lat.fabric;

/**
 * An archive node known to access management.
 */
public interface Node {

    NodeID getID();
}
