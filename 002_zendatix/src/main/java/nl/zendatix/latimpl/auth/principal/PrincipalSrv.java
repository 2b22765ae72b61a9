/*
 * Looks up one row of the principal table by uid or by id with a single parameterized query and
 * maps it to a group or a user object. All three public lookups go through find, which takes a
 * connection from the injected DataSource, appends the where clause to the shared column list and
 * closes connection, statement and result set before returning. setDataSource must be called
 * before any lookup, since mDataSource starts out null.
 */
package nl.zendatix.latimpl.auth.principal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import nl.zendatix.lat.auth.principal.LatPrincipal;
import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.auth.principal.PrincipalService;
import nl.zendatix.lat.dao.DataSourceException;
import nl.zendatix.latimpl.core.LatServiceImpl;

/**
 * Reads users and groups from the principal table.
 */
public class PrincipalSrv extends LatServiceImpl implements PrincipalService {

    /**
     * The column order fixes the indexes find reads: 1 id, 2 uid, 3 passwd, 4 first_name, 5 name,
     * 6 email, 7 is_group.
     */
    private static final String SELECT = "SELECT id, uid, passwd, first_name, name, email, is_group FROM principal WHERE ";

    private DataSource mDataSource;

    public LatUser getUser(String uid) {
        return toUser(find("uid = ?", uid), uid);
    }

    public LatUser getUser(Integer id) {
        return toUser(find("id = ?", id), id);
    }

    public LatPrincipal getPrincipal(Integer id) {
        return find("id = ?", id);
    }

    /**
     * A null from find also fails the instanceof test, so both a missing row and a group row end
     * as "no such user: <key>".
     */
    private LatUser toUser(LatPrincipal pcpl, Object key) {
        if (!(pcpl instanceof LatUser)) {
            throw new DataSourceException("no such user: " + key);
        }
        return (LatUser) pcpl;
    }

    private LatPrincipal find(String where, Object key) {
        try (Connection conn = mDataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(SELECT + where)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Integer id = rs.getInt(1);
                // When is_group is true, the group gets only the id and uid; the other columns are
                // not read.
                if (rs.getBoolean(7)) {
                    return new LatGroupImpl(id, rs.getString(2));
                }
                return new LatUserImpl(id, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6));
            }
        } catch (SQLException e) {
            throw new DataSourceException("could not read principal " + key, e);
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }
}
