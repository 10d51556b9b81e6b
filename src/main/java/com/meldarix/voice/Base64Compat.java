package com.meldarix.voice;

/** Minimal standard Base64 encoder with padding. */
public final class Base64Compat {
  private static final char[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  private Base64Compat() {}

  public static String encodeBase64String(byte[] data) {
    if (data == null) return null;
    // Every 3 input bytes become 4 characters, rounding up, e.g. 4 bytes give 8 characters.
    StringBuilder out = new StringBuilder(((data.length + 2) / 3) * 4);
    for (int index = 0; index < data.length; index += 3) {
      int c0 = data[index] & 0xff;
      // Missing trailing bytes count as zero. Their output positions become '=', so 1 byte ends in
      // "==".
      int c1 = index + 1 < data.length ? data[index + 1] & 0xff : 0;
      int c2 = index + 2 < data.length ? data[index + 2] & 0xff : 0;
      out.append(ALPHABET[c0 >>> 2]);
      out.append(ALPHABET[((c0 & 0x03) << 4) | (c1 >>> 4)]);
      out.append(index + 1 < data.length ? ALPHABET[((c1 & 0x0f) << 2) | (c2 >>> 6)] : '=');
      out.append(index + 2 < data.length ? ALPHABET[c2 & 0x3f] : '=');
    }
    return out.toString();
  }
}
