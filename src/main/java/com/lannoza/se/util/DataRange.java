/*
 * Holds filter limits for slope, aspect and elevation and hands them out as vectors. Slope and
 * aspect are kept in degrees but returned in radians, while elevation is returned unchanged.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class DataRange {
    /**
     * Defaults span 0 to 90 degrees of slope and 0 to 360 of aspect until a setter narrows them.
     */
    private float slopeMin = 0.0f;
    private float slopeMax = 90.0f;
    private float aspectMin = 0.0f;
    private float aspectMax = 360.0f;
    private float elevationMin;
    private float elevationMax;
    private boolean aspectOuter;
    
    public DataRange(float elevMin, float elevMax) {
        this.elevationMin = elevMin;
        this.elevationMax = elevMax;
        aspectOuter = false;
    }
    
    public Vector2 getSlopeVector() {
        return new Vector2((float) Math.toRadians(slopeMin),
                           (float) Math.toRadians(slopeMax));
    }
    
    public void setSlopeRange(float min, float max) {
        slopeMin = min;
        slopeMax = max;
    }
    
    /**
     * The third component carries aspectOuter as 1 or 0, so a consumer gets min, max and the flag
     * in one vector.
     */
    public Vector3 getAspectVector() {
        if (aspectOuter) {
            return new Vector3((float) Math.toRadians(aspectMin),
                    (float) Math.toRadians(aspectMax), 1.0f);
        }
        
        return new Vector3((float) Math.toRadians(aspectMin),
                           (float) Math.toRadians(aspectMax), 0.0f);
    }
    
    /**
     * Setters store the values as given, with no check that min is below max.
     */
    public void setAspectRange(float min, float max) {
        aspectMin = min;
        aspectMax = max;
    }
    
    public Vector2 getElevationVector() {
        return new Vector2(elevationMin, elevationMax);
    }
    
    public void setElevationRange(float min, float max) {
        elevationMin = min;
        elevationMax = max;
    }
    
    public void setAspectOuter(boolean outer) {
        aspectOuter = outer;
    }
    
    public boolean isAspectOuter() {
        return aspectOuter;
    }
}
