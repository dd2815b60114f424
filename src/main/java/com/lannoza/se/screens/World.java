/*
 * Runs the 3D screen for one zone: it builds the terrain border, line and landmark model instances
 * into the shared `models` list that `WorldRenderer` draws each frame, and routes picking,
 * visibility settings, sun lighting and GPS track recording to those models. `init` must run
 * before anything else, because it creates the terrain, camera, GUI, models and renderer in the
 * order the later calls rely on. While tracking, the first location update creates a `Track`, adds
 * it to the zone's lines and shows the position marker. Later updates rebuild that track's model,
 * and `stopTracking` releases it. Each frame, `update` advances billboards, camera rotation,
 * weather and depth testing, and then `draw` paints the scene.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lannoza.se.LannoZa;
import com.lannoza.se.objects.Sun;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.util.CameraHandler;
import com.lannoza.se.util.Light;
import com.lannoza.se.util.ModelFactory;
import com.lannoza.se.util.Picker;
import com.lannoza.se.util.Settings;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.Weather;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.maputil.Landmark;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.Raster;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for interactions with the World. Instances of this class keeps a
 * list of all rendered land-models in this.models, this list is then fed to
 * the renderer.
 */
public class World extends BaseScreen {

    public WorldUI gui;
    public List<ModelInstance> models;
    public WorldRenderer renderer;
    public CameraHandler cameraHandler;
    public Stage background;
    public Weather weather;
    public Terrain terrain;
    public Sun sun;
    public Landmark positionMarker;
    /**
     * The track being recorded, or null when no recording has produced one. `updateSettings` skips
     * it so that visibility toggles never hide the live track.
     */
    private Track currentTracks;
    private Settings settings;
    private Light light;
    private Light weatherLight;
    /**
     * Only set in perspective mode. `update` keeps rotating the camera while this is true and
     * clears it once the camera faces north.
     */
    private boolean rotateToOrigion;

    public World(LannoZa context, Area area, Zone zone) {
        super(context, area, zone);
    }

    protected void init() {
        settings = context.getSettings();

        terrain = assets.getTerrain(zone);
        cameraHandler = new CameraHandler(width, height, terrain);

        background = new Stage();
        Image bg = uiFactory.getImage("background_3D");
        bg.setFillParent(true);
        background.addActor(bg);

        // `updateSettings` below calls `renderer.updateLight`, so the renderer has to exist first.
        // The models built in `createModels` must also exist first, because their visibility is
        // applied from the settings.
        gui = new WorldUI(this, context);

        createModels();
        renderer = new WorldRenderer(this, terrain, cameraHandler);

        weather = zone.getWeather();
        weather.setSkin(gui.uiFactory.getUiSkin());
        updateSettings();

        // The startup line is only shown while the app is initiating. `showStartupLine` then marks
        // initiation as done, so this happens once.
        if(context.isInitiating()) {
            showStartupLine();
        }
    }

    private void createModels() {
        models = new ArrayList<ModelInstance>();

        Raster ras = terrain.getRaster();
        Vector3 center =  ras.getCenter();

        // The raster's center is converted to longitude and latitude using the zone's grid number
        // and letter. The sun is then placed from that coordinate, the raster minimum and the
        // center.
        Coordinate lonLat = ras.getCoordinatesFromPosition(center, zone.getZoneNumber(), zone.getZoneLetter());
        sun = new Sun(lonLat.longitude, lonLat.latitude, ras.getMin(), center);

        Model model = ModelFactory.createModel(terrain.getTerrainBorder(),
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal,
                ModelFactory.createMaterial(Color.LIGHT_GRAY));
        // The border model is the first entry in `models`.
        models.add(new ModelInstance(model));

        for (Line line : zone.getLines()) {
            // Each line's path is computed against the raster before its model is built from that
            // path.
            line.calcPath(terrain.getRaster());
            line.setModel(new ModelInstance(ModelFactory.createLineFromPath(line.getPath(), line.getColor(), false)));
            models.add(line.getModel());
        }


        for (Landmark lm : zone.getLandmarks()) {
            lm.calculatePosition(terrain.getRaster());
            Model lmModel = ModelFactory.createTexturedRectangle(50.0f, assets.getTexture(lm.getTextureName()));
            lm.setModel(new ModelInstance(lmModel));
            models.add(lm.getModel());
        }

        // The marker's model is built here but not added to `models`. It only becomes visible when
        // the first tracking location arrives.
        positionMarker = new Landmark(zone.getName());
        Model markerModel = ModelFactory.createTexturedRectangle(30.0f, assets.getTexture(positionMarker.getTextureName()), false);
        positionMarker.setModel(new ModelInstance(markerModel));
    }

