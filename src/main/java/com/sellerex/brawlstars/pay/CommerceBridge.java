package com.sellerex.brawlstars.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Java side of the native store bank and dialogs. */
public final class CommerceBridge {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicLong IDS = new AtomicLong(1);
    private static volatile int support = -1;

    private static boolean registered;
    private static boolean loading;
    private static boolean loaded;
    private static boolean showing;
    private static boolean checking;
    private static long quietUntil;

    private static final ArrayList<Dialog> pending = new ArrayList<Dialog>();
    private static final HashMap<Long, Dialog> nativeDialogs = new HashMap<Long, Dialog>();
    private static final ArrayList<String> notices = new ArrayList<String>();
    private static Dialog active;

    public interface ActionListener {
        void onAction(Dialog dialog, int action);
    }

    public interface Done {
        void done(boolean shown);
    }

    public static final class Dialog {
        public final long id = nextId();
        private final String title;
        private String body;
        private String first;
        private String second;
        private final boolean dismissible;
        private final ActionListener listener;
        private long nativeId;
        private int percent = -1;
        private Runnable shown;
        private Runnable ended;
        private boolean deferred;
        private boolean visible;
        private boolean closing;
        private boolean closed;
        private Dialog(String title, String body, String first, String second,
                boolean dismissible, ActionListener listener) {
            this.title = title;
            this.body = body;
            this.first = first;
            this.second = second == null ? "" : second;
            this.dismissible = dismissible;
            this.listener = listener;
        }
        public Dialog onShown(final Runnable runnable) {
            ui(new Runnable() { @Override public void run() {
                shown = runnable;
                if (visible && runnable != null) runnable.run();
            }});
            return this;
        }
        public Dialog onClosed(final Runnable runnable) {
            ui(new Runnable() { @Override public void run() {
                ended = runnable;
                if (closed && runnable != null) runnable.run();
            }});
            return this;
        }
        public Dialog deferWhileBank(final boolean defer) {
            ui(new Runnable() { @Override public void run() {
                deferred = defer;
                pump();
            }});
            return this;
        }
        public void update(final String body, final int percent) {
            ui(new Runnable() { @Override public void run() {
                if (closed || closing) return;
                Dialog.this.body = body;
                Dialog.this.percent = percent;
                if (visible) gl(new Work() { @Override public boolean run() {
                    return nativeUpdateDialog(nativeId, Dialog.this.body, Dialog.this.percent);
                }}, null);
                else pump();
            }});
        }
        public void buttons(final String first, final String second) {
            ui(new Runnable() { @Override public void run() {
                if (closed || closing) return;
                Dialog.this.first = first;
                Dialog.this.second = second == null ? "" : second;
                if (visible) gl(new Work() { @Override public boolean run() {
                    return nativeButtons(nativeId, Dialog.this.first, Dialog.this.second);
                }}, null);
            }});
        }
        public void close() {
            ui(new Runnable() { @Override public void run() {
                if (closed || closing) return;
                closing = true;
                if (visible) gl(new Work() { @Override public boolean run() {
                    nativeCloseDialog(nativeId);
                    return true;
                }}, null);
                else if (!showing || active != Dialog.this) finish(Dialog.this);
            }});
        }
        public boolean isClosed() { return closed; }
    }

    private interface Work { boolean run(); }

    private CommerceBridge() { }

    public static long nextId() { return IDS.getAndIncrement(); }
    public static void ui(Runnable runnable) { if (runnable != null) MAIN.post(runnable); }
    public static Activity game() throws Exception { return PaymentsBridge.game(); }

    public static void start(Context context) {
        ui(new Runnable() { @Override public void run() {
            if (!registered && context != null && context.getApplicationContext() instanceof Application) {
                registered = true;
                Application application = (Application) context.getApplicationContext();
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
                    @Override public void onActivityStarted(Activity activity) { }
                    @Override public void onActivityResumed(Activity activity) {
                        CommerceBankHost.onActivityResumed(activity);
                        PaymentsBridge.onCommerceResume();
                    }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
            }
            initialize();
            PaymentsBridge.onCommerceResume();
        }});
    }

