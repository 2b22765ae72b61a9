package nl.zendatix.imdidb;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;

import nl.zendatix.corpusstructure.Node;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.UnknownNodeException;
import nl.zendatix.util.DBConnection;
import nl.zendatix.util.OurURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * Metadata tables in the archive database (table imdimetadata): one row per element text or
 * attribute of an IMDI file, with its path below METATRANSCRIPT, such as "Session.Name" or
 * "Session.Resources.MediaFile.ResourceLink@ArchiveHandle" ("METATRANSCRIPT@Type" for the root). Rows are written in batches.
 */
public class IMDIDBImpl implements IMDIDB {

    private static Logger _logger = LoggerFactory.getLogger(IMDIDBImpl.class.getName());

    private static final int BATCH = 500;

    private DBConnection db;

    /** in bootstrap mode the tables are taken as empty: no rows are deleted before adding */
    private boolean bootstrap;

    private PreparedStatement insert = null;

    private int pending = 0;

    /**
     *@param dbName     jdbc URL or JNDI name of a DataSource
     *@param bootstrap  true if the metadata tables are empty
     *@param user       login or null
     *@param passwd     password or null
     */
    public IMDIDBImpl(String dbName, boolean bootstrap, String user, String passwd) {
        this.bootstrap = bootstrap;
        db = new DBConnection(dbName, user, passwd, "IMDIDBImpl");
    }

    public boolean getStatus() {
        return db.getConnection() != null;
    }

    public boolean addIMDINode(Node node, OurURL url, String treePath) throws Exception {
        int n = NodeIdUtils.TOINT(node.getNodeId());
        if (n < 0) {
            throw new UnknownNodeException("Not a node id: " + node.getNodeId());
        }
        Element root;
        try (InputStream in = url.openConnection().getInputStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(in, url.toString()).getDocumentElement();
        }
        if (!bootstrap) {
            deleteIMDINode(node.getNodeId());
        }
        if (insert == null) {
            insert = db.getConnection().prepareStatement("INSERT INTO imdimetadata (nodeid, treepath, path, value) VALUES (?, ?, ?, ?)");
        }
        addElement(n, treePath, root, "");
        if (pending >= BATCH) {
            flush();
        }
        return true;
    }

    /** path "" stands for the root element, whose own attributes get its name as path */
    private void addElement(int n, String treePath, Element e, String path) throws SQLException {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            org.w3c.dom.Node a = attributes.item(i);
            if (!a.getNodeName().startsWith("xmlns") && !a.getNodeName().startsWith("xsi:")) {
                addRow(n, treePath, (path.length() == 0 ? name(e) : path) + "@" + a.getNodeName(), a.getNodeValue());
            }
        }
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                addElement(n, treePath, (Element) c, path.length() == 0 ? name(c) : path + "." + name(c));
            } else if (c instanceof Text) {
                text.append(c.getNodeValue());
            }
        }
        if (path.length() > 0 && text.toString().trim().length() > 0) {
            addRow(n, treePath, path, text.toString().trim());
        }
    }

    private static String name(org.w3c.dom.Node e) {
        return e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
    }

    private void addRow(int n, String treePath, String path, String value) throws SQLException {
        insert.setInt(1, n);
        insert.setString(2, treePath);
        insert.setString(3, path);
        insert.setString(4, value);
        insert.addBatch();
        pending++;
    }

    public void flush() {
        if (insert == null || pending == 0) {
            return;
        }
        try {
            insert.executeBatch();
        } catch (SQLException e) {
            _logger.error("Cannot write metadata: " + e);
        }
        pending = 0;
    }

    public void finishUpdate() {
        flush();
        db.update("CREATE INDEX IF NOT EXISTS imdimetadata_nodeid ON imdimetadata (nodeid)");
    }

    public void close() {
        flush();
        if (insert != null) {
            try {
                insert.close();
            } catch (SQLException e) {
                _logger.warn("Error closing statement: " + e);
            }
            insert = null;
        }
        db.close();
    }

    /** removes the metadata of the node; false if it had none */
    public boolean deleteIMDINode(String nodeId) throws UnknownNodeException {
        int n = NodeIdUtils.TOINT(nodeId);
        if (n < 0) {
            throw new UnknownNodeException("Not a node id: " + nodeId);
        }
        flush();
        return db.update("DELETE FROM imdimetadata WHERE nodeid = ?", n) > 0;
    }
}
