package nl.zendatix.lat.core;

/**
 * A service is configured wrongly or incompletely.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String msg) {
		super(msg);
	}
}
