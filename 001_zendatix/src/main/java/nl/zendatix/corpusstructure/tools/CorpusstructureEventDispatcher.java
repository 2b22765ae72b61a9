/*
 * Sends each log message from a Dispatchable source both to that source's own logger and, as a
 * CrawlerEvent of the matching level, to the current ArchiveCrawler. Each create call replaces the
 * single shared instance, and getInstance returns the one create last made, or null before the
 * first call.
 */
package nl.zendatix.corpusstructure.tools;

public class CorpusstructureEventDispatcher {

    private static CorpusstructureEventDispatcher _instance;
    private ArchiveCrawler crawler;

    /**
     * Each call makes the given crawler the one whose listeners get the events.
     */
    public static CorpusstructureEventDispatcher create(ArchiveCrawler crawler) {
        // An earlier instance still works for anyone who holds it, but getInstance no longer
        // returns it.
        _instance = new CorpusstructureEventDispatcher(crawler);
        return _instance;
    }

    public static CorpusstructureEventDispatcher getInstance() {
        return _instance;
    }

    public CorpusstructureEventDispatcher(ArchiveCrawler crawler) {
        this.crawler = crawler;
    }

    public void debug(Dispatchable source, String msg) {
        debug(source, msg, null);
    }

    /**
     * The throwable goes only to the logger; the fired event carries just the level and the
     * message text.
     */
    public void debug(Dispatchable source, String msg, Throwable t) {
        if (t == null) {
            source.getLogger().debug(msg);
        } else {
            source.getLogger().debug(msg, t);
        }
        // Logging happens before the event is fired, so the log entry is already written when
        // listeners run.
        crawler.fireCrawlerEvent(new CrawlerEvent(source, CrawlerEvent.LEVEL.DEBUG, msg));
    }

    public void info(Dispatchable source, String msg) {
        info(source, msg, null);
    }

    public void info(Dispatchable source, String msg, Throwable t) {
        if (t == null) {
            source.getLogger().info(msg);
        } else {
            source.getLogger().info(msg, t);
        }
        crawler.fireCrawlerEvent(new CrawlerEvent(source, CrawlerEvent.LEVEL.INFO, msg));
    }

    public void warn(Dispatchable source, String msg) {
        warn(source, msg, null);
    }

    public void warn(Dispatchable source, String msg, Throwable t) {
        if (t == null) {
            source.getLogger().warn(msg);
        } else {
            source.getLogger().warn(msg, t);
        }
        crawler.fireCrawlerEvent(new CrawlerEvent(source, CrawlerEvent.LEVEL.WARN, msg));
    }

    public void error(Dispatchable source, String msg) {
        error(source, msg, null);
    }

    public void error(Dispatchable source, String msg, Throwable t) {
        if (t == null) {
            source.getLogger().error(msg);
        } else {
            source.getLogger().error(msg, t);
        }
        crawler.fireCrawlerEvent(new CrawlerEvent(source, CrawlerEvent.LEVEL.ERROR, msg));
    }

}
