/*
 * Exercises the IMDI metadata parser and the spider on small files written to a temporary folder.
 * write stores a body as UTF-8 and returns its file URL, corpus wraps links in a corpus document
 * that has its own archive handle, and urls flattens nodes to "URL URID" strings so whole link
 * lists compare as text. The tests cover link resolution and blocking, the node lists of a
 * session, and the order of handler calls during a recursive crawl.
 */
package nl.zendatix.bcarchive.spider;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nl.zendatix.util.OurURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IMDIContentHandlerTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OurURL write(String name, String body) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), body.getBytes("UTF-8"));
        return new OurURL(f.toURI().toURL());
    }

    private static String corpus(String links) {
        return "<METATRANSCRIPT Type=\"CORPUS\" ArchiveHandle=\"hdl:1/2\"><Corpus><Name>c</Name>" + links + "</Corpus></METATRANSCRIPT>";
    }

    private static List<String> urls(List<IMDINode> nodes) {
        List<String> l = new ArrayList<String>();
        for (IMDINode n : nodes) {
            // String concatenation turns a null URID into the text null, which the expected
            // strings rely on.
            l.add(n.getURL() + " " + n.getURID());
        }
        return l;
    }

    @Test
    public void linksAreResolvedAndAbsoluteFileLinksBlocked() throws Exception {
        OurURL url = write("c.imdi", corpus("<CorpusLink ArchiveHandle=\"hdl:1/3\">a/b.imdi</CorpusLink>"
                + "<CorpusLink>http://example.org/x.imdi</CorpusLink>"
                + "<CorpusLink>file:/elsewhere/y.imdi</CorpusLink>"
                + "<CorpusLink>notyet://nodeid/MPI5#</CorpusLink>"));
        String dir = tmp.getRoot().toURI().toString();
        IMDIContentHandler ch = new IMDIContentHandler();
        ch.parse(url);
        assertEquals("Corpus", ch.getImdiType());
        assertEquals("hdl:1/2", ch.getURID());
        List<String> links = urls(ch.getCorpusLinks());
        // With absolute file links blocked by default, the file: link is dropped, leaving three
        // links in document order; the relative one is resolved against the folder.
        assertEquals(3, links.size());
        assertEquals(new OurURL(dir + "a/b.imdi").toString() + " hdl:1/3", links.get(0));
        assertEquals("http://example.org/x.imdi null", links.get(1));
        assertEquals("notyet://nodeid/MPI5# null", links.get(2));

        // Unblocking and clearing the lists before parsing again lets the file link through as the
        // third link, between the HTTP and notyet links.
        ch.setBlockAbsolute(false);
        ch.clearLists();
        ch.parse(url);
        assertEquals("file:/elsewhere/y.imdi null", urls(ch.getCorpusLinks()).get(2));
    }

    @Test
    public void sessionResourcesAndInfoFiles() throws Exception {
        // The media link carries an empty ArchiveHandle, and the Description's Link attribute
        // names an info file.
        OurURL url = write("s.imdi", "<METATRANSCRIPT Type=\"SESSION\"><Session><Name>s</Name><Title>T</Title>"
                + "<Description Link=\"i.txt\">x</Description><Resources>"
                + "<MediaFile><ResourceLink ArchiveHandle=\"\">m.wav</ResourceLink><Format>audio/x-wav</Format></MediaFile>"
                + "<WrittenResource><ResourceLink>w.txt</ResourceLink></WrittenResource>"
                + "<LexiconResource><ResourceLink>l.xml</ResourceLink></LexiconResource>"
                + "</Resources></Session></METATRANSCRIPT>");
        IMDIContentHandler ch = new IMDIContentHandler();
        ch.parse(url);
        assertEquals("Session", ch.getImdiType());
        assertNull(ch.getURID());
        assertEquals("T", ch.getTitle());
        assertEquals("audio/x-wav", ch.getMediaNodes().get(0).getFormat());
        // An empty handle must come back as null, not as an empty string.
        assertNull("empty URID", ch.getMediaNodes().get(0).getURID());
        assertTrue(ch.getWrittenNodes().get(0).getURL().toString().endsWith("/w.txt"));
        assertEquals(1, ch.getLexiconNodes().size());
        assertTrue(ch.getInfoNodes().get(0).getURL().toString().endsWith("/i.txt"));
        assertTrue(ch.getCorpusLinks().isEmpty());
    }

    @Test
    public void spiderReportsBrokenAndMissingFiles() throws Exception {
        // Top links a broken file, a missing one, the session twice, and itself as catalogue.
        OurURL top = write("top.imdi", corpus("<CorpusLink>broken.imdi</CorpusLink><CorpusLink>none.imdi</CorpusLink>"
                + "<CorpusLink>s.imdi</CorpusLink><CorpusLink>s.imdi</CorpusLink><CatalogueLink>top.imdi</CatalogueLink>"));
        OurURL broken = write("broken.imdi", "<METATRANSCRIPT Type=\"SESSION\"><Session>");
        OurURL session = write("s.imdi", "<METATRANSCRIPT Type=\"SESSION\"/>");
        final List<String> calls = new ArrayList<String>();
        new IMDISpider().run(top, new AbstractIMDINodeHandler() {
            public boolean handleCorpus(OurURL f, OurURL p) {
                return calls.add("corpus " + f + " " + p);
            }
            public boolean handleSession(OurURL f, OurURL p) {
                return calls.add("session " + f + " " + p);
            }
            public boolean handleCatalogue(OurURL f, OurURL p) {
                return calls.add("catalogue " + f);
            }
            public boolean handleLexicon(OurURL f, OurURL p) {
                return calls.add("lexicon " + f);
            }
            public boolean handleLinkError(OurURL f, OurURL p) {
                return calls.add("link " + f + " " + p);
            }
            public boolean handleParseError(OurURL f, OurURL p) {
                return calls.add("parse " + f + " " + p);
            }
        }, true);
        String none = top.toString().replace("top.imdi", "none.imdi");
        // Expected: the corpus with no parent, one parse error and one link error with top as
        // parent, then the session once despite its two links, and no catalogue call for top's
        // link to itself.
        assertEquals("[corpus " + top + " null, parse " + broken + " " + top + ", link " + none + " " + top
                + ", session " + session + " " + top + "]", calls.toString());
    }
}
