/*
 * Draws the world each frame: the terrain with the currently selected `ShaderTerrain` layer, then
 * every instance in `world.models` through one `ModelBatch` under a fixed ambient and directional
 * light. It also routes input through a multiplexer: the world's stage comes first, then the
 * camera control that matches the current projection, and the two controls are swapped when the
 * projection toggles. Terrain shaders are created once and stored by layer name. Light updates
 * reach all of them, while data-range and hazard updates reach only the "terrain_picker" and
 * "avalanche" shaders. The constructor installs the multiplexer as the global input processor and
 * sets GL line width and clear color.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.lannoza.se.controls.OrthographicCameraControl;
import com.lannoza.se.controls.PerspectiveCameraControl;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.shaders.ShaderTerrain;
import com.lannoza.se.util.CameraHandler;
import com.lannoza.se.util.DataRange;
import com.lannoza.se.util.Light;
import com.lannoza.se.util.maputil.AvalancheForecast;
import com.lannoza.se.util.maputil.AvalancheProblem;

import java.util.HashMap;

public class WorldRenderer {
    private World world;
    private Terrain terrain;
    private CameraHandler cameraHandler;
    private Environment lights;

    private PerspectiveCameraControl perspectiveCameraControl;
    private OrthographicCameraControl orthographicCameraControl;
    private InputMultiplexer inputMultiplexer;

    /**
     * Keys are layer names, and `setLayer` looks shaders up by these exact strings.
     */
    private HashMap<String, ShaderTerrain> terrainShaders = new HashMap<String, ShaderTerrain>();
    private ShaderTerrain currentTerrainShader;

    private ModelBatch modelBatch;


    public WorldRenderer(World world, Terrain terrain, CameraHandler cameraHandler) {
        this.world = world;
        this.terrain = terrain;
        this.cameraHandler = cameraHandler;
        setUpShaders();
        // The terrain parts are initialised here, before any `render` call draws them.
        this.terrain.initTerrainParts();

        // Setup Environment
        lights = new Environment();
        // This environment lights only the models in `world.models`. The terrain shaders get their
        // light separately through `updateLight`.
        lights.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.2f, 0.2f, 0.2f, 1f));
        lights.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -0.5f, -1f, -0.7f));

        perspectiveCameraControl = new PerspectiveCameraControl(world, cameraHandler);
        orthographicCameraControl = new OrthographicCameraControl(world, cameraHandler);

        inputMultiplexer = new InputMultiplexer();
        // The stage is added first so the UI sees input before the camera control does. Projection
        // toggles keep this order by removing and re-adding only the control.
        inputMultiplexer.addProcessor(world.stage);
        inputMultiplexer.addProcessor(perspectiveCameraControl);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // A width of 3 applies to line models, such as paths and tracks, drawn by the batch.
        Gdx.gl.glLineWidth(3);
        Gdx.gl.glClearColor(0.345f, .607f, .894f, 1.f);

        modelBatch = new ModelBatch();
    }

    private void setUpShaders() {
        terrainShaders.put("weather", new ShaderTerrain("weather"));
        terrainShaders.put("plain", new ShaderTerrain("plain"));
        terrainShaders.put("slope", new ShaderTerrain("slope"));
        terrainShaders.put("slope_grad", new ShaderTerrain("slope_grad"));
        terrainShaders.put("aspect", new ShaderTerrain("aspect"));
        terrainShaders.put("aspect_grad", new ShaderTerrain("aspect_grad"));
        terrainShaders.put("elevation", new ShaderTerrain("elevation"));
        terrainShaders.put("elevation_grad", new ShaderTerrain("elevation_grad"));
        terrainShaders.put("terrain_picker", new ShaderTerrain("terrain_picker"));
        terrainShaders.put("avalanche", new ShaderTerrain("avalanche"));

        for (ShaderTerrain shader : terrainShaders.values()) {
            // Each shader gets the terrain's elevation range and texture samplers once, at setup.
            shader.updateElevationRange(terrain.getMinElevation(), terrain.getMaxElevation());
            shader.setTextureSamplers();
        }

        // "plain" is the starting layer until `setLayer` changes it.
        currentTerrainShader = terrainShaders.get("plain");
    }

    public void toggleProjection() {
        if (cameraHandler.isPerspective()) {
            cameraHandler.setProjection(CameraHandler.ORTHO);
            inputMultiplexer.removeProcessor(perspectiveCameraControl);
            inputMultiplexer.addProcessor(orthographicCameraControl);
        } else {
            cameraHandler.setProjection(CameraHandler.PERSPECTIVE);
            inputMultiplexer.removeProcessor(orthographicCameraControl);
            inputMultiplexer.addProcessor(perspectiveCameraControl);
        }
    }

    public void updateDataRange(DataRange range) {
        terrainShaders.get("terrain_picker").updateDataRange(range);
    }

    public void updateHazard(AvalancheForecast forecast, AvalancheProblem problem, int treeLevel) {
        terrainShaders.get("avalanche").updateAvalancheHazard(forecast, problem, treeLevel);
    }

    public void updateLight(Light light) {
        for (ShaderTerrain shader : terrainShaders.values()) {
            shader.updateLight(light);
        }
    }

    public void setLayer(String layerName) {
        currentTerrainShader = terrainShaders.get(layerName);
    }

    public void clear() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void render() {
        // The camera is updated before both passes, so the terrain and the models use the same
        // view for the frame.
        cameraHandler.update();
        // Terrain is drawn before the models, and the models are depth-tested against it.
        terrain.render(cameraHandler.getCurrentCamera(), currentTerrainShader);

        modelBatch.begin(cameraHandler.getCurrentCamera());
        modelBatch.render(world.models, lights);
        modelBatch.end();
    }

    public void dispose() {
        for (ShaderTerrain shader : terrainShaders.values()) {
            shader.dispose();
        }
        modelBatch.dispose();
        // Besides its own shaders and batch, the renderer also disposes the terrain it was given.
        terrain.dispose();
    }
}
