/*
 * Resolves a handle to its target URL by asking the global handle proxy over HTTP and reading the
 * redirect it answers with. A Location header yields that URL, a 404 yields null, and every other
 * outcome, I/O errors included, ends in a RuntimeException.
 */
package nl.zendatix.corpusstructure.tools.hdl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyResolver implements HandleResolver {

    private static final Logger logger = LoggerFactory.getLogger(HttpProxyResolver.class);

    @Override
    public URL resolve(String handle) throws RuntimeException {
        logger.trace("resolving: [{}]", handle);
        try {
            // open a connection to the global handler without auto-redirection
            URL url = new URL("http://hdl.handle.net/" + handle);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Automatic redirects stay off so the 3xx status and its Location header can be read
            // here. Otherwise the connection would already have landed on the target.
            con.setInstanceFollowRedirects(false);
            // inspect the response to the status-code
            int status = con.getResponseCode();
            if (
                    status == HttpURLConnection.HTTP_MOVED_PERM /* == 301 */ ||
                    status == HttpURLConnection.HTTP_MOVED_TEMP /* == 302 */ ||
                    status == HttpURLConnection.HTTP_SEE_OTHER    /* == 303 */) {
                // a redirect dictates a location to go.
                String location = con.getHeaderField("Location");
                if (location != null) {
                    logger.trace("resolved [{}] to [{}]", handle, location);
                    return new URL(location);
                }
                // A 3xx reply without a Location header gives no target, so it fails instead of
                // being treated as not found.
                throw new RuntimeException("Failed to resolve handle. No location header found in redirect.");

            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                // return null to indicate not resolvable
                return null;
            }
        } catch (MalformedURLException ex) {
            throw new RuntimeException("Invalid global handle proxy url.", ex);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to communicate with the global handle proxy.", ex);
        }
        // Reached for any status other than 301, 302, 303 or 404, for example 200 or 500.
        throw new RuntimeException("Failed to resolve handle. No http redirect received.");
    }
}
