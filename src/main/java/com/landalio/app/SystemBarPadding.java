/*
 * Converts system-bar insets from device pixels to CSS pixel strings, so 84 px at density 2.625
 * gives "32.00px". It also gives zero bottom padding while the keyboard is shown.
 */
package com.landalio.app;

import java.util.Locale;

final class SystemBarPadding {
  private SystemBarPadding() {}

  static String insetCssPx(int androidPx, float density) {
    if (androidPx <= 0 || density <= 0f) return "0px";
    return String.format(Locale.US, "%.2fpx", androidPx / density);
  }

  static int bottomPx(int navigationBottom, boolean imeVisible) {
    return imeVisible || navigationBottom <= 0 ? 0 : navigationBottom;
  }
}
