package com.dormetix.permission;

public final class R {
    private R() {}
}
