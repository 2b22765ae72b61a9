/*
 * Boots the adapter beans in embedded OpenEJB with two PostgreSQL DataSources, one per test
 * archive, and checks crawling, database lookups and configuration rules. The container takes its
 * resources from container() and its beans from beans(). Every stateless bean gets references to
 * both DataSources, and the host's settings singleton names one of them through the static
 * jndiName, which each container test sets before touching the beans. Both CrawledArchive
 * instances are created once for the class and closed after all tests, so the tests share them and
 * see one another's changes.
 */
package nl.zendatix.archiving.corpusstructure.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.sql.DataSource;

import nl.zendatix.archiving.corpusstructure.adapter.crawler.ImdiCrawlerAdapter;
import nl.zendatix.archiving.corpusstructure.adapter.crawler.ImdiCrawlerConfiguration;
import nl.zendatix.archiving.corpusstructure.adapter.db.ee.EEArchiveObjectsDb;
import nl.zendatix.archiving.corpusstructure.adapter.db.ee.EECorpusStructureDb;
import nl.zendatix.archiving.corpusstructure.adapter.db.ee.EEVersioningApi;
import nl.zendatix.archiving.corpusstructure.crawler.Crawler;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEvent;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerEventType;
import nl.zendatix.archiving.corpusstructure.crawler.CrawlerException;
import nl.zendatix.archiving.corpusstructure.service.ApplicationSettings;
import nl.zendatix.archiving.corpusstructure.service.DatabaseSettings;
import nl.zendatix.corpusstructure.ArchiveObjectsDB;
import nl.zendatix.corpusstructure.CorpusStructureDB;
import nl.zendatix.corpusstructure.NodeIdUtils;
import nl.zendatix.corpusstructure.tools.CrawledArchive;
import nl.zendatix.versioning.manager.VersioningAPI;

import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.EnterpriseBean;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.SingletonBean;
import org.apache.openejb.jee.StatelessBean;
import org.apache.openejb.junit.ApplicationComposer;
import org.apache.openejb.testing.Configuration;
import org.apache.openejb.testing.Module;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The 003_adapter beans in embedded OpenEJB, on two archive databases the container offers as
 * DataSources: an empty one with the test IMDI tree beside it, and one already crawled.
 */
@RunWith(ApplicationComposer.class)
public class AdapterContainerTest {

    /**
     * One fresh archive without crawl data and one already crawled; their jdbcUrl and folder
     * values feed the DataSources and the tests.
     */
    private static CrawledArchive empty;
    private static CrawledArchive crawled;
    /** The JNDI name the host's DatabaseSettings answers. */
    private static String jndiName;

    /** The hosting application's settings beans. */
    @Singleton
    @Local({ApplicationSettings.class, DatabaseSettings.class})
    public static class HostSettings implements ApplicationSettings, DatabaseSettings {
        // Static and non-final so configurationRules can swap the roots, and HostSettings
        // instances made outside the container read them too.
        static String httpRoot = "http://localhost/archive/";
        static String localFsRoot = "file:/archive/";

        // Reads the static jndiName at call time, so a test switches databases just by assigning
        // it.
        public String getDatabaseJndiName() { return jndiName; }
        public String getAmsUrl() { return null; }
        public String getMetadataSearchUrl() { return null; }
        public String getArchiveName() { return "Test archive"; }
        // Comma-separated prefixes; configurationRules expects the first, 12345, as HANDLE_PREFIX.
        public String getPrefixes() { return "12345,67890"; }
        public String getHttpRoot() { return httpRoot; }
        public String getLocalFsRoot() { return localFsRoot; }
        public String getTypeCheckerConfigurationFile() { return null; }
    }

    @EJB
    private Crawler crawler;
    @EJB
    private ArchiveObjectsDB aoDb;
    @EJB
    private CorpusStructureDB csDb;
    @EJB
    private VersioningAPI versions;

    @BeforeClass
    public static void createArchives() throws Exception {
        // These must exist before container() runs, because it reads their jdbcUrl values.
        crawled = new CrawledArchive("adapter", true);
        empty = new CrawledArchive("adapter", false);
    }

    @AfterClass
    public static void dropArchives() throws Exception {
        crawled.close();
        empty.close();
    }

