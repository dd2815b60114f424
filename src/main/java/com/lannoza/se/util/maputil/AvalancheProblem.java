/*
 * Turns a list of per-direction flags into one angular sector in degrees, plus three elevation
 * values. Each index covers 45 degrees centred on index times 45. The scan finds one run of set
 * entries, which may wrap past the last index back to index 0. The sector's ends come from that
 * run's first and last index.
 */
package com.lannoza.se.util.maputil;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class AvalancheProblem {

    private String title;
    private boolean[] directions;
    private Vector2 angles;
    private Vector3 elevations;

    public AvalancheProblem(String title, int[] directions, int[] elevations) {
        this.title = title;
        calcDirectionsElevations(directions, elevations);
    }

    private void calcDirectionsElevations(int[] directions, int[] elevations) {
        boolean[] dts = new boolean[directions.length];

        for (int i = 0; i < directions.length; i++) {
            dts[i] = directions[i] == 1;
        }

        boolean found = false;
        boolean found1st = false;
        int start = 0, end = 0;
        for (int i = 0; i < dts.length; i++) {
            if (dts[i]) {
                if (!found1st) {
                    start = i;
                    found1st = true;
                } else if (found && start <= end) {
                    start = i;
                }
            } else {
                if (found1st && !found) {
                    end = i - 1;
                    found = true;
                }
            }
        }

        // A run that reaches the last entry without a gap ends there.
        if (found1st && !found && start > 0) {
            // Example: 0,0,1,1,1,1,1,1 never hits a gap after index 2, so start is 2 and end
            // becomes 7, giving 67.5 to 337.5.
            end = dts.length - 1;
            found = true;
        }

        float angle1 = 0;
        float angle2;

        // With all entries 1, or none at all, the range is the full 0 to 360.
        if (!found) {
            angle2 = 360;
        } else {
            float A1 = start * 45f - 22.5f;
            float A2 = end * 45f + 22.5f;

            // Example: start 0 and end 1 give A1 -22.5, which wraps to 337.5, and A2 67.5. Any
            // range crossing zero degrees therefore has x greater than y.
            angle1 = A1 < 0 ? 360 + A1 : A1;
            angle2 = A2;
        }

        this.directions = dts;
        this.angles = new Vector2(angle1, angle2);
        // elevations must hold at least three entries; only the first three are used.
        this.elevations = new Vector3(elevations[0], elevations[1], elevations[2]);

    }

    public String getTitle() {
        return title;
    }

    public Vector2 getAnglesDegrees() {
        return angles;
    }

    public Vector2 getAnglesRadians() {
        return new Vector2((float) Math.toRadians(angles.x), (float) Math.toRadians(angles.y));
    }

    public boolean[] getDirections() {
        return directions;
    }

    public Vector3 getElevations() {
        return elevations;
    }
}
