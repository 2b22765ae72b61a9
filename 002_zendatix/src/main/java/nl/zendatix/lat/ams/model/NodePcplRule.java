/*
 * Bean for one rule granted under a NodeAuth, with nature, priority, expiry, storage figures and
 * audit fields. Its natural order is used by the TreeSet in NodeAuth. It sorts saved rules by id
 * and puts unsaved rules, whose id is null, after them. NodeAuth.addRule sets the parent link.
 */
package nl.zendatix.lat.ams.model;

import java.util.Date;

import nl.zendatix.lat.ams.model.rule.AbstractRule;
import nl.zendatix.lat.auth.principal.LatUser;

/**
 * A rule granted to the principal of a NodeAuth. Rules are ordered by id, unsaved ones last.
 */
public class NodePcplRule implements Comparable<NodePcplRule> {

    /**
     * This is the only field compareTo reads. Changing it while the rule sits in a sorted set
     * moves the rule's rightful place without re-sorting the set.
     */
    private Integer mID;
    private NodeAuth mParent;
    private AbstractRule mRule;
    private Integer mNature;
    private Integer mPriority;
    private Date mExpireOn;
    private Integer mMaxStorageMB;
    private Integer mUsedStorageMB;
    private LatUser mCreator;
    private Date mCreatedOn;
    private LatUser mLastModifier;
    private Date mLastModOn;

    public int compareTo(NodePcplRule other) {
        // The same object always compares equal to itself, so adding one rule twice keeps a single
        // entry.
        if (this == other) {
            return 0;
        }
        // Saved rules compare by id: ids 3 and 7 give a negative result, so 3 comes first. Two
        // objects with the same id compare equal, and a sorted set keeps only one of them.
        if (mID != null && other.mID != null) {
            return mID.compareTo(other.mID);
        }
        if (mID != null || other.mID != null) {
            // Exactly one id is set at this point, and the saved rule sorts first: id 3 against an
            // unsaved rule gives -1, and the reverse gives 1.
            return mID != null ? -1 : 1;
        }
        // two unsaved rules are different rules
        return System.identityHashCode(this) < System.identityHashCode(other) ? -1 : 1;
    }

    public Integer getID() {
        return mID;
    }

    public void setID(Integer id) {
        mID = id;
    }

    public NodeAuth getParent() {
        return mParent;
    }

    public void setParent(NodeAuth parent) {
        mParent = parent;
    }

    public AbstractRule getRule() {
        return mRule;
    }

    public void setRule(AbstractRule rule) {
        mRule = rule;
    }

    public Integer getNature() {
        return mNature;
    }

    public void setNature(Integer nature) {
        mNature = nature;
    }

    public Integer getPriority() {
        return mPriority;
    }

    public void setPriority(Integer priority) {
        mPriority = priority;
    }

    public Date getExpireOn() {
        return mExpireOn;
    }

    public void setExpireOn(Date expireOn) {
        mExpireOn = expireOn;
    }

    public Integer getMaxStorageMB() {
        return mMaxStorageMB;
    }

    public void setMaxStorageMB(Integer maxStorageMB) {
        mMaxStorageMB = maxStorageMB;
    }

    public Integer getUsedStorageMB() {
        return mUsedStorageMB;
    }

    public void setUsedStorageMB(Integer usedStorageMB) {
        mUsedStorageMB = usedStorageMB;
    }

    public LatUser getCreator() {
        return mCreator;
    }

    public void setCreator(LatUser creator) {
        mCreator = creator;
    }

    public Date getCreatedOn() {
        return mCreatedOn;
    }

    public void setCreatedOn(Date createdOn) {
        mCreatedOn = createdOn;
    }

    public LatUser getLastModifier() {
        return mLastModifier;
    }

    public void setLastModifier(LatUser lastModifier) {
        mLastModifier = lastModifier;
    }

    public Date getLastModOn() {
        return mLastModOn;
    }

    public void setLastModOn(Date lastModOn) {
        mLastModOn = lastModOn;
    }

    @Override
    public String toString() {
        // Shows the id, the rule, the nature and the priority, but not the dates or the storage
        // figures.
        return "NodePcplRule[" + mID + ", " + mRule + ", nature " + mNature + ", priority " + mPriority + "]";
    }
}
