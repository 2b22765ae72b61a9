package nl.zendatix.corpusstructure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * The archive roots of one archive (the imdiadmin keys UNIX_ARCHIVE_ROOT, WINDOWS_ARCHIVE_ROOT,
 * HTTP_ARCHIVE_ROOT, HANDLE_PREFIX, ARCHIVE_NAME) and the access contexts they define:
 * 0 none of ours, 1 local file, 2 Windows share, 3 HTTP. URLs are stored in the table
 * context, the HTTP form.
 */
public class ArchiveAccessContext {

    public static final int NONE = 0;
    public static final int UNIX = 1;
    public static final int WINDOWS = 2;
    public static final int HTTP = 3;

    private static final int TABLE_CONTEXT = HTTP;

    private final String[] roots = new String[4];
    private final String handlePrefix;

    /** roots from the imdiadmin name/value pairs */
    ArchiveAccessContext(Map<String, String> keys) {
        roots[UNIX] = normalize(keys.get("UNIX_ARCHIVE_ROOT"));
        roots[WINDOWS] = normalize(keys.get("WINDOWS_ARCHIVE_ROOT"));
        roots[HTTP] = normalize(keys.get("HTTP_ARCHIVE_ROOT"));
        String prefix = keys.get("HANDLE_PREFIX");
        handlePrefix = prefix == null || prefix.trim().length() == 0 ? null : prefix.trim();
    }

    public static int getFileUrlContext() {
        return UNIX;
    }

    public String getHandlePrefix() {
        return handlePrefix;
    }

    /** the root of a context, null if not configured */
    public String getRoot(int context) {
        return context > NONE && context < roots.length ? roots[context] : null;
    }

    public int getAccessContextFromURI(String uri) {
        if (uri == null) {
            return NONE;
        }
        String u = normalize(uri);
        for (int c = UNIX; c <= HTTP; c++) {
            if (roots[c] != null && u.startsWith(roots[c])) {
                return c;
            }
        }
        return NONE;
    }

    public URI stringToURI(String s) throws URISyntaxException {
        if (s == null) {
            throw new URISyntaxException("null", "no URI");
        }
        String u = normalize(s.trim());
        try {
            return new URI(u);
        } catch (URISyntaxException e) {
            // quote what needs quoting, such as blanks in file names
            int colon = u.indexOf(':');
            if (colon < 1) {
                throw e;
            }
            int hash = u.indexOf('#');
            String ssp = hash < 0 ? u.substring(colon + 1) : u.substring(colon + 1, hash);
            return new URI(u.substring(0, colon), ssp, hash < 0 ? null : u.substring(hash + 1));
        }
    }

    /** the URI in table context (as stored), unchanged if it is in none of our file contexts */
    public URI inTableContext(URI uri) {
        return inContext(uri, TABLE_CONTEXT);
    }

    /** the URI moved from its own context to the root of another one, unchanged if not ours or no root */
    public URI inContext(URI uri, int context) {
        if (uri == null) {
            return null;
        }
        String u = normalize(uri.toString());
        int from = getAccessContextFromURI(u);
        if (from == NONE || from == context || getRoot(context) == null) {
            return uri;
        }
        try {
            return new URI(roots[context] + u.substring(roots[from].length()));
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    /** "file:///x" and "file://localhost/x" as "file:/x" */
    private static String normalize(String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("file:///")) {
            return "file:/" + s.substring(8);
        }
        if (s.startsWith("file://localhost/")) {
            return "file:/" + s.substring(17);
        }
        return s;
    }
}
