/*
 * Exercises CommerceBridge, which queues native dialogs, notices and the news panel, here called
 * the bank, and logs each step under bs11commerce. The tests read those log lines back to learn
 * dialog ids and the order of events. Each test starts the stub servers and a GameApp. The
 * teardown waits up to five seconds for every dialog and the bank to close before destroying the
 * activity, so a test that leaves one open only runs slower. Dialogs are shown one at a time, a
 * dialog marked deferWhileBank waits until the bank closes, and waiting notices are capped.
 */
package com.sellerex.brawlstars.pay;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellerex.brawlstars.GameApp;
import com.sellerex.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.sellerex.brawlstars.GameAppTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommerceBridgeTest {
    private ActivityController<GameApp> controller;
    /**
     * Each dialog built by dialog() adds "title:action" here, which shows which button presses
     * reached a listener.
     */
    private final List<String> actions = new CopyOnWriteArrayList<>();

    @Before
    public void game() throws Exception {
        Host.startServers();
        controller = Robolectric.buildActivity(GameApp.class).setup();
        ShadowLog.clear();
    }

    @After
    public void end() throws Exception {
        Host.turn(() -> !CommerceBridge.hasDialog() && !CommerceBridge.isBankOpen(), 5000);
        controller.pause().stop().destroy();
    }

    /** The native id of the shown dialog whose title is given, or 0 while it is not shown. */
    public static long shown(String title) {
        // For example, the line "dialog 17 shown: [first]" yields 17; the title is quoted so that
        // regex characters in it match literally.
        Pattern pattern = Pattern.compile("dialog (\\d+) shown: \\[" + Pattern.quote(title) + "\\]");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bs11commerce")) {
            Matcher matcher = pattern.matcher(item.msg);
            // The first matching entry wins, so the id comes from the earliest shown line for that
            // title.
            if (matcher.find()) return Long.parseLong(matcher.group(1));
        }
        return 0;
    }

    private static long count(String part) {
        return ShadowLog.getLogsForTag("bs11commerce").stream().filter(item -> item.msg.contains(part)).count();
    }

    private CommerceBridge.Dialog dialog(String title) {
        // All test dialogs share the same button labels and cancelable flag; only the title and
        // body differ.
        return CommerceBridge.dialog(title, "body of " + title, "Да", "Нет", true,
                (dialog, action) -> actions.add(title + ":" + action));
    }

    @Test
    public void dialogsShowOneAtATimeAndReachTheListenerWhileVisible() throws Exception {
        CommerceBridge.Dialog first = dialog("first");
        List<String> closed = new CopyOnWriteArrayList<>();
        first.onClosed(() -> closed.add("first"));
        dialog("second");
        // Both dialogs are queued, but only the first is shown while the second waits.
        assertTrue(Host.turn(() -> shown("first") != 0, 3000));
        long id = shown("first");
        // update and buttons change the visible dialog; the log shows the value 40 as "40%" after
        // the progress text.
        first.update("progress", 40);
        first.buttons("В фоне", "Отмена");
        assertTrue(Host.turn(() -> logged("bs11commerce", "dialog " + id + " buttons: [В фоне] [Отмена]"), 2000));
        assertTrue(logged("bs11commerce", "dialog " + id + " updated: progress | 40%"));
        assertEquals(0, shown("second"));

        // onNativeAction stands in for the native side pressing button 1 of the shown dialog.
        CommerceBridge.onNativeAction(id, 1);
        Host.turn(() -> false, 50);
        assertEquals(List.of("first:1"), actions);
        first.close();
        assertTrue(Host.turn(() -> shown("second") != 0, 3000));
        assertEquals(List.of("first"), closed);
        assertTrue(first.isClosed());
        // After the close, an action for the old id is ignored, so the listener list keeps its
        // single entry.
        CommerceBridge.onNativeAction(id, 2);
        Host.turn(() -> false, 50);
        assertEquals(List.of("first:1"), actions);
        // Closing the second dialog from the native side lets the teardown's wait end at once.
        CommerceBridge.onNativeClosed(shown("second"));
    }

    @Test
    public void newsPanelKeepsTheBankOpenAndHoldsDeferredDialogsBack() throws Exception {
        CommerceBridge.Dialog front = dialog("front");
        assertTrue(Host.turn(() -> shown("front") != 0, 3000));
        // deferWhileBank keeps this dialog back while the news panel is open.
        CommerceBridge.Dialog held = dialog("held").deferWhileBank(true);
        List<Boolean> done = new CopyOnWriteArrayList<>();
        // The callback receives true once panel 41 has opened.
        CommerceBridge.openNews(41, "https://news.example/today", done::add);
        assertTrue(Host.turn(() -> !done.isEmpty(), 3000));
        assertEquals(List.of(true), done);
        assertTrue(logged("bs11commerce", "news 41 opened: https://news.example/today"));
        assertTrue(CommerceBridge.isBankOpen());
        front.close();
        Host.turn(front::isClosed, 2000);
        // Half a second of turning shows that held is still not shown after front closed, because
        // the bank stays open.
        Host.turn(() -> false, 500);
        assertEquals(0, shown("held"));
        CommerceBridge.closeNews(41);
        // Closing news 41 ends the bank and releases the held dialog.
        assertTrue(Host.turn(() -> shown("held") != 0, 3000));
        assertFalse(CommerceBankHost.isOpen());
        held.close();
        Host.turn(held::isClosed, 2000);

        // paid logs the gem count and opens the bank, which then closes within six seconds with no
        // further call from the test.
        CommerceBridge.paid(100, done::add);
        assertTrue(Host.turn(() -> logged("bs11commerce", "paid: 100 gems"), 2000));
        assertTrue(CommerceBridge.isBankOpen());
        assertTrue(Host.turn(() -> !CommerceBridge.isBankOpen(), 6000));
    }

    @Test
    public void noticesReachTheNativeQueueOnceEachAndAtMostFiveWait() throws Exception {
        // The empty notice is never logged. The legacy toast and the repeat of "saved" end up as
        // one entry: after two seconds exactly one notice line exists.
        CommerceBridge.notice("");
        CommerceBridge.legacyToastShow(CommerceBridge.legacyNotice(controller.get(), "saved", 0));
        CommerceBridge.notice("saved");
        assertTrue(Host.turn(() -> logged("bs11commerce", "notice: saved"), 2000));
        Host.turn(() -> false, 2000);
        assertEquals(1, count("notice: saved"));
        assertEquals(1, count("notice:"));

        CommerceBridge.Dialog blocking = dialog("blocking");
        assertTrue(Host.turn(() -> shown("blocking") != 0, 3000));
        // Seven notices queue while a dialog blocks them. Only five may wait, so n1 and n2 never
        // appear, and n3 to n7 appear after the dialog closes.
        for (int i = 1; i <= 7; i++) CommerceBridge.notice("n" + i);
        Host.turn(() -> false, 300);
        blocking.close();
        // The long limit leaves time for the queued notices to be shown one after another.
        assertTrue(Host.turn(() -> logged("bs11commerce", "notice: n7"), 15000));
        assertEquals(0, count("notice: n1") + count("notice: n2"));
        assertEquals(1, count("notice: n3"));
    }

    @Test
    public void bankHostTiesCapturedViewsToThePanelBeingBuilt() {
        WebView web = new WebView(controller.get());
        Object view = new Object();
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView target, String url) {
                return url.startsWith("bs8:");
            }
        };
        // runNewsConstruction opens the bank for panel 7, and the client captured while it runs is
        // tied to view.
        CommerceBankHost.runNewsConstruction(7, () -> CommerceBridge.captureTitanClient(view, web, client));
        assertTrue(CommerceBankHost.isOpen());
        // consumeTitanLoad answers for a captured view through its client: a bs8: URL is taken and
        // another URL is not. A view that was never captured gets false.
        assertTrue(CommerceBridge.consumeTitanLoad(view, "bs8:buy"));
        assertFalse(CommerceBridge.consumeTitanLoad(view, "https://other"));
        assertFalse(CommerceBridge.consumeTitanLoad(new Object(), "bs8:buy"));
        // A capture made outside runNewsConstruction does not keep the bank open once the panel's
        // own view closes.
        CommerceBridge.captureTitanClient(new Object(), web, client);
        CommerceBridge.onTitanClosedOnUi(view);
        assertFalse(CommerceBankHost.isOpen());

        CommerceBankHost.runNewsConstruction(8, () -> CommerceBridge.captureTitanChrome(view, web, null));
        assertTrue(CommerceBankHost.isOpen());
        // Resuming the activity also closes a panel opened by a chrome capture.
        CommerceBankHost.onActivityResumed(controller.get());
        assertFalse(CommerceBankHost.isOpen());
    }
}
