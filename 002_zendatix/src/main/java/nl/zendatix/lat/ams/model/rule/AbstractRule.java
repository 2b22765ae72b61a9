package nl.zendatix.lat.ams.model.rule;

/**
 * A rule that can be granted on nodes.
 */
public abstract class AbstractRule {

    private Integer mID;

    public Integer getID() {
        return mID;
    }

    public void setID(Integer id) {
        mID = id;
    }
}
