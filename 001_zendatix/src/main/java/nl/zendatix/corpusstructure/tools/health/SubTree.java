/*
 * Named holder for a vpath string that marks one archive subtree for the health checks.
 * createSubTree sets both fields in one call and stores a null vpath as it is.
 */
package nl.zendatix.corpusstructure.tools.health;

/**
 * A subtree for the health checks.
 */
public class SubTree {

    private String name;
    private String vpath;

    public SubTree() {
    }

    public static SubTree createSubTree(String name, String vpath) {
        SubTree tree = new SubTree();
        tree.setName(name);
        tree.setVpath(vpath);
        return tree;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVpath() {
        return vpath;
    }

    public void setVpath(String vpath) {
        this.vpath = vpath;
    }
}
