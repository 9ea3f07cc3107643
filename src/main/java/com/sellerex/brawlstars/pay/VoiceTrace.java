/*
 * Reports named stages to a static nativeStage(String) method found by reflection on a class that
 * may be absent; if the lookup fails, each mark() call does nothing.
 */
package com.sellerex.brawlstars.pay;

import java.lang.reflect.Method;

final class VoiceTrace {
  /**
   * Looked up once when the class loads; null means reporting is off.
   */
  private static final Method REPORTER = reporter();

  private VoiceTrace() {}

  private static Method reporter() {
    try {
      return Class.forName("net.bs8.arm64check.DiagnosticsApp")
          .getMethod("nativeStage", String.class);
    } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
      return null;
    }
  }

  static void mark(String stage) {
    if (REPORTER == null) return;
    try {
      // Static method, so the target object is null; any failure is swallowed.
      REPORTER.invoke(null, stage);
    } catch (ReflectiveOperationException | RuntimeException ignored) {
    }
  }
}