    /**
     * Called from the GUI when a ray is picked. This ray can either intersect a line or a landmark and the appropriate
     * object is passed on to WorldUI for visualization.
     * @param ray
     */
    public void picked(Ray ray) {
        // Clearing every pick first leaves at most one object picked after this call.
        unpickAll();

        // The order of checks sets the priority: the active position marker first, then landmarks
        // only if they are visible, then lines. If nothing is hit, the info panel is hidden.
        if ((positionMarker.isActive() && Picker.pickLandMark(ray, positionMarker))) {
            positionMarker.setPicked(true);
            gui.showLandmarkInfo(positionMarker);
            return;
        }

        if (settings.isLandmarksVisible()) {
            Landmark landmark = Picker.pickLandMark(ray, zone.getLandmarks());
            if (landmark != null) {
                landmark.setPicked(true);
                gui.showLandmarkInfo(landmark);
                return;
            }
        }

        Line l = Picker.pickLine(ray, zone.getLines(), models);
        if (l != null) {
            gui.showLineInfo(l);
            l.setPicked(true);
            return;
        }

        gui.hideInfo();
    }

    public void setRotateToOrigion(boolean value) {
        // In orthographic mode the request is ignored, so `update` never rotates an orthographic
        // camera.
        if (!cameraHandler.isOrthographic()) {
            this.rotateToOrigion = value;
        }
    }

    public void toggleProjection() {
        renderer.toggleProjection();
    }

    public void unpickAll() {
        for (Line l : zone.getLines()) {
            l.setPicked(false);
        }

        for (Landmark l : zone.getLandmarks()) {
            l.setPicked(false);
        }

        positionMarker.setPicked(false);
    }

    /**
     * Update which objects that should be rendered and how
     */
    public void updateSettings() {
        for (Line l : zone.getLines()) {
            // Track lines and plain lines follow separate settings flags. `addModel` skips
            // duplicates, so calling this repeatedly keeps each model in the list only once.
            if (l == currentTracks) continue;

            if (l.isTracks()) {
                if (settings.isTracksVisible()) {
                    addModel(l.getModel());
                } else {
                    removeModel(l.getModel());
                }
            } else {
                if (settings.isLinesVisible()) {
                    addModel(l.getModel());
                } else {
                    removeModel(l.getModel());
                }
            }
        }

        for (Landmark lm: zone.getLandmarks()) {
            if (settings.isLandmarksVisible()) {
                addModel(lm.getModel());
            } else {
                removeModel(lm.getModel());
            }
        }

        light = settings.getLight();
        // `weatherLight` is a separate `Light` built from the base light. `updateSun` only changes
        // its direction, so the base light stays intact for `hideWeather` and `resetLight`.
        weatherLight = new Light(light);
        renderer.updateLight(light);
    }

    public void showWeather() {
        // The sun object itself is added to the rendered models while weather is shown.
        addModel(sun);
        updateSun();
    }

    public void hideWeather() {
        // Hiding the weather stops the sun's motion and the weather playback, and restores the
        // base light on every terrain shader.
        removeModel(sun);
        sun.setSpeed(0);
        weather.setPlaying(false);
        renderer.updateLight(light);
    }

    public void updateSun() {
        // The sun's time follows the index picked in the weather UI. Whether the sun is above the
        // horizon decides the day-time flag, and its direction is copied into the weather light.
        sun.setTimeByIndex(weather.getPickedIndex());
        weather.setDayTime(sun.isAboveHorizon());
        weatherLight.setDirection(sun.getDirection());
        renderer.updateLight(weatherLight);
    }

    public void resetLight() {
        renderer.updateLight(light);
    }

    public boolean isTracking() {
        return context.platform.isTracking();
    }

    private void showStartupLine() {
        // The line id comes from the startup parameter "line". If no line matches, nothing is
        // shown, but initiation is still marked as done.
        Line line = getLineById(context.getStartupParameter("line"));
        if (line != null) {
            line.setPicked(true);
            gui.showLineInfo(line);
        }
        context.initiated();
    }

    private Line getLineById(String id) {
        for (Line line : zone.getLines()) {
            if (line.getLineId().equals(id)) {
                return line;
            }
        }
        return null;
    }

    private void addModel(ModelInstance m) {
        // This prevents the same instance from being drawn twice after repeated settings updates.
        if (!models.contains(m)) {
            models.add(m);
        }
    }

    private void removeModel(ModelInstance m) {
        models.remove(m);
    }

    public void toggleTracking() {
        if (platform.isTracking()) {
            stopTracking();
        } else {
            startTracking(false);
        }
    }

    public void setBackgroundLayer(boolean backgroundLayer) {
        terrain.setBackgroundLayer(backgroundLayer);
    }

    public void stopTracking() {
        // `platform.stopTracking` runs even when the platform reports no tracking. The recorded
        // `Track` stays in the zone's lines, so once `currentTracks` is null, `updateSettings`
        // treats it like any other line.
        if (platform.isTracking()) {
            // The platform can be tracking before a location update has made the track, e.g. a
            // recording it resumed.
            if (currentTracks != null) currentTracks.stopTracking();
            removeModel(positionMarker.getModel());
            positionMarker.setActive(false);
            gui.updateToggleButtons(false);
            showTempMessage("GPS stoppad, din rutt har sparats.");
            currentTracks = null;
        }
        platform.stopTracking();
    }

    // Started tracking, update button... A start for the call menu records nothing.
    protected void startLocationUpdated(Result result) {
        gui.updateToggleButtons(isTracking() && !initiatedByCallMenu);
    }

