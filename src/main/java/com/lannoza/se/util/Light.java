/*
 * Describes a light by a position, the normalised direction from that position toward the origin,
 * and ambient and brightness levels. Setting either position or direction recomputes the other.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.math.Vector3;

public class Light {

    private Vector3 position;
    private float ambient;
    private float brightness;
    private Vector3 direction;
    
    public Light(Light light) {
        // Copies the position vector, and the direction is recomputed from it rather than copied.
        this(new Vector3(light.position), light.ambient, light.brightness);
    }

    public Light(Vector3 position, float ambient, float brightness) {
        this.position = position;
        this.ambient = ambient;
        this.brightness = brightness;
        // Zero minus position, normalised: a light at (0, 10, 0) gets direction (0, -1, 0).
        this.direction = new Vector3().sub(position).nor();
    }
    
    public void setPosition(Vector3 position) {
        this.position = position;
        this.direction = new Vector3().sub(position).nor();
    }

    public void setDirection(Vector3 direction) {
        this.direction = direction;
        // The position becomes the unit vector opposite the direction, so any distance from the
        // origin is lost.
        this.position = new Vector3().sub(direction).nor();
    }
    
    public Vector3 getDirection() {
        return direction;
    }

    public Vector3 getPosition() {
        return position;
    }

    public float getAmbient() {
        return ambient;
    }

    public float getBrightness() {
        return brightness;
    }
    
    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
    
    public void setAmbient(float ambient) {
        this.ambient = ambient;
    }
}
