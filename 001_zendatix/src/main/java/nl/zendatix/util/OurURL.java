/*
 * Wraps a URL spec so that links whose protocol has no java.net handler can still be stored,
 * compared and taken apart. The constructor tries java.net.URL and keeps null when that fails.
 * Each accessor then either asks that URL or parses the kept text with java.net.URI or plain
 * string cutting. Equality and hashing use only the spec text.
 */
package nl.zendatix.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URL that may also use protocols java.net.URL does not know, such as the
 * "notyet:" placeholders and "hdl:" handles found in links.
 */
public class OurURL {

    private final String spec;
    private final URL url;

    public OurURL(String spec) throws MalformedURLException {
        // A spec needs at least one character before its first colon: null, "abc" (colon -1) and
        // ":x" (colon 0) are all rejected.
        int colon = spec == null ? -1 : spec.indexOf(':');
        if (colon < 1) {
            throw new MalformedURLException("no protocol: " + spec);
        }
        URL u = null;
        try {
            u = new URL(spec);
        } catch (MalformedURLException e) {
            // a protocol without a java.net handler is kept as text
        }
        this.spec = spec;
        this.url = u;
    }

    public OurURL(URL url) {
        this.url = url;
        this.spec = url.toExternalForm();
    }

    public String getProtocol() {
        // Without a URL the protocol is the text before the first colon, lowercased, so "HDL:abc"
        // gives "hdl".
        return url != null ? url.getProtocol() : spec.substring(0, spec.indexOf(':')).toLowerCase();
    }

    public String getHost() {
        if (url != null) {
            return url.getHost();
        }
        try {
            String host = new URI(spec).getHost();
            return host == null ? "" : host;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /** the path and query part */
    public String getFile() {
        if (url != null) {
            return url.getFile();
        }
        try {
            URI u = new URI(spec);
            // An opaque URI such as "hdl:abc" has no path, so the scheme-specific part "abc" is
            // used instead.
            String path = u.getRawPath() != null ? u.getRawPath() : u.getRawSchemeSpecificPart();
            return u.getRawQuery() == null ? path : path + "?" + u.getRawQuery();
        } catch (URISyntaxException e) {
            // When even URI cannot parse the spec, everything after the first colon is returned.
            return spec.substring(spec.indexOf(':') + 1);
        }
    }

    public URLConnection openConnection() throws IOException {
        // Only specs that java.net.URL could parse can be opened; any other spec fails here with
        // its protocol in the message.
        if (url == null) {
            throw new MalformedURLException("unknown protocol: " + getProtocol());
        }
        return url.openConnection();
    }

    @Override
    public boolean equals(Object o) {
        // Two objects are equal exactly when their spec strings match; the URL constructor takes
        // its spec from toExternalForm.
        return o instanceof OurURL && spec.equals(((OurURL) o).spec);
    }

    @Override
    public int hashCode() {
        return spec.hashCode();
    }

    @Override
    public String toString() {
        return spec;
    }
}
