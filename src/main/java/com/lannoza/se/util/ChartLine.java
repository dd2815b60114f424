/*
 * Holds a chart line's colour and geometry, either as one segment from start to end or as a
 * polyline in a flat float array. isPolyLine tells which form is filled.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

import java.util.List;

public class ChartLine {

    private Color color;
    private Vector2 start;
    private Vector2 end;
    boolean polyLine;
    private float [] vertices;

    public ChartLine(Color color, float startX, float startY, float endX, float endY) {
        this.color = color;
        start = new Vector2(startX, startY);
        end = new Vector2(endX, endY);
        polyLine = false;
    }

    /**
     * Copies the list into a primitive array in iteration order, and a null element throws on
     * unboxing. start and end stay null in this form.
     */
    public ChartLine(Color color, List<Float> vertices) {
        this.color = color;
        polyLine = true;
        this.vertices = new float[vertices.size()];
        int i = 0;

        for (Float f : vertices) {
            this.vertices[i++] = f;
        }
    }
    
    public Vector2 getStart() {
        return start;
    }
    
    public Vector2 getEnd() {
        return end;
    }
    
    public Color getColor() {
        return color;
    }
    
    public void setColor(Color color) {
        this.color = color;
    }
    
    /**
     * Updates the segment in place. It works only for the two-point form, since a polyline has no
     * start or end vectors.
     */
    public void setLine(float startX, float startY, float endX, float endY) {
        start.x = startX;
        start.y = startY;
        end.x = endX;
        end.y = endY; 
    }

    public boolean isPolyLine() {
        return polyLine;
    }

    public float[] getVertices() {
        return vertices;
    }
}
