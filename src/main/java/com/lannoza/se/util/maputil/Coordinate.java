/*
 * Holds one point both as latitude and longitude and as easting, northing, zone and band letter,
 * filling in whichever form the constructor was not given. The latitude and longitude constructors
 * call calcUTM, which projects into zone 33 for any longitude. The northing and easting
 * constructor calls calcWGS, which inverts the projection using the given zone and letter. Both
 * results are rounded, so a round trip can differ in the last digits. Fields are public and are
 * not recomputed when changed.
 */
package com.lannoza.se.util.maputil;

import java.io.Serializable;
import java.util.Date;

public class Coordinate implements Serializable {

    public Date date;
    public double latitude;
    public double longitude;
    public double altitude;
    public double easting;
    public double northing;
    public int zone;
    public char letter;

    /**
     * Date stays null and altitude stays 0.
     */
    public Coordinate(double latitude, double longitude) {
        this(latitude, longitude, null);
    }

    public Coordinate(double latitude, double longitude, Date date) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        calcUTM();
    }

    /**
     * Northing comes before easting here. Latitude and longitude are derived, while date and
     * altitude stay unset.
     */
    public Coordinate(double northing, double easting, int zone, char letter) {
        this.northing = northing;
        this.easting = easting;
        this.zone = zone;
        this.letter = letter;
        calcWGS();
    }

    public Coordinate(double latitude, double longitude,
                      double altitude, Date date) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.date = date;
        calcUTM();
    }
    
    private void calcUTM() {

        // The UTM zone is always 33
        zone = 33;

        // Latitude band letter
        if (latitude < -72.0) {
            letter = 'C';
        } else if (latitude < -64.0) {
            letter = 'D';
        } else if (latitude < -56.0) {
            letter = 'E';
        } else if (latitude < -48.0) {
            letter = 'F';
        } else if (latitude < -40.0) {
            letter = 'G';
        } else if (latitude < -32.0) {
            letter = 'H';
        } else if (latitude < -24.0) {
            letter = 'J';
        } else if (latitude < -16.0) {
            letter = 'K';
        } else if (latitude < -8.0) {
            letter = 'L';
        } else if (latitude < 0.0) {
            letter = 'M';
        } else if (latitude < 8.0) {
            letter = 'N';
        } else if (latitude < 16.0) {
            letter = 'P';
        } else if (latitude < 24.0) {
            letter = 'Q';
        } else if (latitude < 32.0) {
            letter = 'R';
        } else if (latitude < 40.0) {
            letter = 'S';
        } else if (latitude < 48.0) {
            letter = 'T';
        } else if (latitude < 56.0) {
            letter = 'U';
        } else if (latitude < 64.0) {
            letter = 'V';
        } else if (latitude < 72.0) {
            letter = 'W';
        } else {
            letter = 'X';
        }

        double drad = latitude * Math.PI / 180.0;
        // This is the longitude offset from the zone's central meridian, zone*6-183 degrees, which
        // is 15 for zone 33. A longitude of 18 therefore gives an offset of 3 degrees, in radians.
        double deltaLon = longitude * Math.PI / 180.0 - (zone * 6 - 183) * Math.PI / 180.0;
        double cosLat = Math.cos(drad);
        double sinLon = Math.sin(deltaLon);
        double sin2Lat = Math.sin(latitude * 2.0 * Math.PI / 180.0);

        // Formula for Easting
        double Zu = Math.log((cosLat * sinLon + 1.0) / (1.0 - cosLat * sinLon)) * 0.5
                * 0.9996 * 6.39959362E06 / Math.pow(1.0
                + Math.pow(0.0820944379, 2.0) * Math.pow(cosLat, 2.0), 0.5);
        // At the central meridian sinLon is 0, so both log terms are 0 and Zu is 0, leaving
        // easting exactly 500000. Points east of it get a larger easting, and points west a
        // smaller one.
        easting = (Math.pow(0.0820944379, 2.0) / 2.0
                * Math.pow(0.5 * Math.log((1.0 + cosLat * sinLon) / (1.0 - cosLat * sinLon)), 2.0)
                * Math.pow(cosLat, 2.0) / 3.0 + 1.0) * Zu + 500000.0;
        // Rounds to two decimals; for example, 612345.6789 becomes 612345.68.
        easting = Math.round(easting * 100.0) * 0.01;

        // Formula for Northing
        double arcTerm = (drad + sin2Lat / 2.0) * 3.0 + sin2Lat * Math.pow(cosLat, 2.0);
        northing = (Math.atan(Math.tan(drad) / Math.cos(deltaLon)) - drad) * 0.9996 * 6.399593625E06
                / Math.sqrt(0.006739496742 * Math.pow(cosLat, 2.0) + 1.0) * (1.0
                + Math.pow(0.5 * Math.log((cosLat * sinLon + 1.0) / (1.0 - cosLat * sinLon)), 2.0)
                * 0.003369748371 * Math.pow(cosLat, 2.0))
                + 6.3970337875500005E06 * (drad - 0.005054622556 * (drad + sin2Lat / 2.0)
                + 4.258201531e-05 * arcTerm / 4.0
                - 1.674057895e-07 * (5.0 * arcTerm / 4.0
                + sin2Lat * Math.pow(cosLat, 2.0) * Math.pow(cosLat, 2.0)) / 3.0);

        // False northing for the southern hemisphere
        if (letter <= 'M') {
            // Letters C through M are the bands below latitude 0, so only southern points get this
            // offset, which calcWGS subtracts again.
            northing += 1E07;
        }

        // Round the value of Northing to 2 digits
        northing = Math.round(northing * 100.0) * 0.01;

    }

    private void calcWGS() {
        // The letter only picks the hemisphere here and is not checked against the resulting
        // latitude.
        double northingEdit = letter > 'M' ? northing : northing - 1E07;

        // Footpoint latitude approximation
        double latitude1 = northingEdit / 6.366197724E06 / 0.9996;
        double c2 = Math.pow(Math.cos(latitude1), 2.0);
        double v = 1.0 + c2 * 0.006739496742;
        double b = Math.sin(latitude1) * 0.006739496742 * Math.cos(latitude1);
        double nu = 6.3970337875500005E06 / Math.sqrt(1.0 + c2 * 0.006739496742);
        // This is the distance from the 500000 central-meridian value, scaled by nu. Easting
        // 500000 gives x of 0, so eta and sinhEta are 0 and the longitude comes out as the central
        // meridian exactly.
        double x = (easting - 500000.0) / nu;
        double eta = x * (1.0 - Math.pow(x, 2.0) * 0.006739496742 / 2.0 * c2 / 3.0);
        double sinhEta = (Math.exp(eta) - Math.exp(-eta)) / 2.0;
        double twoLatitude1 = 2.0 * northingEdit / 6.366197724E06 / 0.9996;
        double sin2 = Math.sin(twoLatitude1);

        double arc = (northingEdit - (latitude1 - (sin2 / 2.0 + latitude1) * 0.0050546225565
                + Math.pow(0.0050546225565, 2.0) * 5.0 / 3.0
                * ((latitude1 + sin2 / 2.0) * 3.0 + sin2 * c2) / 4.0
                - Math.pow(0.0050546225565, 3.0) * 35.0 / 27.0 * (((sin2 / 2.0 + latitude1) * 3.0
                + sin2 * c2) * 5.0 / 4.0
                + sin2 * c2 * c2) / 3.0)
                * 6.3970337875500005E06)
                / nu * (1.0 - Math.pow(x, 2.0) * 0.006739496742 / 2.0 * c2) + latitude1;

        double cosAngle = Math.cos(Math.atan(sinhEta / Math.cos(arc)));
        double latitudeFactor = v - b * (Math.atan(Math.tan(arc) * cosAngle) - latitude1) * 3.0 / 2.0;

        latitude = ((Math.atan(Math.tan(arc) * cosAngle) - latitude1) * latitudeFactor + latitude1) * 180.0
                / Math.PI;
        // Rounds to seven decimals by scaling to a whole number and dividing back.
        latitude = Math.round(latitude * 1E07);
        latitude /= 1E07;

        // Adds back the central meridian of the given zone, so zone 33 adds 15 degrees and zone 32
        // adds 9.
        longitude = Math.atan(sinhEta / Math.cos(arc)) * 180.0 / Math.PI + zone * 6 - 183.0;
        longitude = Math.round(longitude * 1E07);
        longitude /= 1E07;
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ")";
    }

    /**
     * Lists both coordinate forms with a blank line between them; date and altitude are left out.
     */
    public String toStringLong() {
        String ret = "Latitude: " + latitude + "\n";
        ret += "Longitude: " + longitude + "\n\n";
        ret += "Northing: " + northing + "\n";
        ret += "Easting: " + easting + "\n";
        ret += "Zone: " + zone + "\n";
        ret += "Letter: " + letter + "\n";

        return ret;
    }
}
