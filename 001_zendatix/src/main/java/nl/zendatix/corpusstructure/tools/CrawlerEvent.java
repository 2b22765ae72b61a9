/*
 * Crawler event that carries a severity level, a message and the moment it was created, with the
 * source kept by EventObject.
 */
package nl.zendatix.corpusstructure.tools;

import java.util.Date;
import java.util.EventObject;

public class CrawlerEvent extends EventObject {


    public Date getTimestamp() {
        // A copy is returned, so callers cannot change the stored timestamp.
        return new Date(timestamp.getTime());
    }

    public String getMsg() {
        return msg;
    }

    public LEVEL getLevel() {
        return level;
    }
    public enum LEVEL {DEBUG,INFO,WARN,ERROR};
    private final Date timestamp;
    private final String msg;
    private final LEVEL level;

    public CrawlerEvent(Object source, LEVEL level, String msg) {
        super(source);
        this.level = level;
        this.msg = msg;
        this.timestamp = new Date();
    }
}
