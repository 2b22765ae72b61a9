/*
 * Contract for one health check run against a supplied check configuration.
 */
package nl.zendatix.corpusstructure.tools.health.checks;

import nl.zendatix.corpusstructure.tools.health.CheckConfiguration;

public interface HealthCheck {
    
    public void performCheck(CheckConfiguration configuration);
    
}
