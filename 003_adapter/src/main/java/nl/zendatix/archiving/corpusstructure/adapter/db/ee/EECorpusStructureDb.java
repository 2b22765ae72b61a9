/*
 * Exposes the corpus structure database as a stateless EJB by forwarding each interface call to a
 * short-lived CorpusStructureDBImpl. Every method except close asks getCsdb for a fresh delegate.
 * That delegate is built from the JNDI name in the injected DatabaseSettings. The method calls the
 * same-named method with the same arguments and closes the delegate through try-with-resources
 * before returning. No delegate or other state is kept between calls, so calls on this bean carry
 * no required order.
 */
package nl.zendatix.archiving.corpusstructure.adapter.db.ee;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;
import nl.zendatix.corpusstructure.ArchiveAccessContext;
import nl.zendatix.corpusstructure.CorpusNode;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.CorpusStructureDBImpl;
import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.UnknownNodeException;

/**
 * Database adapter which uses the new connection resources obtained from an
 * application server.
 *
 */
@Stateless
public class EECorpusStructureDb implements CorpusStructureDB {

    /**
     * Container-injected settings, read on every getCsdb call rather than once, so each delegate
     * is built from whatever JNDI name the settings report at that moment.
     */
    @EJB
    private DatabaseSettings settings;

    /**
     * Creates a new delegate on each call, and the caller owns it and must close it. The boolean
     * and the two nulls are passed through unchanged alongside the JNDI name.
     */
    private CorpusStructureDB getCsdb() {
        return new CorpusStructureDBImpl(settings.getDatabaseJndiName(), false, null, null);
    }

    @Override
    public ArchiveAccessContext getArchiveRoots() {
        // The result is obtained before try-with-resources closes the delegate, so the delegate is
        // already closed when the caller receives the value. Close also runs if the delegated call
        // throws.
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getArchiveRoots();
        }
    }

    @Override
    public Node getNode(String nodeId) throws UnknownNodeException {
        // An UnknownNodeException from the delegate passes through unchanged, and the delegate is
        // closed before it reaches the caller.
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getNode(nodeId);
        }
    }

    @Override
    public CorpusNode getCorpusNode(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getCorpusNode(nodeId);
        }
    }

    @Override
    public String getRootNodeId() {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getRootNodeId();
        }
    }

    @Override
    public String[] getSubnodes(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getSubnodes(nodeId);
        }
    }

    @Override
    public Node[] getChildrenNodes(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getChildrenNodes(nodeId);
        }
    }

    @Override
    public long getChildrenCount(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getChildrenCount(nodeId);
        }
    }

    @Override
    public boolean hasChildren(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.hasChildren(nodeId);
        }
    }

    @Override
    public String[] getParentNodes(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getParentNodes(nodeId);
        }
    }

    /**
     * The three getDescendants overloads each forward to the delegate overload with the identical
     * parameter list, so format filtering depends only on the delegate.
     */
    @Override
    public String[] getDescendants(String nodeId, int nodeType, String format) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getDescendants(nodeId, nodeType, format);
        }
    }

    @Override
    public String[] getDescendants(String nodeId, int nodeType, String[] formats) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getDescendants(nodeId, nodeType, formats);
        }
    }

    /**
     * The user and onsite arguments go to the delegate as given, and no check or default is
     * applied here.
     */
    @Override
    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean onsite) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getDescendants(nodeId, nodeType, formats, user, onsite);
        }
    }

    @Override
    public CorpusNode[] getDescendantResources(String nodeId, boolean onsiteOnly, String userToRead, String userToWrite) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getDescendantResources(nodeId, onsiteOnly, userToRead, userToWrite);
        }
    }

    @Override
    public String[] getSessions(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getSessions(nodeId);
        }
    }

    @Override
    public String[] getSessionsAndCatalogues(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getSessionsAndCatalogues(nodeId);
        }
    }

    @Override
    public String[] getResourcesFromArchive(int nodeType, String[] formats, String user, boolean onlyAvailable, boolean onlyOnSite) {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getResourcesFromArchive(nodeType, formats, user, onlyAvailable, onlyOnSite);
        }
    }

    /**
     * Returns the delegate's raw List as delivered, with no copying or element typing added here.
     */
    @Override
    public List getResourcesAccessInfo() {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getResourcesAccessInfo();
        }
    }

    @Override
    public String getCanonicalVPath(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getCanonicalVPath(nodeId);
        }
    }

    @Override
    public String getNamePath(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getNamePath(nodeId);
        }
    }

    /**
     * The whole nodeids array goes to one delegate in a single call, so every id in the array is
     * translated within the same delegate instance.
     */
    @Override
    public String[] translateToNamePath(String[] nodeids) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.translateToNamePath(nodeids);
        }
    }

    @Override
    public String resolveNameInAnnotationContext(String annotationNodeId, String name, String function) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.resolveNameInAnnotationContext(annotationNodeId, name, function);
        }
    }

    @Override
    public String resolveNameInSessionContext(String sessionNodeId, String name, String function) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.resolveNameInSessionContext(sessionNodeId, name, function);
        }
    }

    @Override
    public String getCanonicalParent(String nodeId) throws UnknownNodeException {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getCanonicalParent(nodeId);
        }
    }

    @Override
    public String getAdminKey(String name) {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getAdminKey(name);
        }
    }

    /**
     * Nothing is held between calls, because every other method closes its own delegate, so there
     * is nothing for this bean to release.
     */
    @Override
    public void close() {
        // not effective in this instance
    }

    /**
     * Reports the status of a newly created delegate, not of any long-lived one, so the answer
     * reflects the settings at call time.
     */
    @Override
    public boolean getStatus() {
        try (final CorpusStructureDB csDb = getCsdb()) {
            return csDb.getStatus();
        }
    }

}
