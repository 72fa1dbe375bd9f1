/* Stand-in for the Play Services availability API: the services count as present, and the legal
 * notice is this stand-in's own. */
package com.google.android.gms.common;

import android.content.Context;

public class a {

    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    /** 0: the services are available. */
    public int h(Context context) {
        return 0;
    }

    /** The notice text that the Legal menu shows. */
    public String n(Context context) {
        return "Map services here are a stand-in for the real map library; no third-party"
                + " software notices apply to it.";
    }
}
