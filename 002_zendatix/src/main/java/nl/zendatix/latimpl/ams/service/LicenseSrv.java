/*
 * Service layer over the node license dao: most methods pass straight through, converting a NodeID
 * to its MPI number where the dao expects an integer. newNodeLicense only builds an unsaved link,
 * and save gives it an id. getLicenseLink joins the configured location and a license's file name.
 */
package nl.zendatix.latimpl.ams.service;

import java.util.List;

import nl.zendatix.lat.ams.dao.NodeLicenseDao;
import nl.zendatix.lat.ams.model.License;
import nl.zendatix.lat.ams.model.NodeLicense;
import nl.zendatix.lat.ams.service.LicenseService;
import nl.zendatix.lat.fabric.Node;
import nl.zendatix.lat.fabric.NodeID;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * Manages the licenses of nodes through the node license dao.
 */
public class LicenseSrv extends LatServiceImpl implements LicenseService {

    private NodeLicenseDao mNodeLicenseDao;
    /** the location of the license files */
    private String mLicenseUrl;

    public License getLicense(Integer id) {
        return mNodeLicenseDao.getLicense(id);
    }

    public NodeLicense newNodeLicense(Node node, License license) {
        // Leaves the id, creators and dates unset; nothing is stored until save.
        NodeLicense result = new NodeLicense();
        result.setNode(node);
        result.setLicense(license);
        return result;
    }

    public void save(List<NodeLicense> nodeLicenses) {
        mNodeLicenseDao.save(nodeLicenses);
    }

    public List<NodeLicense> getNodeLicenses(NodeID id) {
        return mNodeLicenseDao.getNodeLicenses(id.getMpiNumericID());
    }

    public void delete(List<NodeLicense> nodeLicenses) {
        mNodeLicenseDao.delete(nodeLicenses);
    }

    public String getLicenseLink(License license) {
        // Plain concatenation with no separator added: location 'lic/' and file 'a.html' give
        // 'lic/a.html', whereas 'lic' would give 'lica.html', and an unset location gives text
        // starting with null.
        return mLicenseUrl + license.getFile();
    }

    public NodeLicenseDao getNodeLicenseDao() {
        return mNodeLicenseDao;
    }

    public void setNodeLicenseDao(NodeLicenseDao nodeLicenseDao) {
        mNodeLicenseDao = nodeLicenseDao;
    }

    public String getLicenseUrl() {
        return mLicenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        mLicenseUrl = licenseUrl;
    }
}
