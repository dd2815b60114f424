/*
 * Keeps an orbiting perspective camera and a top-down orthographic camera around one target point
 * on the terrain, and turns input into their placement. Pan, zoom and rotate calls, or a held
 * control button read in update(), only change target, angles, distance or zoom and set
 * cameraMoved. updateCamera then rebuilds position and direction from that state, lifting the
 * perspective camera clear of the ground. Switching projection resets the view for the new camera.
 * Landmark rotation and scaling are derived from the current camera, and a depth-test flag follows
 * the tilt.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.util.maputil.Raster;

public class CameraHandler {
    
    /**
     * Values accepted by controlButtonDown. handleControlButton maps each one to a fixed zoom or
     * rotation step, and any other value, such as the initial -1, does nothing.
     */
    public static final int ZOOM_IN = 0;
    public static final int ZOOM_OUT = 1;
    public static final int ROTATE_UP = 2;
    public static final int ROTATE_DOWN = 3;
    public static final int ROTATE_LEFT = 4;
    public static final int ROTATE_RIGHT = 5;
    
    private static final float PI = MathUtils.PI;
    
    private static final float TWO_PI = 2 * PI;
    
    private static final float DEFAULT_DISTANCE = 8000f;
    
    private static final float ZOOM_FACTOR = 0.1f;
    private static final float PAN_FACTOR = -0.001f;
    private static final float TILT_FACTOR = -0.05f;
    private static final float MAX_DISTANCE = 12000f;
    private static final float MIN_DISTANCE = 10f;
    
    /**
     * Clamp bounds for verticalAngle in radians. Both are negative, so sin(-verticalAngle) stays
     * positive and the perspective camera always sits above its target.
     */
    private static final float MAX_VERTICAL_ANGLE = -1.5079645f;
    private static final float MIN_VERTICAL_ANGLE = -0.01f;
    
    private static final float ORTHO_ZOOM_FACTOR = 0.1f;
    private static final float ORTH_PAN_FACTOR = -1.0f;
    /**
     * Bounds on orthoZoom applied in zoomOrtho, which keep it between 0.1 and 25. A larger library
     * zoom shows more of the terrain.
     */
    private static final float MIN_ZOOM   = 25f;
    private static final float MAX_ZOOM   = 0.1f;
    
    private static final float AUTO_ROTATION_SPEED = 0.05f;

    public static final int PERSPECTIVE = 1;
    public static final int ORTHO = 2;
    
    private int cameraMode = PERSPECTIVE;
    
    private float screenWidth;
    private float screenHeight;
    private float distance;
    private float verticalAngle;
    private float horizontalAngle;
    private float orthoZoom;
    
    /**
     * Dirty flag that every input method sets and updateCamera clears, so update() rebuilds the
     * camera at most once per call, however many inputs arrived.
     */
    private boolean cameraMoved;
    private PerspectiveCamera perspectiveCamera;
    private OrthographicCamera orthographicCamera;
    private Camera currentCamera;
    
    private Vector3 target;
    private Vector3 position;
    private Vector3 up;
    
    private int controlButtonType = -1;
    
    /**
     * depthTestChanged tells whether the most recent updateCamera run flipped depthTestEnabled.
     */
    private boolean depthTestEnabled;
    private boolean depthTestChanged;
    
    private Terrain terrain;
    private Raster raster;    
    
    public CameraHandler(float width, float height, Terrain terrain) {
        this.screenWidth = width;
        this.screenHeight = height;   
        this.terrain = terrain;
        // The raster must be read before initCameras, because resetCameraPosition and updateCamera
        // use it for zoom, ground height and target limits.
        raster = terrain.getRaster();
        
        initCameras();
    }

    private void initCameras() {
        perspectiveCamera = new PerspectiveCamera(50f, screenWidth, screenHeight);
        perspectiveCamera.near = 10f;
        perspectiveCamera.far = 30000f;
        perspectiveCamera.update();
        
        orthographicCamera = new OrthographicCamera(screenWidth, screenHeight);
        orthographicCamera.near = 1f;
        orthographicCamera.far = 10000f;

        // currentCamera has to be assigned before resetCameraPosition, which writes to it.
        currentCamera = perspectiveCamera;
        resetCameraPosition();
    }
    
    public void resetCameraPosition() {
        target = terrain.getCenter();
        
        if (isPerspective()) {
            // Horizontal angle PI and tilt -0.3 give dir ≈ (0, 0.296, 0.955), so the camera sits
            // 8000 units above the target on its +z side and looks toward -z.
            up = Vector3.Y; 
            horizontalAngle = PI;
            verticalAngle = -0.3f;
            distance = DEFAULT_DISTANCE;
        } else {
            horizontalAngle = PI;
            // The orthographic camera looks straight down -Y with -Z as screen up. updateCamera
            // changes only its position and zoom.
            currentCamera.direction.set(new Vector3(0f, -1f, 0f));
            currentCamera.up.set(new Vector3(0f, 0f, -1f));
            // Fits the raster's row extent to the screen height. For example, 1000 rows of cell
            // size 10 on an 800 pixel screen give zoom 12.5.
            orthoZoom = (raster.getRows() * raster.getCellSize()) / screenHeight;
        }
        
        updateCamera();
    }
    
    /**
     * Builds a rotation that turns landmarks to match the camera. rotX is the pitch below
     * horizontal: 0 for a level view and PI/2 looking straight down. rotY is the heading about Y
     * over a full 0..2PI. The verticalAngle clamp keeps the direction's horizontal part nonzero,
     * so front can be normalised.
     */
    public Matrix4 calculateLandmarkRotation() {
        if (isOrthographic()) {
            return new Matrix4().rotate(Vector3.X, -90);
        }
        
        Vector3 n1 = new Vector3(0, 1, 0);
        Vector3 n2 = new Vector3(0, 0, 1);
        
        Vector3 direction = currentCamera.direction.cpy();
        Vector3 front = new Vector3(direction.x, 0, direction.z).nor();
        direction.nor();
        
        float rotX = (float) (Math.acos(n1.dot(direction)) - PI / 2f);
        float rotY = (float) Math.acos(n2.dot(front));
        if (direction.x < 0) {
            // acos only covers half a turn; mirror the angle for negative x
            rotY = TWO_PI - rotY;
        }
        
        return new Matrix4().rotateRad(Vector3.Y, rotY).rotateRad(Vector3.X, rotX);
    }
    
    public float getLandmarkScaling(Vector3 position) {
        if (isPerspective())  {
            // Scale grows linearly with distance from the camera. For example, a point 1000 units
            // away gives 2.5 + 0.8 = 3.3.
            return 2.5f + 0.0008f * getPosition().dst(position);
        } else {
            return 2.5f + 0.75f * orthographicCamera.zoom;
        }
    }    
    
    public Ray getPickedRay(int screenX, int screenY) {
        return currentCamera.getPickRay(screenX, screenY);
    }
    
    public Vector3 getPosition() {
        // Returns a copy, so callers cannot move the camera by changing the vector.
        return position.cpy();
    }
    
    public Vector3 getDirection() {
        return currentCamera.direction.cpy();
    }
    
    public Camera getCurrentCamera() {
        return currentCamera;
    }
    
    public PerspectiveCamera getPerspectiveCamera() {
        return perspectiveCamera;
    }
    
    public OrthographicCamera getOrthographicCamera() {
        return orthographicCamera;
    }
    
    public boolean isOrthographic() {
        return cameraMode == ORTHO;
    }

    public boolean isPerspective() {
        return cameraMode == PERSPECTIVE;
    }
    
    public boolean isDepthTestChanged() {
        return depthTestChanged;
    }
    
    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }
    
    /**
     * Applies any held control button first, then rebuilds the camera only if cameraMoved is set,
     * and finally recomputes the library camera's matrices.
     */
    public void update() {
        handleControlButton();
        if (cameraMoved) updateCamera();
        currentCamera.update();
    }
    
    /**
     * Any value other than PERSPECTIVE selects the orthographic camera. The view is reset because
     * each camera uses different state: angles and distance, or zoom.
     */
    public void setProjection(int cameraMode) {
        this.cameraMode = cameraMode;
        
        if (this.cameraMode == PERSPECTIVE) {
            currentCamera = perspectiveCamera;
        } else {
            currentCamera = orthographicCamera;
        }
        
        resetCameraPosition();
    }
    
    /**
     * Pans the camera target; in perspective mode relative to view direction and distance
     */
    public void pan(float dx, float dy) {
        if (cameraMode == PERSPECTIVE) {
            panPerspective(dx, dy);
        } else {
            panOrtho(dx, dy);
        }
    }
    
    /**
     * Zooms the camera by the given scroll amount
     */
    public void zoom(float dy) {
        if (cameraMode == PERSPECTIVE) {
            zoomPerspective(dy);
        } else {
            zoomOrtho(dy);
        }
    }

    /**
     * Takes degrees and adds them to the angle in radians, wrapping by one full turn when the
     * result leaves [0, 2PI]. The call is ignored in orthographic mode.
     */
    public void rotateHorizontally(float horizontalAngle) {
        if (isPerspective()) {
            this.horizontalAngle += Math.toRadians(horizontalAngle);

            if (this.horizontalAngle < 0) {
                this.horizontalAngle += TWO_PI;
            } else if (this.horizontalAngle > TWO_PI) {
                this.horizontalAngle -= TWO_PI;
            }

            cameraMoved = true;

        }
    }
    
    public void rotateVertically(float verticalAngle) {
        if (isPerspective()) {
            // Input is scaled by TILT_FACTOR before conversion, so rotateVertically(10) moves the
            // tilt by -0.5 degrees, raising the camera toward a top-down view.
            this.verticalAngle += Math.toRadians(TILT_FACTOR * verticalAngle);
            
            // MAX_VERTICAL_ANGLE acts as the lower bound here and MIN_VERTICAL_ANGLE as the upper
            // one.
            if (this.verticalAngle < MAX_VERTICAL_ANGLE) {
                this.verticalAngle = MAX_VERTICAL_ANGLE;
            } else if (this.verticalAngle > MIN_VERTICAL_ANGLE) {
                this.verticalAngle = MIN_VERTICAL_ANGLE;
            }

            cameraMoved = true;
        }
    }
    
    /**
     * Moves the target in the ground plane. right is horizontal, and crossing it with Y again
     * gives the horizontal axis along the view's heading. The step scales with the
     * camera-to-target distance: at 8000 units, dx = 10 moves the target 80 units along -right.
     */
    private void panPerspective(float dx, float dy) {
        Vector3 direction = getDirection();
        float targetDistance = getPosition().dst(target);
        Vector3 right = direction.cpy().crs(Vector3.Y).nor();
        Vector3 up = right.cpy().crs(Vector3.Y).nor();
                
        float factor = (PAN_FACTOR * targetDistance);
        Vector3 move = right.scl(factor * dx).add(up.scl(factor * dy));
        
        target.add(move);
        cameraMoved = true;
    }

    private void panOrtho(float dx, float dy) {
        float zoom = orthographicCamera.zoom;
        // Offset is scaled by zoom, so dx = 10 at zoom 2 shifts x by -20.
        Vector3 offset = new Vector3(dx * ORTH_PAN_FACTOR * zoom, 0, dy * ORTH_PAN_FACTOR * zoom);
        target = target.add(offset);
        cameraMoved = true;
    }
    
    private void zoomPerspective(float dy) { 
        // Exponential distance scaling: d = d0 * 0.98^(ZOOM_FACTOR * n),
        // n = scroll amount
        distance *= Math.pow(0.98, ZOOM_FACTOR * dy);
        
        // Example: ZOOM_IN passes 8, which gives 0.98^0.8 ≈ 0.984, so a distance of 8000 becomes
        // about 7872. The result is then clamped to [10, 12000].
        if (distance < MIN_DISTANCE) {
            distance = MIN_DISTANCE;
        }
        
        if (distance > MAX_DISTANCE) {
            distance = MAX_DISTANCE;
        }
        
        cameraMoved = true;
    }
    
    private void zoomOrtho(float dy) {
        // Same exponential form as zoomPerspective. A positive dy lowers orthoZoom and shows less
        // terrain.
        orthoZoom *= Math.pow(0.98, dy * ORTHO_ZOOM_FACTOR);
        if (orthoZoom < MAX_ZOOM) orthoZoom = MAX_ZOOM;
        if (orthoZoom > MIN_ZOOM) orthoZoom = MIN_ZOOM;
        cameraMoved = true;
    }

    /**
     * Steps horizontalAngle 0.05 rad toward PI on each call and snaps to PI once it is within
     * 0.051, for example 3.2, then 3.15, then PI. The snap window is wider than the step, so
     * repeated calls land exactly on PI, which isFacingNorth tests with ==.
     */
    public void rotateToOrigion() {
        
        if (horizontalAngle > PI) {
            horizontalAngle -= AUTO_ROTATION_SPEED;
        } else {
            horizontalAngle += AUTO_ROTATION_SPEED;
        }
        
        if (Math.abs(horizontalAngle - PI) < 0.051f) {
            horizontalAngle = PI;
        }
        
        if (horizontalAngle < 0) {
            horizontalAngle += TWO_PI;
        } else if (horizontalAngle > TWO_PI) {
            horizontalAngle -= TWO_PI;
        }

        cameraMoved = true;
    }
    
    private void updateCamera() {
        // The target is passed through raster.restrictTarget, and the returned vector replaces the
        // stored one before the position is derived from it.
        target = raster.restrictTarget(target, true);
        
        if (isPerspective()) {
            // Unit vector from the target to the camera: horizontalAngle turns it about Y, and
            // -verticalAngle lifts it above the ground plane.
            Vector3 dir = new Vector3((float) (Math.sin(horizontalAngle) * Math.cos(-verticalAngle)), 
                                      (float) Math.sin(-verticalAngle), 
                                      (float) (-Math.cos(horizontalAngle) * Math.cos(-verticalAngle))).nor();
            
            position = target.cpy().add(dir.cpy().scl(distance));
            // A camera less than 50 units above the interpolated terrain is lifted to that height.
            // The direction stays unchanged, so after lifting the camera no longer points exactly
            // at the target.
            float groundLevel = raster.getInterpolatedElevation(position) + 50f;
            
            if (position.y < groundLevel) {
                position.y = groundLevel;
            }
            
            currentCamera.position.set(position);
            currentCamera.up.set(up);
            currentCamera.direction.set(dir.scl(-1));
        } else {
            position = target.cpy();
            // The camera is placed 1000 units above the target. Its direction and up come from
            // resetCameraPosition.
            position.y += 1000;
            currentCamera.position.set(position);
            orthographicCamera.zoom = orthoZoom;
        }
        
        cameraMoved = false;
        boolean lastDepthTestEnabled = depthTestEnabled;
        // Depth testing is on only in perspective mode with a tilt above -0.8 rad. Steeper views
        // and the orthographic camera turn it off.
        depthTestEnabled = isPerspective() && (verticalAngle > -0.8f);
        depthTestChanged = lastDepthTestEnabled != depthTestEnabled;
    }
    
    /**
     * Runs once per update(), so a held button repeats its step each call: zoom ±8, tilt ±10, or
     * rotate ±1 degree.
     */
    private void handleControlButton() {
        switch (controlButtonType) {
            case ZOOM_IN:
                zoom(8.0f);
                break;
            case ZOOM_OUT:
                zoom(-8.0f);
                break;
            case ROTATE_UP:
                rotateVertically(10f);
                break;
            case ROTATE_DOWN:
                rotateVertically(-10f);
                break;
            case ROTATE_LEFT:
                rotateHorizontally(1f);
                break;
            case ROTATE_RIGHT:
                rotateHorizontally(-1f);
                break;
            default:                
                break;
        }
    }
    
    public float getHorizontalAngle() {
        return horizontalAngle;
    }
    
    public boolean isFacingNorth() {
        return horizontalAngle == PI;
    }
    
    /**
     * The stored button keeps acting on every update() until another value, such as -1, is passed.
     */
    public void controlButtonDown(int button) {
        controlButtonType = button;
    }
}
