package nl.zendatix.corpusstructure.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import nl.zendatix.corpusstructure.TestArchive;
import nl.zendatix.util.OurURL;

/**
 * Test helper: the shared IMDI tree (src/test/resources/imdi) copied into a temporary archive
 * folder with a fresh archive database (handle prefix 12345), bootstrap-crawled by ArchiveCrawler.
 * Node ids after the crawl: root.imdi MPI0#, sub/sub.imdi MPI50#, sub/s2.imdi MPI60#.
 */
public class CrawledArchive implements AutoCloseable {

    public static final String PREFIX = "12345";
    /** the archive folder (UNIX_ARCHIVE_ROOT) holding root.imdi */
    public final File folder;
    /** jdbc URL of the database, user included */
    public final String jdbcUrl;

    /** Copies the tree, creates the database and, if crawl is set, runs the bootstrap crawl from root.imdi. */
    public CrawledArchive(String dbPrefix, boolean crawl) throws Exception {
        folder = Files.createTempDirectory(dbPrefix).toFile();
        Path src = Paths.get(CrawledArchive.class.getResource("/imdi").toURI());
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(src.relativize(p).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(p, to);
                }
            }
        }
        jdbcUrl = TestArchive.create(dbPrefix, folder, PREFIX);
        if (crawl) {
            crawl("root.imdi", true);
        }
    }

    /** file: URL of a file in the archive folder */
    public OurURL url(String path) throws Exception {
        return new OurURL(new File(folder, path).toURI().toURL());
    }

    /** Runs ArchiveCrawler (no AMS call, no search index) from the given file. */
    public void crawl(String path, boolean bootstrap) throws Exception {
        ArchiveCrawlerProperties p = new ArchiveCrawlerProperties();
        p.setDbname(jdbcUrl);
        p.setTopNodeURL(url(path));
        p.setBootstrap(bootstrap);
        p.setVerifyCertificate(true);
        new ArchiveCrawler(p).runCrawler();
    }

    /** Drops the database and deletes the folder. */
    @Override
    public void close() throws Exception {
        TestArchive.drop(jdbcUrl);
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
