package nl.zendatix.corpusstructure.tools;

import java.sql.*;
import org.junit.Test;

public class CrawlSmokeTmpTest {
    @Test
    public void dump() throws Exception {
        try (CrawledArchive a = new CrawledArchive("crawlersmoke", true);
             Connection c = DriverManager.getConnection(a.jdbcUrl); Statement s = c.createStatement()) {
            for (String q : new String[]{"select nodeid,url,pid,onsite,size,readrights from archiveobjects order by nodeid",
                "select * from nodes order by nodeid", "select * from corpusstructure order by nodeid, vpath",
                "select nodeid, treepath, count(*) from imdimetadata group by nodeid, treepath", "select * from imdiadmin"}) {
                ResultSet rs = s.executeQuery(q);
                System.out.println("== " + q);
                while (rs.next()) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) b.append(rs.getString(i)).append(" | ");
                    System.out.println(b);
                }
            }
        }
    }
}
