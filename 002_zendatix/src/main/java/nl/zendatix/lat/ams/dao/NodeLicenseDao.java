package nl.zendatix.lat.ams.dao;

import java.util.List;

import nl.zendatix.lat.ams.model.License;
import nl.zendatix.lat.ams.model.NodeLicense;

/**
 * Keeps the licenses and the licenses laid on nodes.
 */
public interface NodeLicenseDao {

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no license with this id
     */
    License getLicense(Integer id);

    List<NodeLicense> getNodeLicenses(Integer nodeID);

    void save(List<NodeLicense> nodeLicenses);

    void delete(List<NodeLicense> nodeLicenses);
}
