package nl.zendatix.lat.ams.service;

import java.util.List;

import nl.zendatix.lat.ams.model.License;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.core.LatService;
import nl.zendatix.lat.fabric.Node;
import nl.zendatix.lat.fabric.NodeID;

/**
 * Manages the licenses laid on nodes.
 */
public interface LicenseService extends LatService {

    License getLicense(Integer id);

    /** a new, unsaved NodeLicense of the license on the node */
    NodeLicense newNodeLicense(Node node, License license);

    void save(List<NodeLicense> nodeLicenses);

    List<NodeLicense> getNodeLicenses(NodeID id);

    void delete(List<NodeLicense> nodeLicenses);

    /** the URL where the license text can be read */
    String getLicenseLink(License license);
}