    @Configuration
    public Properties container() {
        final Properties p = new Properties();
        // Each archive becomes a named container resource that the bean references map to.
        dataSource(p, "emptyDs", empty.jdbcUrl);
        dataSource(p, "crawledDs", crawled.jdbcUrl);
        return p;
    }

    private static void dataSource(Properties p, String name, String url) {
        p.put(name, "new://Resource?type=DataSource");
        p.put(name + ".JdbcDriver", "org.postgresql.Driver");
        p.put(name + ".JdbcUrl", url);
        p.put(name + ".JtaManaged", "false");
    }

    @Module
    public EjbJar beans() {
        final EjbJar jar = new EjbJar();
        // Every bean gets both DataSource references, so jdbc/empty and jdbc/crawled exist in each
        // bean's java:comp/env and jndiName can name either one.
        for (Class<?> bean : Arrays.asList(ImdiCrawlerAdapter.class, ImdiCrawlerConfiguration.class, NodeUriUtils.class,
                EEArchiveObjectsDb.class, EECorpusStructureDb.class, EEVersioningApi.class)) {
            final EnterpriseBean b = jar.addEnterpriseBean(new StatelessBean(bean));
            b.getResourceRef().add(ref("jdbc/empty", "emptyDs"));
            b.getResourceRef().add(ref("jdbc/crawled", "crawledDs"));
        }
        // One singleton serves both local views, ApplicationSettings and DatabaseSettings.
        jar.addEnterpriseBean(new SingletonBean(HostSettings.class));
        return jar;
    }

    private static ResourceRef ref(String name, String resource) {
        final ResourceRef ref = new ResourceRef(name, DataSource.class.getName());
        // The mapped name ties the bean's reference name to the resource declared in container().
        ref.setMappedName(resource);
        return ref;
    }

    private List<CrawlerEvent> listen() {
        final List<CrawlerEvent> events = new ArrayList<>();
        // The list's add method is the listener, so the list fills in firing order; the assertions
        // after each start call expect the events to have arrived before it returns.
        crawler.addCrawlerEventListener(events::add);
        return events;
    }

    private static List<CrawlerEventType> types(List<CrawlerEvent> events) {
        final List<CrawlerEventType> types = new ArrayList<>();
        for (CrawlerEvent e : events) {
            types.add(e.getType());
        }
        return types;
    }

    @Test
    public void bootstrapCrawlFillsEmptyArchive() throws Exception {
        // Points the settings at the empty archive's DataSource before any bean is used.
        jndiName = "java:comp/env/jdbc/empty";
        final List<CrawlerEvent> events = listen();
        // A bootstrap crawl starts from the root file's file: URI, not from a node URI.
        crawler.startBootstrapCrawler(new File(empty.folder, "root.imdi").toURI(), null, false, false);
        final List<CrawlerEventType> types = types(events);
        // Expected order: STARTED first, at least one PROCESSING, SUCCESS last; then the crawled
        // session must have an object id.
        assertEquals(CrawlerEventType.STARTED, types.get(0));
        assertTrue(types.contains(CrawlerEventType.PROCESSING));
        assertEquals(CrawlerEventType.SUCCESS, types.get(types.size() - 1));
        assertNotNull(aoDb.getObjectId(empty.url("sub/s1.imdi")));

        // Clearing the list lets the failing crawl's events be checked on their own.
        events.clear();
        try {
            crawler.startBootstrapCrawler(new File(empty.folder, "missing.imdi").toURI(), null, false, false);
            fail("missing root accepted");
        } catch (CrawlerException expected) {
            // A missing root must give exactly one CRASHED event, whose cause is the same
            // exception thrown to the caller.
            assertEquals(Arrays.asList(CrawlerEventType.CRASHED), types(events));
            assertSame(expected.getCause(), events.get(0).getCause());
        }
    }

