// Stand-in for the Awareness API (play-services-awareness is not served); see Awareness.
package com.google.android.gms.awareness.state;

public interface Weather {
    int FAHRENHEIT = 1;
    int CELSIUS = 2;

    int[] getConditions();

    float getTemperature(int unit);

    float getFeelsLikeTemperature(int unit);

    float getDewPoint(int unit);

    int getHumidity();
}
