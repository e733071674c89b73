package com.cylato.library.bluetooth;

public final class R {
    private R() {}
}
