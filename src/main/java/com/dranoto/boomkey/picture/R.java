package com.dranoto.boomkey.picture;

public final class R {

    private R() {

    }
}
