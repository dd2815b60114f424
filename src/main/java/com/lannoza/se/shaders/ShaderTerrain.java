/*
 * Drives one terrain layer program, chosen by layerType, which also picks the
 * shaderTerrain_<layerType> files to compile. The constructor fetches uniform locations, fetching
 * layer-specific ones only for the elevation, avalanche and terrain-picker layers. The update
 * methods then bind the program and upload light, texture bounds, samplers and layer data, and
 * each layer-specific method does nothing for other layers. A frame runs begin(Camera), which sets
 * GL depth, cull and polygon-offset state and the view-projection matrix, then updateModelMatrix
 * for each model, then end.
 */
package com.lannoza.se.shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.lannoza.se.util.DataRange;
import com.lannoza.se.util.Light;
import com.lannoza.se.util.maputil.AvalancheForecast;
import com.lannoza.se.util.maputil.AvalancheProblem;

public class ShaderTerrain extends BasicShader {
    public static final String AVALANCHE = "avalanche";
    public static final String SLOPE = "slope";
    public static final String SLOPE_GRADIENT = "slope_grad";
    public static final String ASPECT = "aspect";
    public static final String ASPECT_GRADIENT = "aspect_grad";
    public static final String ELEVATION = "elevation";
    public static final String ELEVATION_GRADIENT = "elevation_grad";
    public static final String PLAIN = "plain";
    public static final String WEATHER = "weather";
    public static final String TERRAIN_PICKER = "terrain_picker";

    /**
     * Fixed at construction and compared against the constants above to decide which uniforms
     * exist and which update methods act.
     */
    private String layerType;

    public int positionAttribute;
    private int viewProjectionMatrixUniform;
    private int modelMatrixUniform;
    private int lightDirectionUniform;
    private int lightAmbientUniform;
    private int lightBrightnessUniform;
    private int minXUniform;
    private int maxXUniform;
    private int minZUniform;
    private int maxZUniform;
    private int textureSampler;
    private int normalMapSampler;
    /**
     * Layer-specific locations stay 0 unless fetched for the matching layer; the update methods
     * check layerType first, so an unfetched 0 is never written to.
     */
    private int avalancheHazardUniform;
    /**
     * Shared by the avalanche and terrain-picker layers; an instance is only one of them, so the
     * two lookups never collide.
     */
    private int aspectUniform;
    private int hazardElevationUniform;
    private int minElevationUniform;
    private int maxElevationUniform;
    private int slopeUniform;
    private int elevationUniform;

    public ShaderTerrain(String layerType) {
        super("shaderTerrain_" + layerType);
        this.layerType = layerType;
        // Called here rather than from the base constructor because getAttributeLocations reads
        // layerType, which is only set after super returns.
        init();
    }


    @Override
    public void getAttributeLocations() {
        positionAttribute = program.getAttributeLocation("position");
        viewProjectionMatrixUniform = program.getUniformLocation("viewProjectionMatrix");
        modelMatrixUniform = program.getUniformLocation("modelMatrix");
        lightDirectionUniform = program.getUniformLocation("lightDirection");
        lightAmbientUniform = program.getUniformLocation("ambient");
        lightBrightnessUniform = program.getUniformLocation("brightness");
        minXUniform = program.getUniformLocation("minX");
        maxXUniform = program.getUniformLocation("maxX");
        minZUniform = program.getUniformLocation("minZ");
        maxZUniform = program.getUniformLocation("maxZ");
        textureSampler = program.getUniformLocation("textureSampler");
        normalMapSampler = program.getUniformLocation("normalMap");

        if (layerType.equals(ELEVATION) || layerType.equals(ELEVATION_GRADIENT)) {
            minElevationUniform = program.getUniformLocation("minElevation");
            maxElevationUniform = program.getUniformLocation("maxElevation");
        }

        if (layerType.equals(AVALANCHE)) {
            avalancheHazardUniform = program.getUniformLocation("hazard");
            aspectUniform = program.getUniformLocation("aspectRange");
            hazardElevationUniform = program.getUniformLocation("hazardElevation");
        }

        if (layerType.equals(TERRAIN_PICKER)) {
            slopeUniform = program.getUniformLocation("slopeRange");
            aspectUniform = program.getUniformLocation("aspectRange");
            elevationUniform = program.getUniformLocation("elevationRange");
        }
    }

