/*
 * Loads the overlay's look from assets under one folder: a bold font and four bitmaps wrapped as
 * stretchable nine-slice drawables. Art that cannot be read leaves its slot null, and the getters
 * then build a gradient rectangle instead, so callers always get a drawable back. dp() turns
 * density-independent sizes into pixels with the screen density read at load time.
 */
package com.sellerex.brawlstars.pay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.IOException;
import java.io.InputStream;

final class VoiceTheme {
  /**
   * Every asset path is built from this prefix.
   */
  private static final String ROOT = "bs8_voice/";
  final Typeface font;
  private final NineSlice panel;
  private final NineSlice button;
  private final NineSlice muted;
  private final NineSlice bubble;
  private final float density;

  private VoiceTheme(Typeface font, NineSlice panel, NineSlice button,
      NineSlice muted, NineSlice bubble, float density) {
    this.font = font;
    this.panel = panel;
    this.button = button;
    this.muted = muted;
    this.bubble = bubble;
    this.density = density;
  }

  static VoiceTheme load(Context context) {
    AssetManager assets = context.getAssets();
    Typeface typeface;
    try {
      // A missing or unreadable font makes createFromAsset throw, and the default bold typeface is
      // used instead.
      typeface = Typeface.createFromAsset(assets, ROOT + "Pusia-Bold.otf");
    } catch (RuntimeException e) {
      typeface = Typeface.DEFAULT_BOLD;
    }
    // Insets are in source pixels: 16 for the panel art and 12 for the rest.
    return new VoiceTheme(typeface,
        slice(assets, "panel.png", 16),
        slice(assets, "button.png", 12),
        slice(assets, "button_muted.png", 12),
        slice(assets, "speaker.png", 12),
        context.getResources().getDisplayMetrics().density);
  }

  /**
   * Returns null when the bitmap cannot be opened or decoded, which sends the getters to their
   * gradient fallbacks.
   */
  private static NineSlice slice(AssetManager assets, String name, int inset) {
    Bitmap bitmap = bitmap(assets, ROOT + name);
    return bitmap == null ? null : new NineSlice(bitmap, inset);
  }

  /**
   * Returns null on an IOException; the stream is closed in every case, and close errors are
   * ignored.
   */
  private static Bitmap bitmap(AssetManager assets, String path) {
    InputStream input = null;
    try {
      input = assets.open(path);
      return BitmapFactory.decodeStream(input);
    } catch (IOException ignored) {
      return null;
    } finally {
      if (input != null) {
        try { input.close(); } catch (IOException ignored) {}
      }
    }
  }

  Drawable panel() {
    // A fresh copy on each call, so one view's changes never reach another's background.
    if (panel != null) return panel.mutable();
    GradientDrawable fallback = new GradientDrawable();
    fallback.setColor(0xff08284a);
    fallback.setCornerRadius(dp(10));
    fallback.setStroke(dp(2), 0xff1d5f91);
    return fallback;
  }

  Drawable statusChip(boolean muted) {
    GradientDrawable chip = new GradientDrawable();
    chip.setColor(0xdd08284a);
    chip.setCornerRadius(dp(13));
    // A gold stroke marks the muted state, and a blue one marks every other mode.
    chip.setStroke(dp(2), muted ? 0xffffc400 : 0xff2b7fb8);
    return chip;
  }

