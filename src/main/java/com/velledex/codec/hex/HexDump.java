package com.velledex.codec.hex;

public final class HexDump {
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private HexDump() {
  }

  /** Lower-case hex of every byte, two digits each, e.g. {0x0a, (byte) 0xff} gives "0aff". */
  public static String toHex(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
    }
    return new String(out);
  }
}
