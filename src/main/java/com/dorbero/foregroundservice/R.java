package com.dorbero.foregroundservice;

public final class R {
    private R() {

    }
}
