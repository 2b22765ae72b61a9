/*
 * Wraps a LAT License behind the core AmsLicense interface, delegating each getter and setter
 * directly to it so that reads and writes all act on the one wrapped instance.
 */
package nl.zendatix.archiving.corpusstructure.adapter.ams;

import java.util.Date;

import nl.zendatix.archiving.corpusstructure.core.service.ams.AmsLicense;
import nl.zendatix.lat.ams.model.License;

public class AmsLicenseAdapter implements AmsLicense {

    /**
     * Held by reference, so the setters below change this same License object in place for anyone
     * else holding it.
     */
    private final License license;

    public AmsLicenseAdapter(License license) {
        this.license = license;
    }

    @Override
    public String getName() {
        return license.getName();
    }

    @Override
	public void setName(String label) {
		license.setName(label);
	}
    
    @Override
    public String getLabel() {
        return license.getLabel();
    }

    @Override
    public String getFile() {
        return license.getFile();
    }

    @Override
    public void setFile(String file) {
        license.setFile(file);
    }

    @Override
    public Integer getSequence() {
        return license.getSequence();
    }

    @Override
    public void setSequence(Integer sequence) {
        license.setSequence(sequence);
    }

    @Override
    public Date getDisabled() {
        return license.getDisabled();
    }

    @Override
    public void setDisabled(Date disabled) {
        license.setDisabled(disabled);
    }

    @Override
    public boolean isEnabled() {
        return license.isEnabled();
    }

    /**
     * Exposes the wrapped License so AmsLicenseServiceAdapter can hand the LAT type back to the
     * LAT license service.
     */
    public License getLicense() {
        return license;
    }

}
