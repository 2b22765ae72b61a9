/*
 * Holds the rules one principal has on one node, along with who created and last changed them and
 * when. The rules sit in a TreeSet ordered by NodePcplRule.compareTo. addRule keeps the link in
 * both directions by setting the rule's parent before it adds the rule.
 */
package nl.zendatix.lat.ams.model;

import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.zendatix.lat.auth.principal.LatPrincipal;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.fabric.Node;

/**
 * The rules of one principal on one node.
 */
public class NodeAuth {

    private Integer mID;
    private Node mNode;
    private LatPrincipal mPcpl;
    private LatUser mCreator;
    private Date mCreatedOn;
    private Date mLastModOn;
    private LatUser mLastModifier;
    /**
     * Starts empty. getRules returns this same set, so any change made through it changes this
     * NodeAuth.
     */
    private SortedSet<NodePcplRule> mRules = new TreeSet<NodePcplRule>();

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

    public LatPrincipal getPcpl() {
        return mPcpl;
    }

    public void setPcpl(LatPrincipal pcpl) {
        mPcpl = pcpl;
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

    public SortedSet<NodePcplRule> getRules() {
        return mRules;
    }

    /**
     * Adds the rule and makes this its parent.
     */
    public void addRule(NodePcplRule rule) {
        // The parent is set first. If a rule with the same id is already held, the TreeSet does
        // not add this one, yet its parent still points here.
        rule.setParent(this);
        mRules.add(rule);
    }

    @Override
    public String toString() {
        // Prints the number of rules, not the rules themselves.
        return "NodeAuth[" + mID + ", " + mNode + ", " + mPcpl + ", " + mRules.size() + " rules]";
    }
}
