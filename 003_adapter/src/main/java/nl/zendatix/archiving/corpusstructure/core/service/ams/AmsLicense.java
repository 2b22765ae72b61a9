/*
 * Getters and setters for a license's properties; label is read-only, and isEnabled stands beside
 * the disabled date.
 */
package nl.zendatix.archiving.corpusstructure.core.service.ams;

import java.util.Date;

/**
 * A license of the access management.
 */
public interface AmsLicense {

    String getName();

    void setName(String label);

    String getLabel();

    String getFile();

    void setFile(String file);

    Integer getSequence();

    void setSequence(Integer sequence);

    Date getDisabled();

    void setDisabled(Date disabled);

    boolean isEnabled();
}