    private static GLSurfaceView surface(View view) {
        if (view instanceof GLSurfaceView) return (GLSurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GLSurfaceView nested = surface(group.getChildAt(i));
                if (nested != null) return nested;
            }
        }
        return null;
    }

    private static void gl(final Work work, final Done done) {
        ui(new Runnable() { @Override public void run() {
            try {
                GLSurfaceView view = surface(game().findViewById(android.R.id.content));
                if (view == null) { if (done != null) done.done(false); return; }
                view.queueEvent(new Runnable() { @Override public void run() {
                    boolean ok = false;
                    try {
                        if (!loaded) {
                            System.loadLibrary("bs11commerce");
                            loaded = true;
                        }
                        if (nativeInitialize()) {
                            support = 1;
                            ok = work.run();
                        } else support = 0;
                    } catch (LinkageError error) {
                        support = 0;
                    } catch (RuntimeException error) {
                        support = 0;
                    }
                    if (done != null) {
                        final boolean result = ok;
                        ui(new Runnable() { @Override public void run() { done.done(result); }});
                    }
                }});
            } catch (Exception error) {
                if (done != null) done.done(false);
            }
        }});
    }

    private static void initialize() {
        if (support >= 0 || loading) return;
        loading = true;
        gl(new Work() { @Override public boolean run() { return true; }}, new Done() {
            @Override public void done(boolean shown) { onInitialized(shown); }
        });
    }

    private static void onInitialized(boolean shown) {
        loading = false;
        if (support < 0) MAIN.postDelayed(new Runnable() { @Override public void run() {
            initialize();
        }}, 300);
        pump();
    }

    public static int isNativeSupported() { if (support < 0) ui(new Runnable() { @Override public void run() { initialize(); }}); return support; }
    public static boolean hasDialog() { return active != null || showing; }
    public static boolean isBankOpen() {
        return CommerceBankHost.isOpen() || PaymentsBridge.uiBusy() ||
                SystemClock.elapsedRealtime() < quietUntil;
    }

    public static Dialog dialog(String title, String body, String first, String second,
            boolean dismissible, ActionListener listener) {
        if (support == 0) throw new UnsupportedOperationException("Native commerce ABI unavailable");
        final Dialog dialog = new Dialog(title, body, first, second, dismissible, listener);
        ui(new Runnable() { @Override public void run() { pending.add(dialog); pump(); }});
        return dialog;
    }

    private static void pump() {
        if (showing || active != null) return;
        if (support < 0) { initialize(); return; }
        if (support == 0) return;
        Dialog next = null;
        for (Dialog dialog : pending) {
            if (!dialog.closed && !dialog.closing && (!dialog.deferred || !isBankOpen())) {
                next = dialog; break;
            }
        }
        if (next == null) return;
        showing = true; active = next;
        final long id = nextId();
        next.nativeId = id;
        nativeDialogs.put(id, next);
        final Dialog dialog = next;
        gl(new Work() { @Override public boolean run() {
            return nativeReady() && nativeShowDialog(id, dialog.title, dialog.body,
                    dialog.first, dialog.second, dialog.percent, dialog.dismissible);
        }}, new Done() { @Override public void done(boolean shown) { onDialogResult(dialog, id, shown); }});
    }

    private static void onDialogResult(final Dialog dialog, final long id, boolean shown) {
        showing = false;
        if (dialog.closed) { pump(); drainNotice(); return; }
        if (shown) {
            dialog.visible = true;
            if (dialog.closing) gl(new Work() { @Override public boolean run() {
                nativeCloseDialog(id); return true;
            }}, null);
            else if (dialog.shown != null) dialog.shown.run();
            return;
        }
        nativeDialogs.remove(id);
        dialog.nativeId = 0;
        active = null;
        if (dialog.closing) finish(dialog);
        else { MAIN.postDelayed(new Runnable() { @Override public void run() { pump(); }}, 250); }
    }

    private static void finish(Dialog dialog) {
        if (dialog.closed) return;
        dialog.closed = true; dialog.visible = false; pending.remove(dialog);
        if (dialog.nativeId != 0) nativeDialogs.remove(dialog.nativeId);
        dialog.nativeId = 0;
        if (active == dialog) active = null;
        if (dialog.ended != null) dialog.ended.run();
        pump(); drainNotice();
    }

    public static void onNativeAction(final long id, final int action) {
        ui(new Runnable() { @Override public void run() {
            Dialog dialog = nativeDialogs.get(id);
            if (dialog != null && dialog.visible && !dialog.closed && !dialog.closing && dialog.listener != null)
                dialog.listener.onAction(dialog, action);
        }});
    }

    public static void onNativeClosed(final long id) {
        CommerceBankHost.onNativeClosed(id);
        ui(new Runnable() { @Override public void run() {
            Dialog dialog = nativeDialogs.get(id);
            if (dialog != null) finish(dialog);
            else pump(); // a closed news panel releases dialogs deferred while the bank was open
        }});
    }

    public static void openNews(final long id, final String url, final Done done) {
        gl(new Work() { @Override public boolean run() {
            if (!nativeReady()) return false;
            final boolean[] ok = new boolean[1];
            CommerceBankHost.runNewsConstruction(id, () -> ok[0] = nativeOpenNews(id, url));
            return ok[0];
        }}, done);
    }
    public static void closeNews(final long id) { gl(new Work() { @Override public boolean run() { nativeCloseNews(id); return true; }}, null); }

    public static void paid(final int gems, final Done done) {
        ui(new Runnable() { @Override public void run() {
            quietUntil = SystemClock.elapsedRealtime() + 4000;
            gl(new Work() { @Override public boolean run() { return nativePaid(gems); }}, done);
        }});
    }

    public static void notice(final String message) {
        if (message == null || message.length() == 0) return;
        ui(new Runnable() { @Override public void run() {
            if (!notices.contains(message)) {
                if (notices.size() >= 5) notices.remove(0);
                notices.add(message);
            }
            drainNotice();
        }});
    }

    private static void drainNotice() {
        if (checking || notices.isEmpty() || active != null) return;
        checking = true;
        final String message = notices.get(0);
        gl(new Work() { @Override public boolean run() { return nativeNotice(message); }}, new Done() {
            @Override public void done(boolean shown) { onNoticeDrained(message, shown); }
        });
    }

    private static void onNoticeDrained(String message, boolean shown) {
        checking = false;
        if (shown) {
            notices.remove(message);
            if (!notices.isEmpty()) MAIN.postDelayed(new Runnable() { @Override public void run() { drainNotice(); }}, 1800);
        } else if (support != 0) MAIN.postDelayed(new Runnable() { @Override public void run() { drainNotice(); }}, 350);
    }

    /** Replacement for a legacy toast call site; routes the text to the native notice queue. */
    public static Toast legacyNotice(Context context, CharSequence message, int duration) {
        notice(message == null ? "" : message.toString());
        return null;
    }

    /** Replacement for a legacy toast show call; never shows the suppressed toast. */
    public static void legacyToastShow(Toast toast) { }

    public static boolean consumeTitanLoad(Object view, String url) {
        return CommerceBankHost.consumeTitanLoad(view, url);
    }
    public static void captureTitanClient(Object view, WebView web,
            WebViewClient client) {
        CommerceBankHost.captureTitanClient(view, web, client);
    }
    public static void captureTitanChrome(Object view, WebView web,
            WebChromeClient client) {
        CommerceBankHost.captureTitanChrome(view, web, client);
    }
    public static void onTitanClosedOnUi(Object view) {
        CommerceBankHost.onTitanClosedOnUi(view);
    }

    private static native boolean nativeInitialize();
    private static native boolean nativeReady();
    private static native boolean nativeShowDialog(long id, String title, String body,
            String first, String second, int percent, boolean dismissible);
    private static native boolean nativeUpdateDialog(long id, String body, int percent);
    private static native boolean nativeButtons(long id, String first, String second);
    private static native void nativeCloseDialog(long id);
    private static native boolean nativeOpenNews(long id, String url);
    private static native void nativeCloseNews(long id);
    private static native boolean nativePaid(int gems);
    private static native boolean nativeNotice(String message);
    static native int nativeStatus(int status);
}
