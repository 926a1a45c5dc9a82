package com.draradex.android.sdk.location;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() { super(); }

        public static final int draradex = 2130837720;
    }

}
