/*
 * Runs an ordered list of UpdateServices as one bootstrap. conduct calls applies and then apply.
 * applies asks every service whether it applies and removes from the list those that don't, as
 * long as none before them applied, recording each removed one in a second list. apply then runs
 * every service still in the list, in list order. Because applies changes the list, it has to run
 * before apply for that pruning to happen.
 */
package nl.zendatix.latimpl.dbmgmt;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import nl.zendatix.lat.dbmgmt.BootstrapService;
import nl.zendatix.lat.dbmgmt.UpdateException;
import nl.zendatix.lat.dbmgmt.UpdateService;
import nl.zendatix.latimpl.core.LatServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ListBootstrapSrv extends LatServiceImpl
implements BootstrapService {

	private static final Log LOG = LogFactory
			.getLog(ListBootstrapSrv.class);
	
	private List<UpdateService> mUpdateServices;
	/**
	 * Collects the services removed by cleanout.
	 */
	private List<UpdateService> mCleanedOut;
	
	public List<UpdateService> getUpdateServices() {
		return mUpdateServices;
	}

	public void setUpdateServices(List<UpdateService> updtServices) {
		mUpdateServices = updtServices;
	}
	
	public void addUpdateService (UpdateService aeSrv) {
		if (mUpdateServices == null) {
			mUpdateServices = new Vector<UpdateService>();
		}
		mUpdateServices.add(aeSrv);
	}
	
	private Iterator<UpdateService> getUpdtIterator () {
		
		if (mUpdateServices != null) {
			
			return mUpdateServices.iterator();
		}
		
		// Null signals that no list was ever set; callers test for it.
		return null;
	}

	@SuppressWarnings("unchecked")
	private void cleanout(
			UpdateService target, Iterator holder) {

		LOG.info("cleaning out outdated UpdateService " 
				+ target.getInfo());
		if (mCleanedOut == null) {
			mCleanedOut = new Vector<UpdateService>();
		}
		mCleanedOut.add(target);
		// Removes the element from the configured list itself, so that list must support
		// Iterator.remove; a fixed-size list throws UnsupportedOperationException.
		holder.remove();
	}

	public void conduct () {
		LOG.info("conducting " + getInfo());
		if (applies()) {
			apply();
		}
	}
	
	/* services that do not apply are cleaned out, as long as no
	 * applying service has been found before them */
	public boolean applies() {
		boolean result = false;
		Iterator<UpdateService> iter = getUpdtIterator();
		// Every service's applies() is called. Example: with A (no), B (yes), C (no), A is
		// removed, B sets the result, and C is kept because a service before it applied.
		while (iter != null && iter.hasNext()) {
			UpdateService srv = iter.next();
			if (!srv.applies()) {
				if (!result) {
					cleanout(srv, iter);
				}
			} else {
				result = true;
			}			
		}
		return result;
	}
	
	public void apply() {
		
		LOG.info("applying update-services...");
		
		boolean isOwn = false;
		
		Iterator<UpdateService> iter = getUpdtIterator();
		
		// Throws UpdateException when no list was configured.
		if (iter == null) {
			if (!isOwn) {
				throw new UpdateException("found no UpdateServices to apply");
			}
			LOG.info("found no furhter UpdateServices to apply");
			return;
		}
			
		// Every remaining service is applied, including ones after the first applicable service
		// that answered no; in the example above both B and C run.
		while (iter.hasNext()) {
			UpdateService srv = iter.next();
			LOG.info("applying UpdateService " + srv.getInfo());
			srv.apply();
		}
		
		LOG.info("...update-services applied.");
	}
	

	public boolean isEmpty() {
		return (mUpdateServices != null ?
			mUpdateServices.isEmpty() : true);
	}

	public Integer size () {
		// Reports zero when no list is set; a set but empty list also gives 0.
		return (mUpdateServices != null ?
				mUpdateServices.size() : new Integer(0));
	}
	
}