    public void updateLight(Light light) {
        bind();
        program.setUniformf(lightDirectionUniform, light.getDirection());
        program.setUniformf(lightAmbientUniform, light.getAmbient());
        program.setUniformf(lightBrightnessUniform, light.getBrightness());
    }

    public void updateTextureBounds(float minX, float maxX, float minZ, float maxZ) {
        bind();
        program.setUniformf(minXUniform, minX);
        program.setUniformf(maxXUniform, maxX);
        program.setUniformf(minZUniform, minZ);
        program.setUniformf(maxZUniform, maxZ);
    }

    /**
     * Unit 0 holds the colour texture and unit 1 the normal map, so the textures must be bound to
     * those units for the samples to match.
     */
    public void setTextureSamplers() {
        bind();
        program.setUniformi(textureSampler, 0);
        program.setUniformi(normalMapSampler, 1);
    }

    public void updateElevationRange(float min, float max) {
        if (layerType.equals(ELEVATION) || layerType.equals(ELEVATION_GRADIENT)) {
            bind();
            program.setUniformf(minElevationUniform, min);
            program.setUniformf(maxElevationUniform, max);
        }
    }

    /**
     * Each range is sent as a vector from DataRange, and only the terrain-picker program has these
     * uniforms.
     */
    public void updateDataRange(DataRange dataRange) {
        if (layerType.equals(TERRAIN_PICKER)) {
            bind();
            program.setUniformf(slopeUniform, dataRange.getSlopeVector());
            program.setUniformf(aspectUniform, dataRange.getAspectVector());
            program.setUniformf(elevationUniform, dataRange.getElevationVector());
        }
    }

    public void updateAvalancheHazard(AvalancheForecast forecast, AvalancheProblem problem, int treeLevel) {
        if (layerType.equals(AVALANCHE)) {
            // Packs (treeLevel, elevations.x, elevations.z), and elevations.y is not sent.
            // For example, tree level 2 with elevations (1500, _, 2500) gives (2, 1500, 2500).
            Vector3 hazardElevation = new Vector3(treeLevel, problem.getElevations().x,
                    problem.getElevations().z);
            bind();
            program.setUniformf(avalancheHazardUniform, forecast.getCurrentHazard());
            program.setUniformf(aspectUniform, problem.getAnglesRadians());
            program.setUniformf(hazardElevationUniform, hazardElevation);
        }
    }

    public String getType() {
        return layerType;
    }

    /**
     * Does not bind, so it must run while the program is bound, such as after begin(Camera) and
     * before end.
     */
    public void updateModelMatrix(Matrix4 matrix4) {
        program.setUniformMatrix(modelMatrixUniform, matrix4);
    }

    public void begin(Camera camera) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
        // Pushes filled terrain fragments back in depth (factor 20, units 1), so geometry drawn at
        // the same depth without an offset passes the depth test over the terrain.
        Gdx.gl.glPolygonOffset(20.0f, 1.0f);
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_BACK);
        bind();
        // camera.combined is projection times view, so the model matrix is the only per-object
        // transform left.
        program.setUniformMatrix(viewProjectionMatrixUniform, camera.combined);
    }

    @Override
    public boolean canRender(Renderable instance) {
        return true;
    }

    @Override
    public void render(Renderable renderable) {
    }

    /**
     * GL state is set up in begin(Camera) rather than through the RenderContext.
     */
    @Override
    public void begin(Camera camera, RenderContext context) {

    }

    @Override
    public void end() {
        // Only the polygon offset is switched off here; depth testing and back-face culling stay
        // enabled after end.
        Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
        super.end();
    }
}
