package com.pelbedex.shared;

public final class R {
    private R() {}
}
