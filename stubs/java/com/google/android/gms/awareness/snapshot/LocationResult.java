// Stand-in for the Awareness API (play-services-awareness is not served); see Awareness.
package com.google.android.gms.awareness.snapshot;

import android.location.Location;

import com.google.android.gms.common.api.Result;

public interface LocationResult extends Result {
    Location getLocation();
}
