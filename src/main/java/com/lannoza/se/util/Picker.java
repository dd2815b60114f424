/*
 * Maps a ray, such as one cast from a screen touch, onto scene objects. Landmarks are hit-tested
 * with a shared local bounding box that is moved by each landmark's transform. Meshes are tested
 * ray against triangle, and path lines by the shortest gap between segments. getNearestPointOnLine
 * projects a point onto a line's path and also reports how far along the path that point lies. The
 * landmark box is a static field that setBoundingBox fills once, from the first landmark it is
 * given, and both pickLandMark methods reuse it afterwards.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.lannoza.se.util.maputil.Landmark;
import com.lannoza.se.util.maputil.Line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Picker {
    /**
     * Largest gap, in world units, between the ray and a line for pickLine to still count the line
     * as picked.
     */
    private static final float MAX_LINE_DISTANCE = 150;
    /**
     * Untransformed box of the first node of a landmark model. Once set it is never recomputed, so
     * every landmark is tested against the same local shape.
     */
    private static BoundingBox landMarkBoundingBox;


    /**
     * Returns the hit landmark whose transformed box center is nearest the ray origin. Returns
     * null for an empty list or when nothing is hit. The distance is measured to the box center,
     * not to the point where the ray enters the box.
     */
    public static Landmark pickLandMark(Ray ray, ArrayList<Landmark> landmarks) {
        if (landmarks.size() == 0) {
            return null;
        }

        setBoundingBox(landmarks.get(0));
        float distance = Float.MAX_VALUE;
        Landmark landMark = null;

        for (Landmark lm : landmarks) {
            // Copy the shared box before mul, which changes a box in place. Without the copy the
            // first transform would overwrite the local box for every later test.
            BoundingBox boundingBox = new BoundingBox(landMarkBoundingBox);
            boundingBox.mul(lm.getModel().transform);

            if (Intersector.intersectRayBoundsFast(ray, boundingBox)) {
                float dist = boundingBox.getCenter(new Vector3()).dst(ray.origin);
                if (dist < distance) {
                    landMark = lm;
                    distance = dist;
                }
            }
        }
        return landMark;
    }

    /**
     * Single-landmark form of the same test: true when the ray crosses the landmark's transformed
     * box.
     */
    public static boolean pickLandMark(Ray ray, Landmark landmark) {
        setBoundingBox(landmark);
        BoundingBox boundingBox = new BoundingBox(landMarkBoundingBox);
        boundingBox.mul(landmark.getModel().transform);
        return Intersector.intersectRayBoundsFast(ray, boundingBox);
    }

    /**
     * Reads vertices as packed x,y,z triples and indices as triangle triples, and moves each
     * corner into world space with worldTransform. Returns the point on the ray at the nearest hit
     * distance, or null if no triangle is hit. Leftover indices that don't fill a whole triangle
     * are ignored.
     */
    public static Vector3 getIntersection(Ray ray, float[] vertices, short[] indices, Matrix4 worldTransform) {
        int faceCount = indices.length / 3;
        float bestResult = Float.MAX_VALUE;
        float result = 0;
        Vector3 hit = new Vector3();

        for (int face = 0; face < faceCount; ++face) {
            int[] idx = new int[3];
            Vector3[] v = new Vector3[3];
            for (int i = 0; i < 3; ++i) {
                idx[i] = indices[face * 3 + i];
                v[i] = new Vector3(
                        vertices[idx[i] * 3],
                        vertices[idx[i] * 3 + 1],
                        vertices[idx[i] * 3 + 2]
                ).prj(worldTransform);
            }
            // A miss counts as Float.MAX_VALUE, so it can never beat a real hit.
            result = Intersector.intersectRayTriangle(ray, v[0], v[1], v[2], hit) ? ray.origin.dst(hit) : Float.MAX_VALUE;
            if (result < bestResult) {
                bestResult = result;
            }
        }
        if (bestResult != Float.MAX_VALUE) {
            // cpy() leaves the ray's own vectors unchanged.
            return ray.origin.cpy().add(ray.direction.cpy().scl(bestResult));
        }

        return null;
    }

    /**
     * The ray is treated as a segment 100000 units long. Lines whose model is not in visibleLines
     * are ignored. Even the closest line is returned only if it lies within MAX_LINE_DISTANCE.
     */
    public static Line pickLine(Ray ray, ArrayList<Line> lines, Collection<ModelInstance> visibleLines) {
        Vector3 from = ray.origin;
        Vector3 to = ray.getEndPoint(new Vector3(), 100000f);
        float distance = Float.MAX_VALUE;
        Line line = null;

        // With no visible lines, distance stays at Float.MAX_VALUE and the method returns null.
        for (Line l : lines) {
            if (!visibleLines.contains(l.getModel())) {
                continue;
            }

            List<Vector3> pathPoints = l.getPath();
            // Each consecutive pair of path points is one segment. The break stops at the last
            // point, which has no successor.
            for (int i = 0; i < pathPoints.size(); i++) {
                if (i >= pathPoints.size() - 1) {
                    break;
                }
                float dist = distanceToLine(from, to, pathPoints.get(i), pathPoints.get(i + 1));
                if (dist < distance) {
                    line = l;
                    distance = dist;
                }
            }
        }

        return distance < MAX_LINE_DISTANCE ? line : null;
    }

    /**
     * Writes into nearest the point on the line's path closest to point, and returns that point's
     * distance along the path from the first point. Example: path (0,0,0),(10,0,0),(10,10,0) and
     * point (12,5,0). The first segment snaps to (10,0,0) at about 5.39 and the second to (10,5,0)
     * at 2, so nearest becomes (10,5,0) and the result is 10 + 5 = 15. With fewer than two points,
     * nearest is left unchanged and 0 is returned.
     */
    public static float getNearestPointOnLine(Vector3 point, Line line, Vector3 nearest) {
        float distance = Float.MAX_VALUE;
        float totalLength = 0;
        float result = 0;
        List<Vector3> pathPoints = line.getPath();
        for (int i = 0; i < pathPoints.size() - 1; i++) {
            Vector3 currentPoint = pathPoints.get(i);
            Vector3 v = snapToLineSegment(point, currentPoint, pathPoints.get(i + 1));
            float dist = point.dst(v);
            if (dist < distance) {
                nearest.set(v);
                result = v.dst(pathPoints.get(i)) + totalLength;
                distance = dist;
            }
            // Length of the segments already passed, added to the offset within any later segment
            // that wins.
            totalLength += pathPoints.get(i).dst(pathPoints.get(i + 1));
        }
        return result;
    }

    // Shortest distance between the segment rayFrom-rayTo and the segment lineFrom-lineTo
    private static float distanceToLine(Vector3 rayFrom, Vector3 rayTo, Vector3 lineFrom, Vector3 lineTo) {
        // Works on copies so the callers' vectors are not changed. rayTo and lineTo become
        // direction vectors u and v.
        rayTo = rayTo.cpy();
        rayTo.sub(rayFrom);

        lineTo = lineTo.cpy();
        lineTo.sub(lineFrom);

        Vector3 offset = rayFrom.cpy();
        offset.sub(lineFrom);

        float a = rayTo.dot(rayTo);
        float b = rayTo.dot(lineTo);
        float c = lineTo.dot(lineTo);
        float d = rayTo.dot(offset);
        float e = lineTo.dot(offset);
        // Solves for sc and tc in [0,1] so that rayFrom+sc*u and lineFrom+tc*v are the closest
        // pair of points. det is zero when u and v are parallel.
        float det = a * c - b * b;
        float sc, sN, sD = det;
        float tc, tN, tD = det;

        // For nearly parallel segments, fix sc at 0 and solve only for tc.
        if (det < 0.0001) {
            sN = 0.0f;
            sD = 1.0f;
            tN = e;
            tD = c;
        } else {
            sN = (b * e - c * d);
            tN = (a * e - b * d);
            // When sc falls past either end, clamp it to that end and recompute tN for the clamped
            // point.
            if (sN < 0.0f) {
                sN = 0.0f;
                tN = e;
                tD = c;
            } else if (sN > sD) {
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // When tc falls outside [0,1], clamp it and recompute sc against the clamped end, again
        // keeping sc within [0,1].
        if (tN < 0.0) {
            tN = 0.0f;
            if (-d < 0.0) {
                sN = 0.0f;
            } else if (-d > a) {
                sN = sD;
            } else {
                sN = -d;
                sD = a;
            }
        } else if (tN > tD) {
            tN = tD;
            if ((-d + b) < 0.0) {
                sN = 0;
            } else if ((-d + b) > a) {
                sN = sD;
            } else {
                sN = (-d + b);
                sD = a;
            }
        }

        sc = (Math.abs(sN) < 0.0001 ? 0.0f : sN / sD);
        tc = (Math.abs(tN) < 0.0001 ? 0.0f : tN / tD);
        // Example: segments (0,0,0)-(10,0,0) and (5,-3,2)-(5,3,2) give a=100, b=0, c=36, d=-50,
        // e=18 and det=3600. Then sN=tN=1800, so sc=tc=0.5, and the gap vector is (0,0,-2), of
        // length 2.
        offset = offset.add(rayTo.scl(sc).sub(lineTo.scl(tc)));

        return offset.len();
    }

    /**
     * Projects point onto the segment and clamps the fraction t to [0,1], so points beyond either
     * end snap to that end. A zero-length segment returns start. Example: start (0,0,0), end
     * (10,0,0) and point (12,5,0) give t=1.2, clamped to 1, so the result is (10,0,0).
     */
    private static Vector3 snapToLineSegment(Vector3 point, Vector3 start, Vector3 end) {
        Vector3 v = end.cpy();
        v.sub(start);

        Vector3 w = point.cpy();
        w.sub(start);

        float length = v.len2();
        float dot = w.dot(v);
        float t = (length != 0.0f ? (dot / length) : 0.0f);

        t = Math.max(0.0f, Math.min(1.0f, t));

        return start.cpy().mulAdd(v, t);
    }

    /**
     * Only the first call has an effect. Later landmarks reuse the box of the first one passed in.
     */
    private static void setBoundingBox(Landmark landMark) {
        if (landMarkBoundingBox == null) {
            landMarkBoundingBox = new BoundingBox();
            landMark.getModel().nodes.get(0).calculateBoundingBox(landMarkBoundingBox);
        }
    }
}
