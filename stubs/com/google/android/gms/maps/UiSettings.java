/* Stand-in for the map library's UI settings: keeps each switch, a() to h() in order. */
package com.google.android.gms.maps;

public final class UiSettings {

    public final boolean[] switches = new boolean[8];

    public void a(boolean on) { switches[0] = on; }
    public void b(boolean on) { switches[1] = on; }
    public void c(boolean on) { switches[2] = on; }
    public void d(boolean on) { switches[3] = on; }
    public void e(boolean on) { switches[4] = on; }
    public void f(boolean on) { switches[5] = on; }
    public void g(boolean on) { switches[6] = on; }
    public void h(boolean on) { switches[7] = on; }
}