    // Tracking and new coordinate, update tracks
    protected void locationUpdated(TrackRecording recording) {
        // With no current track, this update either starts a new recording or resumes one.
        if (currentTracks == null) {
            // The bounds check applies only to the recording's first update. If the first
            // coordinate lies outside the zone, tracking stops and no `Track` is created.
            if (recording.isFirstLocationUpdate()) {
                if (zone.inBounds(recording.getFirstCoordinate())) {
                    showTempMessage("GPS startad, din rutt spelas in...");
                } else {
                    platform.stopTracking();
                    gui.updateToggleButtons(false);
                    showTempMessage("Din position är utanför området, GPS stoppad.");
                    return;
                }
            }

            currentTracks = new Track(recording, terrain.getRaster());
            zone.addLine(currentTracks);
            positionMarker.setActive(true);
            addModel(positionMarker.getModel());
            updateCurrentTracks(recording);
        } else {
            // The whole coordinate list is replaced from the recording on every update, not
            // appended.
            currentTracks.setCoordinates(recording.getCoordinates(), terrain.getRaster());
            updateCurrentTracks(recording);
        }
    }

    private void updateCurrentTracks(TrackRecording recording) {
        // The marker follows the latest coordinate even while the track is not yet valid.
        positionMarker.setCoordinates(recording.getLastCoordinate(), terrain.getRaster());

        if (currentTracks.isValid()) {
            // The old instance is removed before the rebuild, so `models` never holds a stale
            // path. The new model takes the camera's current depth-test state, because
            // `updateDepthTest` only reapplies it when that state changes.
            removeModel(currentTracks.getModel());
            currentTracks.setModel(new ModelInstance(ModelFactory.createLineFromPath(currentTracks.getPath(),
                    currentTracks.getCurrentColor(), cameraHandler.isDepthTestEnabled())));
            addModel(currentTracks.getModel());
            context.updateTracks(currentTracks);
        }

        // The GUI and toggle buttons are updated on every call, whether or not the track model was
        // rebuilt.
        gui.positionUpdated(currentTracks, positionMarker);
        gui.updateToggleButtons(true);
    }

    private void updateDepthTest() {
        // This acts only when the camera handler reports a change. It then applies the new state
        // to every line and landmark model, including the live track, since that track is in the
        // zone's lines.
        if (cameraHandler.isDepthTestChanged()) {
            if (cameraHandler.isDepthTestEnabled()) {
                for (Line l : zone.getLines()) {
                    setDepthTest(l.getModel(), true);
                }
                for (Landmark lm : zone.getLandmarks()) {
                    setDepthTest(lm.getModel(), true);
                }
            } else {
                for (Line l : zone.getLines()) {
                    setDepthTest(l.getModel(), false);
                }
                for (Landmark lm : zone.getLandmarks()) {
                    setDepthTest(lm.getModel(), false);
                }
            }
        }
    }

    private void setDepthTest(ModelInstance model, boolean depthTest) {
        if (model != null) {
            // With the test on, the first material draws at or in front of the stored depth
            // (`GL_LEQUAL`). With it off, `GL_NONE` is set instead. Null models are skipped.
            int val = depthTest ? GL20.GL_LEQUAL : GL20.GL_NONE;
            model.materials.get(0).set(new DepthTestAttribute(val));
        }
    }

    protected void update(float deltaTime) {
        gui.update(deltaTime, cameraHandler.getHorizontalAngle());

        for (Landmark lm : zone.getLandmarks()) {
            // Every landmark is turned toward the camera each frame. Only picked landmarks bounce,
            // and the bounce depends on the projection.
            lm.faceCamera(cameraHandler);
            if (lm.isPicked()) {
                lm.bounce(deltaTime, cameraHandler.isOrthographic());
            }
        }

        if (rotateToOrigion) {
            if (cameraHandler.isFacingNorth()) {
                rotateToOrigion = false;
            } else {
                cameraHandler.rotateToOrigion();
            }
        }

        if (weather.isPlaying()) {
            weather.update();
            updateSun();
        }

        if (positionMarker.isActive()) {
            // `currentTracks` is non-null here: the marker is made active only after a track is
            // assigned, and made inactive before the track is cleared.
            positionMarker.setDirection(cameraHandler, currentTracks.getCurrentDirection());
        }

        // The depth-test state is applied last, after the camera has moved this frame.
        updateDepthTest();
    }

    protected void draw() {
        // The buffers are cleared first, then the 2D background stage is drawn, so the 3D scene
        // and then the GUI paint over it.
        renderer.clear();
        background.draw();
        renderer.render();
        gui.render();
    }

    public void dispose() {
        if (weather.isPlaying()) {
            weather.setPlaying(false);
        }
        // The renderer's `dispose` also disposes the terrain, and the terrain's assets are then
        // unloaded for this zone.
        renderer.dispose();
        assets.unloadTerrain(zone);
        super.dispose();
        background.dispose();
        gui.dispose();
    }

    @Override
    public String getPreferredOrientation() {
        // The world screen always asks for landscape.
        return LANDSCAPE;
    }
}
