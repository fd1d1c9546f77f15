package com.pelbedex.phone;

public final class R {
  private R() {
    // Private constructor to prevent instantiation.
  }
}
