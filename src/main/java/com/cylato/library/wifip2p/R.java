package com.cylato.library.wifip2p;

public final class R {
    private R() {}
}
