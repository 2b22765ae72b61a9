package nl.zendatix.common.util.tag;

/**
 * Simple attribute of a {@link Tag}.
 */
public class Attribute {

	private String mName;
	private Object mValue;

	public Attribute(String name, Object value) {
		mName = name;
		mValue = value;
	}

	/**
	 * @return  the attribute as written in markup: name="value"
	 */
	@Override
	public String toString() {
		return mName + "=\"" + mValue + "\"";
	}
}