  /**
   * A new drawable on each call, a copy of the button art or a gradient when it is absent, so
   * callers may tint it freely.
   */
  Drawable button(boolean muted) {
    NineSlice art = muted ? this.muted : button;
    if (art != null) return art.mutable();
    GradientDrawable fallback = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        muted ? new int[] {0xffd43a2c, 0xff8d1b16}
            : new int[] {0xff1bb0e8, 0xff0875b0});
    fallback.setCornerRadius(dp(5));
    fallback.setStroke(dp(2), 0xff101820);
    return fallback;
  }

  /**
   * For the fill, red wins over selected; the stroke follows only selected, so a selected red row
   * still gets the gold edge.
   */
  Drawable row(boolean selected, boolean red) {
    GradientDrawable row = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        red ? new int[] {0xff451a20, 0xff2b1015}
            : selected ? new int[] {0xff155084, 0xff0b2c50}
            : new int[] {0xff0f3a63, 0xff08284a});
    row.setCornerRadius(dp(7));
    row.setStroke(dp(2), selected ? 0xffffc400 : 0xff1d5f91);
    return row;
  }

  /**
   * Uses the muted button art, or its red gradient when that art is absent.
   */
  Drawable closeButton() { return button(true); }

  /**
   * At density 1.5, dp(14) = round(21.0) = 21 px.
   */
  int dp(float value) { return Math.round(value * density); }

  /**
   * Draws a bitmap stretched like a nine-patch: corners of inset pixels keep their size, edges
   * stretch along one axis, and the centre stretches in both.
   */
  private static final class NineSlice extends Drawable {
    private final Bitmap bitmap;
    private final int inset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int boundsLeft;
    private int boundsTop;

    NineSlice(Bitmap bitmap, int inset) {
      this.bitmap = bitmap;
      this.inset = inset;
    }

    /**
     * Shares the bitmap but has its own Paint, so a colour filter on the copy leaves the theme's
     * original untouched.
     */
    NineSlice mutable() {
      NineSlice copy = new NineSlice(bitmap, inset);
      copy.setAlpha(getAlpha());
      return copy;
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      int width = bounds.width();
      int height = bounds.height();
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      if (width <= 0 || height <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0) return;
      // The inset is clamped to half the bitmap and half the bounds; with inset 12, a 40 px wide
      // bitmap and 18 px wide bounds, it becomes min(12, min(20, 9)) = 9.
      int horizontalInset = Math.min(inset, Math.min(bitmapWidth / 2, width / 2));
      int verticalInset = Math.min(inset, Math.min(bitmapHeight / 2, height / 2));
      int leftSrc = horizontalInset;
      int topSrc = verticalInset;
      int rightSrc = bitmapWidth - horizontalInset;
      int bottomSrc = bitmapHeight - verticalInset;
      int leftDst = horizontalInset;
      int topDst = verticalInset;
      int rightDst = width - horizontalInset;
      int bottomDst = height - verticalInset;
      // If the middle band collapses, as with those 18 px bounds where rightDst = 18 - 9 = 9 =
      // leftDst, slicing is skipped.
      if (rightSrc - leftSrc <= 0 || bottomSrc - topSrc <= 0
          || rightDst - leftDst <= 0 || bottomDst - topDst <= 0) {
        // The whole bitmap is scaled into the bounds instead, which are already in absolute
        // coordinates.
        canvas.drawBitmap(bitmap, null, bounds, paint);
        return;
      }
      // Four corners first, then the four edges, then the centre.
      patch(canvas, 0, 0, leftSrc, topSrc, 0, 0, leftDst, topDst);
      patch(canvas, rightSrc, 0, bitmapWidth, topSrc,
          rightDst, 0, width, topDst);
      patch(canvas, 0, bottomSrc, leftSrc, bitmapHeight,
          0, bottomDst, leftDst, height);
      patch(canvas, rightSrc, bottomSrc, bitmapWidth, bitmapHeight,
          rightDst, bottomDst, width, height);
      patch(canvas, leftSrc, 0, rightSrc, topSrc,
          leftDst, 0, rightDst, topDst);
      patch(canvas, leftSrc, bottomSrc, rightSrc, bitmapHeight,
          leftDst, bottomDst, rightDst, height);
      patch(canvas, 0, topSrc, leftSrc, bottomSrc,
          0, topDst, leftDst, bottomDst);
      patch(canvas, rightSrc, topSrc, bitmapWidth, bottomSrc,
          rightDst, topDst, width, bottomDst);
      patch(canvas, leftSrc, topSrc, rightSrc, bottomSrc,
          leftDst, topDst, rightDst, bottomDst);
    }

    private void patch(Canvas canvas, int sourceLeft, int sourceTop,
        int sourceRight, int sourceBottom, int destinationLeft, int destinationTop,
        int destinationRight, int destinationBottom) {
      Rect source = new Rect(sourceLeft, sourceTop, sourceRight, sourceBottom);
      // Patch targets are relative to the bounds, so the recorded origin is added here.
      Rect destination = new Rect(boundsLeft + destinationLeft,
          boundsTop + destinationTop, boundsLeft + destinationRight,
          boundsTop + destinationBottom);
      canvas.drawBitmap(bitmap, source, destination, paint);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
      // The origin is recorded because draw() works in coordinates relative to the bounds.
      boundsLeft = left;
      boundsTop = top;
      super.setBounds(left, top, right, bottom);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter); invalidateSelf();
    }
    /**
     * Reported as translucent because the art may contain transparent pixels.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * Strokes a gold rounded rectangle inset by half the stroke width, so the whole line stays
   * inside the bounds; the corner radius is 1.5 times the width.
   */
  private static final class SelectedStroke extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;

    SelectedStroke(int width) {
      this.width = width;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(width);
      paint.setColor(0xffffc400);
    }

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      float half = width / 2f;
      canvas.drawRoundRect(b.left + half, b.top + half,
          b.right - half, b.bottom - half,
          half * 3f, half * 3f, paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter); invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
