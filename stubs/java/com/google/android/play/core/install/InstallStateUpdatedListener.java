// Stand-in for Play Core 1.x install listener (com.google.android.play:core is not served).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
