package nl.zendatix.archiving.corpusstructure.crawler;

/**
 * A crawler status change with either the crawler's message or the cause of a crash.
 */
public class CrawlerEvent {

    private final CrawlerEventType type;
    private final String message;
    private final Throwable cause;

    public CrawlerEvent(CrawlerEventType type, String message) {
        this.type = type;
        this.message = message;
        this.cause = null;
    }

    public CrawlerEvent(CrawlerEventType type, Throwable cause) {
        this.type = type;
        this.message = cause.getMessage();
        this.cause = cause;
    }

    public CrawlerEventType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
