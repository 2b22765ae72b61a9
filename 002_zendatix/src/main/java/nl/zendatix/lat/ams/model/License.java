/*
 * Plain bean for a license: id, name, label, text file, sequence and the date it was disabled.
 * toString shows only the id and the name, for example License[2, CC].
 */
package nl.zendatix.lat.ams.model;

import java.util.Date;

/**
 * A license that users accept to get access to nodes.
 */
public class License {

    private Integer mID;
    private String mName;
    private String mLabel;
    private String mFile;
    private Integer mSequence;
    /**
     * Null while the license is in use; isEnabled reads only this field.
     */
    private Date mDisabled;

    public Integer getID() {
        return mID;
    }

    public void setID(Integer id) {
        mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /** the license text's file, relative to the license location */
    public String getFile() {
        return mFile;
    }

    public void setFile(String file) {
        mFile = file;
    }

    public Integer getSequence() {
        return mSequence;
    }

    public void setSequence(Integer sequence) {
        mSequence = sequence;
    }

    public Date getDisabled() {
        return mDisabled;
    }

    public void setDisabled(Date disabled) {
        mDisabled = disabled;
    }

    /**
     * A license is enabled exactly when no disabled date is set; any date, past or future, makes
     * this false.
     */
    public boolean isEnabled() {
        return mDisabled == null;
    }

    @Override
    public String toString() {
        return "License[" + mID + ", " + mName + "]";
    }
}
