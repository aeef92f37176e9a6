// Stand-in for a Google maps marker under the short names the code calls: a() removes it from
// its map, b() shows its info window. It is drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public class c {
    private final List<c> owner;
    private final LatLng position;
    private boolean infoWindowShown;

    public c(List<c> owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
    }

    public void a() {
        owner.remove(this);
    }

    public void b() {
        infoWindowShown = true;
    }
}
