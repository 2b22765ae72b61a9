package nl.zendatix.corpusstructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.sql.Timestamp;

import nl.zendatix.util.OurURL;

/**
 * Size and time of the file behind a URL. Sizes: &lt;= 0 not accessible or empty,
 * 1 remote (http), 2 unknown (other protocols); local files give their length.
 */
public class FileInfo {

    private File file = null;
    private long size;
    private Timestamp fileTime = null;

    public FileInfo(OurURL url) {
        String protocol = url.getProtocol();
        if ("file".equals(protocol)) {
            try {
                file = new File(new URI(url.toString()));
            } catch (Exception e) {
                file = new File(url.getFile());
            }
            size = file.isFile() && file.canRead() ? file.length() : 0;
            if (size > 0) {
                fileTime = new Timestamp(file.lastModified());
            }
        } else if ("http".equals(protocol) || "https".equals(protocol)) {
            size = 1;
        } else {
            size = 2;
        }
    }

    public long getSize() {
        return size;
    }

    /** modification time of a local file, null otherwise */
    public Timestamp getFileTime() {
        return fileTime;
    }

    /** MD5 of a local file as hex, null otherwise */
    public String getChecksum() {
        if (fileTime == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }
}
