package com.tencent.tcr.utils;

import java.nio.charset.Charset;

/**
 * {@code Charset}s that are guaranteed to be available on every Java implementation.
 */
public final class StandardCharsets {
  /**
   * UTF-8 charset.
   */
  public static final Charset UTF_8 = Charset.forName("UTF-8");
}
