/*
 * Builds a floating voice-chat dock in the bottom-right corner of an activity, with a status chip
 * above a push-to-talk button, plus a full-screen dialog for picking a voice mode. Callers
 * construct it, call install() once, then push mode, state and detail through update(); each
 * change re-renders both labels and backgrounds from these cached fields. Touches and taps leave
 * through the Actions callbacks, and a mode chosen in the dialog goes to the ModeSelect passed to
 * showModeDialog. Setters called before install() only store their value, and install() then
 * applies it.
 */
package com.sellerex.brawlstars.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class VoiceOverlay {
  private final Activity activity;
  private final Actions actions;
  private final VoiceTheme theme;
  private LinearLayout dock;
  private TextView status;
  private TextView ptt;
  private Dialog dialog;
  /**
   * Set at the very start of install(), so a repeated call returns at once and never adds a second
   * dock.
   */
  private boolean installed;
  private boolean visible = true;
  /**
   * Starts false, so the push-to-talk button stays hidden until a match is reported active.
   */
  private boolean matchActive;
  /**
   * Defaults shown until the first update(): muted mode and the off state.
   */
  private int mode = VoiceClient.MODE_MUTE;
  private int state = VoiceClient.STATE_OFF;
  /**
   * Never null, because update() turns a null detail into an empty string.
   */
  private String detail = "";

  /**
   * Receives the button's gestures and taps on the status chip; every call comes from a view
   * listener set in install().
   */
  interface Actions {
    void onMicDown();
    void onMicUp();
    void onMicTap();
    void onMicCancel();
    void onStatusTap();
  }

  /**
   * Called with the mode of the row tapped in the dialog, after that dialog has been told to
   * dismiss.
   */
  interface ModeSelect {
    void onModeSelected(int mode);
  }

  /**
   * The theme is loaded here, so the font and art are read from assets before any view exists.
   */
  VoiceOverlay(Activity activity, Actions actions) {
    this.activity = activity;
    this.actions = actions;
    theme = VoiceTheme.load(activity);
  }

  void install() {
    // Does nothing if already installed or if the activity is missing or finishing.
    if (installed || activity == null || activity.isFinishing()) return;
    installed = true;
    dock = new LinearLayout(activity);
    dock.setOrientation(LinearLayout.VERTICAL);
    dock.setGravity(Gravity.END);
    // Children are right-aligned and clipping is off, so they may draw past the dock's bounds.
    dock.setClipChildren(false);

    status = text(13, 0xffffffff);
    status.setGravity(Gravity.CENTER);
    status.setSingleLine(true);
    status.setPadding(dp(14), dp(8), dp(14), dp(8));
    status.setMinWidth(dp(132));
    status.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { actions.onStatusTap(); }
    });
    LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
    statusLp.gravity = Gravity.END;
    dock.addView(status, statusLp);

    ptt = text(16, 0xffffffff);
    ptt.setGravity(Gravity.CENTER);
    ptt.setSingleLine(true);
    ptt.setMinWidth(dp(150));
    ptt.setPadding(dp(16), dp(8), dp(16), dp(8));
    // The pressed flag decides whether the gesture still counts. In push-to-talk mode, down starts
    // talking, and leaving the view or a cancel sends onMicCancel, while an up still inside sends
    // onMicUp. In other modes only an up still inside counts, as onMicTap.
    ptt.setOnTouchListener(new View.OnTouchListener() {
      private boolean pressed;
      private boolean movedOut;
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            pressed = true;
            movedOut = false;
            v.setAlpha(0.82f);
            // The mode is read on every event, not latched at ACTION_DOWN. A press that starts in
            // push-to-talk mode and ends after update() switches to always-on mode therefore sends
            // onMicDown and then onMicTap.
            if (mode == VoiceClient.MODE_PTT) actions.onMicDown();
            return true;
          // Once the finger leaves the view the press is dropped for good; moving back in does not
          // restore it, so the later up sends nothing.
          case MotionEvent.ACTION_MOVE:
            if (pressed && !inside(v, event)) {
              pressed = false;
              movedOut = true;
              v.setAlpha(1f);
              if (mode == VoiceClient.MODE_PTT) actions.onMicCancel();
            }
            return true;
          // A cancel only reports onMicCancel if the press was still live, so a press already
          // dropped by a move is not cancelled twice.
          case MotionEvent.ACTION_CANCEL:
            v.setAlpha(1f);
            if (pressed) {
              pressed = false;
              if (mode == VoiceClient.MODE_PTT) actions.onMicCancel();
            }
            return true;
          case MotionEvent.ACTION_UP:
            v.setAlpha(1f);
            if (pressed) {
              pressed = false;
              if (mode == VoiceClient.MODE_PTT) actions.onMicUp();
              else actions.onMicTap();
            } else {
              movedOut = false;
            }
            return true;
          // Other actions, such as extra pointers, are not consumed.
          default:
            return false;
        }
      }
    });
    // Fixed at 150 by 54 dp, matching the button's minimum width.
    LinearLayout.LayoutParams pttLp = new LinearLayout.LayoutParams(dp(150), dp(54));
    pttLp.gravity = Gravity.END;
    pttLp.topMargin = dp(8);
    dock.addView(ptt, pttLp);

    FrameLayout.LayoutParams dockLp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END);
    dockLp.rightMargin = dp(10);
    dockLp.bottomMargin = dp(12);
    // Added on top of the activity's existing content rather than replacing it.
    activity.addContentView(dock, dockLp);
    // Applies a match state set before install(), which could not touch any views then.
    setMatchActive(matchActive);
    render();
  }

  /**
   * Shows the button only during a match and lifts the dock higher while it does; at density 2.0
   * the bottom margin goes from 24 px to 272 px.
   */
  void setMatchActive(boolean active) {
    matchActive = active;
    // Before install() only the flag is stored.
    if (dock == null || ptt == null) return;
    ptt.setVisibility(active ? View.VISIBLE : View.GONE);
    ViewGroup.LayoutParams layout = dock.getLayoutParams();
    if (layout instanceof FrameLayout.LayoutParams) {
      FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) layout;
      frame.bottomMargin = dp(active ? 136 : 12);
      // Setting the params again is what makes the changed margin take effect in layout.
      dock.setLayoutParams(frame);
    }
  }

  void setVisible(boolean value) {
    visible = value;
    // The value is also reapplied on every render, so update() keeps the dock hidden while it is
    // set to hidden.
    if (dock != null) dock.setVisibility(value ? View.VISIBLE : View.GONE);
  }

  void dismissDialog() {
    // The dismiss listener clears the same field, but only when it still holds this dialog.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Stores all three values and redraws; before install() the redraw does nothing and install()
   * draws them later.
   */
  void update(int newMode, int newState, String newDetail) {
    mode = newMode;
    state = newState;
    detail = newDetail == null ? "" : newDetail;
    render();
  }

  void showModeDialog(int current, final ModeSelect select) {
    // Only one dialog at a time: a call while one is open, or on a finishing activity, returns
    // without effect.
    if (activity == null || activity.isFinishing() || dialog != null) return;
    final Dialog modeDialog = new Dialog(activity,
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    modeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(0xb3000000);
    // Tapping the dimmed area around the panel closes the dialog.
    root.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { modeDialog.dismiss(); }
    });

    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(22), dp(18), dp(22), dp(18));
    panel.setBackground(theme.panel());
    // Clickable so taps on the panel are consumed and do not fall through to the root, which would
    // close the dialog.
    panel.setClickable(true);
    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    int preferred = Math.min(dp(610), screenWidth - dp(40));
    // Caps the panel at 610 dp with 20 dp on each side; if that leaves under 320 dp it uses nearly
    // full width with 8 dp sides, never below 260 dp. At density 2 on a 600 px screen, preferred =
    // min(1220, 520) = 520, which is below 640, so width = max(520, 568) = 568.
    int width = preferred >= dp(320)
        ? preferred
        : Math.max(dp(260), screenWidth - dp(16));
    FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
        width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    root.addView(panel, panelLp);

    TextView title = text(24, 0xffffffff);
    title.setText("\u0413\u041e\u041b\u041e\u0421\u041e\u0412\u041e\u0419 \u0427\u0410\u0422");
    title.setGravity(Gravity.CENTER);
    panel.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView subtitle = text(11, 0xff9fd6ff);
    subtitle.setText("\u0421\u041b\u042b\u0428\u0410\u0422 \u0412\u0421\u0415 \u0423\u0427\u0410\u0421\u0422\u041d\u0418\u041a\u0418 \u041c\u0410\u0422\u0427\u0410");
    subtitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    subLp.topMargin = dp(2);
    subLp.bottomMargin = dp(14);
    panel.addView(subtitle, subLp);

    // One row per mode; only the mute row gets the red background, and the row matching current is
    // marked selected.
    addModeRow(panel, modeDialog, select, current,
        "\u0420\u0410\u0426\u0418\u042f",
        "\u0413\u043e\u0432\u043e\u0440\u0438\u0442\u044c \u043f\u043e \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044e \u043a\u043d\u043e\u043f\u043a\u0438",
        VoiceClient.MODE_PTT, false);
    addModeRow(panel, modeDialog, select, current,
        "\u0412\u0421\u0415\u0413\u0414\u0410 \u0412\u041a\u041b\u042e\u0427\u0401\u041d",
        "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043e\u0442\u043a\u0440\u044b\u0442 \u0432 \u043c\u0430\u0442\u0447\u0435",
        VoiceClient.MODE_ALWAYS, false);
    addModeRow(panel, modeDialog, select, current,
        "\u0412\u042b\u041a\u041b\u042e\u0427\u0415\u041d",
        "\u041d\u0435 \u0441\u043b\u044b\u0448\u0430\u0442\u044c \u0438 \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u0432\u0430\u0442\u044c",
        VoiceClient.MODE_MUTE, true);

    TextView warning = text(11, 0xff9fd6ff);
    warning.setText("\u0413\u043e\u043b\u043e\u0441 \u0441\u043b\u044b\u0448\u0430\u0442 \u0441\u043e\u044e\u0437\u043d\u0438\u043a\u0438 \u0438 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u0438\u043a\u0438. "
        + "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e \u0433\u043e\u043b\u043e\u0441 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d.");
    warning.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams warningLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    warningLp.topMargin = dp(10);
    warningLp.bottomMargin = dp(12);
    panel.addView(warning, warningLp);

    TextView close = text(15, 0xffffffff);
    close.setText("\u0417\u0410\u041a\u0420\u042b\u0422\u042c");
    close.setGravity(Gravity.CENTER);
    close.setBackground(theme.closeButton());
    close.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { modeDialog.dismiss(); }
    });
    panel.addView(close, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));

    modeDialog.setContentView(root);
    modeDialog.setCanceledOnTouchOutside(true);
    // Clears the field only when it still points at this dialog, so a late dismiss of an older
    // dialog cannot clear a newer one.
    modeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface ignored) {
        if (dialog == modeDialog) dialog = null;
      }
    });
    modeDialog.show();
    // The window is set up after show(): full screen, transparent background, and a 0.65 dim
    // behind it.
    Window window = modeDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.65f);
    }
    dialog = modeDialog;
  }

  /**
   * The dialog parameter shadows the field of the same name; clicks dismiss the dialog passed in
   * and then report rowMode.
   */
  private void addModeRow(LinearLayout host, final Dialog dialog,
      final ModeSelect select, int current, String title, String description,
      final int rowMode, boolean red) {
    // The selected row gets the highlighted fill, a gold stroke and a check mark.
    final boolean active = current == rowMode;
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(16), dp(9), dp(16), dp(9));
    row.setBackground(theme.row(active, red));
    row.setClickable(true);
    row.setFocusable(true);

    LinearLayout labels = new LinearLayout(activity);
    labels.setOrientation(LinearLayout.VERTICAL);
    TextView titleView = text(17, 0xffffffff);
    titleView.setText(title);
    labels.addView(titleView);
    TextView descriptionView = text(11, 0xff9fd6ff);
    descriptionView.setText(description);
    labels.addView(descriptionView);
    // Zero width with weight 1 lets the labels take all free space, pushing the check mark to the
    // row's end.
    row.addView(labels, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    if (active) {
      TextView check = text(21, 0xffffc400);
      check.setText("\u2713");
      row.addView(check);
    }
    row.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Dismisses before reporting, so the dialog is already closing when the chosen mode
        // arrives.
        dialog.dismiss();
        select.onModeSelected(rowMode);
      }
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(8);
    host.addView(row, lp);
  }

  /**
   * Does nothing before install. In push-to-talk mode the button label follows state in this
   * order: talking, busy, error, connecting. Any other state, including off, shows the default hold
   * label. The status chip shows the mode's name followed by the detail from update().
   */
  private void render() {
    if (dock == null || status == null || ptt == null) return;
    // Visibility is reapplied on each render so a setVisible() made before install() takes effect.
    dock.setVisibility(visible ? View.VISIBLE : View.GONE);
    // The muted flag picks both the chip's stroke colour and the button art.
    boolean muted = mode == VoiceClient.MODE_MUTE;
    boolean speaking = state == VoiceClient.STATE_TALKING;
    String statusText;
    String buttonText;
    if (mode == VoiceClient.MODE_MUTE) {
      statusText = "\u0413\u041e\u041b\u041e\u0421 " + detail;
      buttonText = "\u0412\u041a\u041b\u042e\u0427\u0418\u0422\u042c";
    } else if (mode == VoiceClient.MODE_ALWAYS) {
      statusText = "\u041c\u0418\u041a\u0420\u041e\u0424\u041e\u041d " + detail;
      buttonText = speaking ? "\u0413\u041e\u0412\u041e\u0420\u042e" : "ON";
    } else {
      statusText = "\u0420\u0410\u0426\u0418\u042f " + detail;
      if (speaking) buttonText = "\u0413\u041e\u0412\u041e\u0420\u042e";
      else if (state == VoiceClient.STATE_BUSY) buttonText = "\u0417\u0410\u041d\u042f\u0422\u041e";
      else if (state == VoiceClient.STATE_ERROR) buttonText = "\u041e\u0428\u0418\u0411\u041a\u0410";
      else if (state == VoiceClient.STATE_CONNECTING) buttonText = "\u041f\u041e\u0414\u041a\u041b.";
      else buttonText = "\u0423\u0414\u0415\u0420\u0416\u0418\u0412\u0410\u0422\u042c";
    }
    status.setText(statusText);
    status.setBackground(theme.statusChip(muted));
    ptt.setText(buttonText);
    // theme.button returns a new drawable on each call, so the green talking tint never carries
    // over to a later render.
    Drawable button = theme.button(muted);
    if (speaking) {
      // SRC_ATOP paints the translucent green only over the button's own opaque pixels.
      button.setColorFilter(new PorterDuffColorFilter(0x6600ff66, PorterDuff.Mode.SRC_ATOP));
    }
    ptt.setBackground(button);
  }

  /**
   * Every label shares the theme font, drops the extra font padding so centring is tight, and gets
   * a small dark drop shadow.
   */
  private TextView text(float sp, int color) {
    TextView view = new TextView(activity);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setTypeface(theme.font);
    view.setIncludeFontPadding(false);
    view.setShadowLayer(dp(2), 0, dp(1), 0xaa000000);
    return view;
  }

  /**
   * Coordinates are relative to the view; the right and bottom edges count as outside.
   */
  private static boolean inside(View v, MotionEvent e) {
    float x = e.getX();
    float y = e.getY();
    return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
  }

  /**
   * Rounds using the density captured when the theme was loaded.
   */
  private int dp(float value) { return theme.dp(value); }
}
