/*
 * Tracks open native panels in a map keyed by native id, and every access takes the map's monitor.
 * runNewsConstruction registers a panel and marks it as being built, so the capture calls made
 * during construction attach the engine view, WebView and clients to it. A native close, an
 * engine-view close, or a resume that finds the WebView detached removes panels. consumeTitanLoad
 * forwards a URL load to the client captured for a view.
 */
package com.sellerex.brawlstars.pay;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps which native news panels (the bank) are open. A panel is open from its construction until
 * the native side closes it, its engine view is closed, or its WebView has left its window by the
 * time an activity resumes. Views captured while a panel is built are tied to that panel.
 */
final class CommerceBankHost {
    private static final HashMap<Long, Panel> panels = new HashMap<Long, Panel>();
    /**
     * Id of the panel under construction; it is reset to 0 when that construction ends.
     */
    private static long building;

    private static final class Panel {
        Object view;
        WebView web;
        WebViewClient client;
        WebChromeClient chrome;
    }

    private CommerceBankHost() { }

    /**
     * The panel is registered before construct runs, so captures made during it can find it. The
     * finally resets building even if construct throws, but only when no later construction has
     * replaced it.
     */
    static void runNewsConstruction(long id, Runnable construct) {
        synchronized (panels) {
            panels.put(id, new Panel());
            building = id;
        }
        try {
            construct.run();
        } finally {
            synchronized (panels) { if (building == id) building = 0; }
        }
    }

    /**
     * Callers hold the lock. When no panel is being built, or it has already been removed, nothing
     * is captured and null is returned.
     */
    private static Panel capture(Object view, WebView web) {
        Panel panel = panels.get(building);
        if (panel != null) {
            panel.view = view;
            panel.web = web;
        }
        return panel;
    }

    static void captureTitanClient(Object view, WebView web, WebViewClient client) {
        synchronized (panels) {
            Panel panel = capture(view, web);
            if (panel != null) panel.client = client;
        }
    }

    static void captureTitanChrome(Object view, WebView web, WebChromeClient client) {
        synchronized (panels) {
            Panel panel = capture(view, web);
            if (panel != null) panel.chrome = client;
        }
    }

    static void onNativeClosed(long id) {
        synchronized (panels) { panels.remove(id); }
    }

    static void onTitanClosedOnUi(Object view) {
        synchronized (panels) {
            // Views are matched by identity; a null view removes nothing.
            for (Iterator<Panel> it = panels.values().iterator(); it.hasNext(); )
                if (view != null && it.next().view == view) it.remove();
        }
    }

    static void onActivityResumed(Activity activity) {
        synchronized (panels) {
            for (Iterator<Panel> it = panels.values().iterator(); it.hasNext(); ) {
                WebView web = it.next().web;
                // Panels whose WebView has not been captured yet are kept.
                if (web != null && !web.isAttachedToWindow()) it.remove();
            }
        }
    }

    @SuppressWarnings("deprecation")
    static boolean consumeTitanLoad(Object view, String url) {
        WebView web = null;
        WebViewClient client = null;
        // Web and client are copied under the lock, and the client is called after the lock is
        // released. With no matching panel or no captured client, the load is not consumed.
        synchronized (panels) {
            for (Panel panel : panels.values()) if (view != null && panel.view == view) {
                web = panel.web;
                client = panel.client;
            }
        }
        return client != null && client.shouldOverrideUrlLoading(web, url);
    }

    static boolean isOpen() {
        synchronized (panels) { return !panels.isEmpty(); }
    }
}