    @Test
    public void crawlBelowNodeReadsNewSession() throws Exception {
        jndiName = "java:comp/env/jdbc/crawled";
        // Writes session s3 to disk and links it from sub.imdi by inserting a CorpusLink before
        // the closing Corpus tag, so the database has no object for it yet, as the assertNull
        // checks.
        final File sub = new File(crawled.folder, "sub/sub.imdi");
        final File s3 = new File(crawled.folder, "sub/s3.imdi");
        Files.write(s3.toPath(), "<METATRANSCRIPT Type=\"SESSION\"><Session><Name>s3</Name></Session></METATRANSCRIPT>".getBytes());
        Files.write(sub.toPath(), new String(Files.readAllBytes(sub.toPath()))
                .replace("</Corpus>", "<CorpusLink Name=\"s3\">s3.imdi</CorpusLink></Corpus>").getBytes());
        final String subId = aoDb.getObjectId(crawled.url("sub/sub.imdi"));
        assertNull(aoDb.getObjectId(crawled.url("sub/s3.imdi")));

        final List<CrawlerEvent> events = listen();
        // A normal crawl takes a node:<n> URI, where n is TOINT's number for sub's id.
        crawler.startCrawler(URI.create("node:" + NodeIdUtils.TOINT(subId)), null, false, false);
        assertEquals(CrawlerEventType.SUCCESS, events.get(events.size() - 1).getType());
        // After crawling below sub, s3 must be found by its URL and listed among sub's subnodes.
        assertTrue(Arrays.asList(csDb.getSubnodes(subId)).contains(aoDb.getObjectId(crawled.url("sub/s3.imdi"))));
    }

    @Test
    public void databaseBeansAnswerThroughJndiName() throws Exception {
        jndiName = "java:comp/env/jdbc/crawled";
        // The root node must resolve back to root.imdi in the crawled folder.
        final String root = csDb.getRootNodeId();
        assertEquals(new File(crawled.folder, "root.imdi").toURI().toString(),
                aoDb.getObjectURL(root, 1).toString());
        final String sub = aoDb.getObjectId(crawled.url("sub/sub.imdi"));
        assertTrue(Arrays.asList(csDb.getSubnodes(root)).contains(sub));
        final String s1 = aoDb.getObjectId(crawled.url("sub/s1.imdi"));
        final String s2 = aoDb.getObjectId(crawled.url("sub/s2.imdi"));
        // Records s2 as a newer version of s1 in the shared crawled database, where the change
        // stays for the other tests.
        assertTrue(versions.addNewVersionOf(s1, s2));
        assertEquals(s2, versions.getNewestVersion(s1));
    }

    @Test
    public void configurationRules() throws Exception {
        HostSettings.httpRoot = "http://a/archive/,http://b/,http://a/archive/";
        HostSettings.localFsRoot = "file:/x/,file:/y/,file:/z/";
        final ImdiCrawlerConfiguration config = configuration();
        assertEquals("{http://a/archive/=[file:/x/, file:/z/], http://b/=[file:/y/]}", config.getHttpToLocalFsMappings().toString());
        final Properties aac = config.getAacProperties();
        // Both archive-root properties take the first file root, and HTTP_ARCHIVE_ROOT takes the
        // first HTTP root.
        assertEquals("file:/x/", aac.getProperty("UNIX_ARCHIVE_ROOT"));
        assertEquals("file:/x/", aac.getProperty("WINDOWS_ARCHIVE_ROOT"));
        assertEquals("http://a/archive/", aac.getProperty("HTTP_ARCHIVE_ROOT"));
        assertEquals("12345", aac.getProperty("HANDLE_PREFIX"));
        assertEquals("Test archive", aac.getProperty("ARCHIVE_NAME"));

        // A missing HTTP root, a missing file root, or root counts that differ must each make
        // getHttpToLocalFsMappings throw IllegalStateException.
        for (String[] roots : new String[][]{{null, "file:/x/"}, {"http://a/", null}, {"http://a/,http://b/", "file:/x/"}}) {
            HostSettings.httpRoot = roots[0];
            HostSettings.localFsRoot = roots[1];
            try {
                configuration().getHttpToLocalFsMappings();
                fail("accepted " + Arrays.toString(roots));
            } catch (IllegalStateException expected) {
            }
        }
    }

    /** A configuration bean outside the container, its settings set as the container would. */
    private static ImdiCrawlerConfiguration configuration() throws Exception {
        // Built with new, so no @EJB injection takes place; reflection fills the private settings
        // field instead, and the HostSettings instance reads the current static roots.
        final ImdiCrawlerConfiguration config = new ImdiCrawlerConfiguration();
        final Field settings = ImdiCrawlerConfiguration.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(config, new HostSettings());
        return config;
    }
}
