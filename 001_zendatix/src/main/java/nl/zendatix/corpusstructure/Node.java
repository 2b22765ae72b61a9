package nl.zendatix.corpusstructure;

/**
 * The data of a node: its id, type (1 session, 2 corpus, 128 catalogue, 32 no node info,
 * resources 4 media, 8 written, 16 lexicon, 64 info), name and title.
 */
public class Node {

    public static final int SESSION = 1;
    public static final int CORPUS = 2;
    public static final int MEDIA = 4;
    public static final int WRITTEN = 8;
    public static final int LEXICON = 16;
    public static final int NO_NODE_INFO = 32;
    public static final int INFO = 64;
    public static final int CATALOGUE = 128;

    private final String nodeId;
    private final int nodeType;
    private final String name;
    private final String title;

    public Node(String nodeId, int nodeType, String name, String title) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.name = name;
        this.title = title;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getNodeType() {
        return nodeType;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
