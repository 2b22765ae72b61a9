package nl.zendatix.lat.dbmgmt;

/**
 * Brings a database up to date through a list of update steps.
 */
public interface BootstrapService extends UpdateService {
}
