/*
 * Exposes the versioning database as a stateless EJB. Each call creates a VersioningAPIImpl from
 * the injected JNDI name, forwards the call with its arguments unchanged and closes the delegate
 * through try-with-resources. No delegate outlives a call, so close has nothing to release.
 */
package nl.zendatix.archiving.corpusstructure.adapter.db.ee;

import java.sql.Timestamp;
import java.util.Vector;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;
import nl.zendatix.versioning.manager.VersioningAPI;
import nl.zendatix.versioning.manager.VersioningAPIImpl;

/**
 * Database adapter which uses the new connection resources obtained from an
 * application server.
 *
 */
@Stateless
public class EEVersioningApi implements VersioningAPI {

    @EJB
    private DatabaseSettings settings;

    /**
     * Builds a new delegate per call from the settings' JNDI name, with both remaining arguments
     * null, and the caller must close it.
     */
    private VersioningAPI getAodb() {
        return new VersioningAPIImpl(settings.getDatabaseJndiName(), null, null);
    }

    @Override
    public boolean getStatus(String what) {
        // The returned value is computed before the delegate closes, and close runs even when the
        // delegated call throws.
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getStatus(what);
        }
    }

    /**
     * Every other method already closes its own delegate, so no resource is left here to release.
     */
    @Override
    public void close() {
        // not effective in this instance
    }

    /**
     * Write calls such as this one and setVersionStatus each use their own delegate, so no two
     * calls share one delegate instance.
     */
    @Override
    public boolean addNewVersionOf(String oldNodeId, String newNodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.addNewVersionOf(oldNodeId, newNodeId);
        }
    }

    @Override
    public boolean setVersionStatus(String nodeId, boolean retired) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.setVersionStatus(nodeId, retired);
        }
    }

    @Override
    public boolean isRetired(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.isRetired(nodeId);
        }
    }

    @Override
    public String getOldestVersion(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getOldestVersion(nodeId);
        }
    }

    @Override
    public String getOlderVersion(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getOlderVersion(nodeId);
        }
    }

    @Override
    public String getNewestVersion(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getNewestVersion(nodeId);
        }
    }

    @Override
    public String getNewerVersion(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getNewerVersion(nodeId);
        }
    }

    /**
     * The raw Vector from the delegate is returned as is, with no element typing applied here.
     */
    @Override
    public Vector listAllVersions(boolean retired) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.listAllVersions(retired);
        }
    }

    @Override
    public Vector getAllVersions(String nodeId, boolean showRetired) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getAllVersions(nodeId, showRetired);
        }
    }

    @Override
    public Timestamp getDateOfVersion(String nodeId) {
        try (final VersioningAPI versionDb = getAodb()) {
            return versionDb.getDateOfVersion(nodeId);
        }
    }

}
