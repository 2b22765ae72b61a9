package nl.zendatix.lat.ams.model.rule;

/**
 * A rule as kept in the rule table: an id and a name.
 */
public class AccessRule extends AbstractRule {

    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "Rule[" + getID() + ", " + mName + "]";
    }
}
