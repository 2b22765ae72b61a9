package nl.zendatix.bcarchive.spider;

import nl.zendatix.util.OurURL;

/**
 * One link of an IMDI file: the linked file's absolute URL, the name and format the
 * IMDI file gives for it and its URID (may be null).
 */
public class IMDINode {

    private OurURL url;
    private String name;
    private String format;
    private String urid;

    public IMDINode(OurURL url, String name, String format, String urid) {
        this.url = url;
        this.name = name;
        this.format = format;
        this.urid = urid;
    }

    public OurURL getURL() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getURID() {
        return urid;
    }
}
