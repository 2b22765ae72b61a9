/*
 * Plain bean linking one License to one Node, with creation and change details: the creator and
 * creation date, the last modifier and its date, and a modifier. toString shows only the id, the
 * node and the license.
 */
package nl.zendatix.lat.ams.model;

import java.util.Date;

import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.fabric.Node;

/**
 * A license laid on a node.
 */
public class NodeLicense {

    private Integer mID;
    private Node mNode;
    /**
     * Held by reference, so toString shows it through License.toString as its id and name.
     */
    private License mLicense;
    private Date mCreatedOn;
    private LatUser mCreator;
    private Date mLastModOn;
    private LatUser mLastModifier;
    /**
     * Kept apart from mLastModifier; the accessors here never copy one into the other.
     */
    private LatUser mModifier;

    public Integer getID() {
        return mID;
    }

    public void setID(Integer id) {
        mID = id;
    }

    public Node getNode() {
        return mNode;
    }

    public void setNode(Node node) {
        mNode = node;
    }

    public License getLicense() {
        return mLicense;
    }

    public void setLicense(License license) {
        mLicense = license;
    }

    public Date getCreatedOn() {
        return mCreatedOn;
    }

    public void setCreatedOn(Date createdOn) {
        mCreatedOn = createdOn;
    }

    public LatUser getCreator() {
        return mCreator;
    }

    public void setCreator(LatUser creator) {
        mCreator = creator;
    }

    public Date getLastModOn() {
        return mLastModOn;
    }

    public void setLastModOn(Date lastModOn) {
        mLastModOn = lastModOn;
    }

    public LatUser getLastModifier() {
        return mLastModifier;
    }

    public void setLastModifier(LatUser lastModifier) {
        mLastModifier = lastModifier;
    }

    public LatUser getModifier() {
        return mModifier;
    }

    public void setModifier(LatUser modifier) {
        mModifier = modifier;
    }

    @Override
    public String toString() {
        // With id 5 and license 2 named CC, this ends in ", License[2, CC]]".
        return "NodeLicense[" + mID + ", " + mNode + ", " + mLicense + "]";
    }
}
