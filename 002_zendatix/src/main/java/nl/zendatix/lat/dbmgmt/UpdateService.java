package nl.zendatix.lat.dbmgmt;

import nl.zendatix.lat.core.LatService;

/**
 * A database update step: it tells whether it applies and applies itself.
 */
public interface UpdateService extends LatService {

	String getInfo();

	boolean applies();

	void apply();
}
