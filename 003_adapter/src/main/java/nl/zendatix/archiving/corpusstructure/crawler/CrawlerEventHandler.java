/*
 * Fans each fired event out to the listeners, in the order they were added.
 */
package nl.zendatix.archiving.corpusstructure.crawler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each fired event to every listener added.
 */
public class CrawlerEventHandler {

    /**
     * Copy-on-write lets listeners be added during delivery; the running loop keeps its snapshot.
     */
    private final List<CrawlerEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addCrawlerEventListener(CrawlerEventListener listener) {
        listeners.add(listener);
    }

    public void fireCrawlerEvent(CrawlerEvent event) {
        for (CrawlerEventListener listener : listeners) {
            listener.handleCrawlerEvent(event);
        }
    }
}
