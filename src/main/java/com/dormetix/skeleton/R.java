package com.dormetix.skeleton;

public final class R {
    private R() {}
}
