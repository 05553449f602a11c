// Stand-in for the Awareness API (com.google.android.gms:play-services-awareness, not served).
// The snapshot answers the device's last known location; weather is a remote service that is
// not rebuilt, so the weather snapshot answers with a failed status. The client connects the
// served location API in place of the awareness one.
package com.google.android.gms.awareness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

public final class Awareness {
    public static final Api<Api.ApiOptions.NoOptions> API = LocationServices.API;
    public static final SnapshotApi SnapshotApi = new SnapshotApi();
}
