/*
 * Computes the great-circle distance in metres between two latitude/longitude points using the
 * haversine formula.
 */
package com.dranoto.weather;

public class WeatherUtil {

	private static double degFromRad = 180/ Math.PI;

	public static double getDistanceBetweenLocations(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = lat1 / degFromRad;
		double radLon1 = lon1 / degFromRad;
		double radLat2 = lat2 / degFromRad;
		double radLon2 = lon2 / degFromRad;

		double deltaLat = radLat2 - radLat1;
		double deltaLon = radLon2 - radLon1;

		double a = Math.pow(Math.sin(deltaLat/2), 2) +
				Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(deltaLon/2), 2);

		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double radius = 6371000;
		// For example, points one degree of latitude apart give c ≈ 0.017453 and a distance of
		// about 111195 metres.
		return radius * c;
	}

}
