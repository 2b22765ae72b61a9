package nl.zendatix.lat.fabric;

/**
 * The id of an archive node MPI&lt;n&gt;#.
 */
public interface NodeID {

    /** the number n */
    Integer getMpiNumericID();
}
