/*
 * Loads a rule by id from the rule table, filling only its id and name. Every rule comes back as
 * an AccessRule, and an unknown id throws DataSourceException instead of giving null.
 */
package nl.zendatix.latimpl.ams.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import nl.zendatix.lat.ams.dao.RuleDao;
import nl.zendatix.lat.ams.model.rule.AbstractRule;
import nl.zendatix.lat.ams.model.rule.AccessRule;
import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.latimpl.dao.JdbcDao;

/**
 * Reads the rule table.
 */
public class RuleDaoImpl extends JdbcDao implements RuleDao {

    public AbstractRule load(Integer id) {
        try (Connection conn = getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT name FROM rule WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DataSourceException("no such rule: " + id);
                }
                // Only the name column is read, so any other AccessRule properties keep their
                // defaults.
                AccessRule rule = new AccessRule();
                rule.setID(id);
                rule.setName(rs.getString(1));
                return rule;
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read rule " + id, e);
        }
    }
}
