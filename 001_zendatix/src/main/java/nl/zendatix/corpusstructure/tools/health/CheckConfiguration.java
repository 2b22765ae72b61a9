package nl.zendatix.corpusstructure.tools.health;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 *
 * A super tree for the health checks. The health checks are broken into a collection of vpaths.
 *
 */
@XmlRootElement
public class CheckConfiguration {

    /**
     * Starts empty. setTrees stores the given list itself without copying it.
     */
    private List<SubTree> trees = new ArrayList<SubTree>();

    /**
     * Constructor
     */
    public CheckConfiguration() {
    }

    public List<SubTree> getTrees() {
        return trees;
    }

    public void setTrees(List<SubTree> trees) {
        this.trees = trees;
    }
}
