package nl.zendatix.lat.ams.dao;

import nl.zendatix.lat.ams.model.rule.AbstractRule;

/**
 * Reads the rules.
 */
public interface RuleDao {

    /**
     * @throws nl.zendatix.lat.dao.DataSourceException if there is no rule with this id
     */
    AbstractRule load(Integer id);
}
