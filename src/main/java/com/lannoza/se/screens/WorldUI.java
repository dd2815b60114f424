/*
 * Builds and drives the on-screen interface layered over a 3D map world, placing every widget
 * table on the world's shared Stage and routing button actions back to the World and its renderer.
 * setLayer is the central path: it turns a layer name into an index, resets all layer-related
 * panels, opens the panels for the chosen layer and then tells the renderer and the buttons. One
 * cell in a full-screen table holds whichever detail panel was opened last, and a single close
 * button hides it. render must run after the stage has been laid out, because two charts are drawn
 * on top of the stage with its batch.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.lannoza.se.LannoZa;
import com.lannoza.se.objects.Sun;
import com.lannoza.se.screens.widgets.AvalancheInfoTable;
import com.lannoza.se.screens.widgets.CenterTable;
import com.lannoza.se.screens.widgets.ControlMenuTable;
import com.lannoza.se.screens.widgets.CornerTable;
import com.lannoza.se.screens.widgets.DataRangeInfoTable;
import com.lannoza.se.screens.widgets.HeightCurveTable;
import com.lannoza.se.screens.widgets.LandmarkInfoTable;
import com.lannoza.se.screens.widgets.LayerInfoTable;
import com.lannoza.se.screens.widgets.LineInfoTable;
import com.lannoza.se.screens.widgets.SettingsInfoTable;
import com.lannoza.se.screens.widgets.TracksInfoTable;
import com.lannoza.se.screens.widgets.WeatherInfoTable;
import com.lannoza.se.util.CameraHandler;
import com.lannoza.se.util.DataRange;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.User;
import com.lannoza.se.util.maputil.AvalancheForecast;
import com.lannoza.se.util.maputil.AvalancheProblem;
import com.lannoza.se.util.maputil.Landmark;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.Track;

public class WorldUI {

    private LineInfoTable lineInfoTable;
    private ImageButton closeInfo;
    private LandmarkInfoTable landmarkInfoTable;
    private AvalancheInfoTable avalancheInfoTable;
    /**
     * The detail panel that last went into the info cell. hideInfo only makes it invisible and
     * never sets this back to null, so the toggle methods also check isVisible.
     */
    private Table currentInfoTable;
    private TracksInfoTable tracksInfoTable;
    private SettingsInfoTable settingsInfoTable;

    private World world;
    public Stage stage;
    public final UIFactory uiFactory;
    private CenterTable centerTable;
    private CornerTable cornerTable;
    private LannoZa context;
    /**
     * Full-screen container that holds at most one cell. showInfo fills that cell with the panel
     * to show.
     */
    private Table infoTable;
    private CameraHandler cameraHandler;
    /**
     * Half the world width. Detail panels take this width on the left, and the close button sits
     * at its right edge.
     */
    private final float halfWidth;
    private WeatherInfoTable weatherInfoTable;
    /**
     * Copied from the settings at construction and refreshed only in updateSettings. It decides
     * whether setLayer adds "_grad" to slope, aspect and elevation.
     */
    private boolean gradientsEnabled;
    private LayerInfoTable layerInfoTable;
    private DataRangeInfoTable dataRangeInfoTable;
    private ControlMenuTable controlMenuTable;
    private HeightCurveTable heightCurveTable;
    /**
     * Name of the layer the renderer last got. "plain" means no overlay, and setLayer compares
     * against it to toggle a layer off.
     */
    private String currentLayer = "plain";

    public WorldUI(World world, LannoZa context) {
        stage = world.stage;
        this.world = world;
        this.context = context;
        this.uiFactory = context.uiFactory;
        this.cameraHandler = world.cameraHandler;
        this.halfWidth = world.width / 2.0f;
        this.gradientsEnabled = context.getSettings().isGradientsEnabled();

        centerTable = new CenterTable(this);
        cornerTable = new CornerTable(this, world);
        // Must run before the left table is built, because createInfoTable is what assigns
        // dataRangeInfoTable. If it ran later, left.add would get null.
        infoTable = createInfoTable();

        controlMenuTable = new ControlMenuTable(this, cameraHandler);

        weatherInfoTable = new WeatherInfoTable(this, world.zone.getAvalancheForecast());
        heightCurveTable = new HeightCurveTable(this);

        Table left = new Table();
        left.setFillParent(true);
        left.add(dataRangeInfoTable).expand().left().fillY();

        closeInfo = uiFactory.createImageButton("close", new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                hideInfo();
            }
        });

        // Puts the button at the top right of the left-hand detail area, 10 units in from both
        // edges, so it lines up with panels of width halfWidth.
        closeInfo.setPosition(halfWidth - closeInfo.getWidth() - 10, world.height - closeInfo.getHeight() - 10);
        closeInfo.setVisible(false);

        // Stage children are drawn in this order, so later actors such as the control menu and
        // height curve appear above earlier ones and get touch input first.
        stage.addActor(cornerTable);
        stage.addActor(centerTable);
        stage.addActor(left);
        stage.addActor(weatherInfoTable);
        stage.addActor(infoTable);
        stage.addActor(closeInfo);
        stage.addActor(controlMenuTable);
        stage.addActor(heightCurveTable);
    }

    public void update(float delta, float rotation) {
        cornerTable.updateCompassRotation(rotation);
    }

    public void updateToggleButtons(boolean trackingActive) {
        System.out.println("trackingActive: " + trackingActive);
        boolean weather = currentLayer.equals("weather");
        boolean avalanche = currentLayer.equals("avalanche");
        cornerTable.setActiveButtons(trackingActive, weather, avalanche);
    }

    /**
     * Builds every detail panel once and hands back an empty container. The panels are only added
     * to it later, by showInfo.
     */
    private Table createInfoTable() {
        Table table = new Table();
        table.setFillParent(true);

        lineInfoTable = new LineInfoTable(this);
        landmarkInfoTable = new LandmarkInfoTable(this);
        avalancheInfoTable = new AvalancheInfoTable(this);
        tracksInfoTable = new TracksInfoTable(this);
        settingsInfoTable = new SettingsInfoTable(this);
        layerInfoTable = new LayerInfoTable(this);
        // Marks "plain" as checked, because currentLayer still has its initial value at this
        // point.
        layerInfoTable.updateCheckedLayerButtons(currentLayer);
        dataRangeInfoTable = new DataRangeInfoTable(this, world.terrain.getRaster());

        return table;
    }

    /**
     * The name is adjusted first and compared second. For example, with gradients on and
     * currentLayer "slope_grad", setLayer("slope") becomes "slope_grad", matches the current layer
     * and falls back to "plain". Names not in the switch leave activeLayer at -1, so no panel
     * opens, but the renderer still gets the name.
     */
    public void setLayer(String layer) {
        if (gradientsEnabled) {
            switch (layer) {
                case "slope":
                    layer += "_grad";
                    break;
                case "aspect":
                    layer += "_grad";
                    break;
                case "elevation":
                    layer += "_grad";
                    break;
                default:
                    break;
            }
        }

        // Selecting the active layer again switches back to the plain map
        if (layer.equals(currentLayer)) {
            layer = "plain";
        }

        // -1 means "plain" or an unknown name, and the second switch then shows nothing.
        int activeLayer = -1;

        // Every layer-specific panel, the weather effect and the light are reset first, so only
        // the new layer's panels remain visible.
        dataRangeInfoTable.setVisible(false);
        centerTable.hideTopTable();
        world.resetLight();
        weatherInfoTable.hide();
        world.hideWeather();

        // An open avalanche panel belongs to the avalanche layer, so it closes with any layer
        // change. If "avalanche" is chosen again, case 8 reopens it.
        if (currentInfoTable == avalancheInfoTable && avalancheInfoTable.isVisible()) {
            hideInfo();
        }

        switch (layer) {
            case "plain":
                break;
            case "weather":
                activeLayer = 0;
                break;
            case "slope":
                activeLayer = 1;
                break;
            case "slope_grad":
                activeLayer = 2;
                break;
            case "aspect":
                activeLayer = 3;
                break;
            case "aspect_grad":
                activeLayer = 4;
                break;
            case "elevation":
                activeLayer = 5;
                break;
            case "elevation_grad":
                activeLayer = 6;
                break;
            case "terrain_picker":
                activeLayer = 7;
                break;
            case "avalanche":
                activeLayer = 8;
                break;
        }

        switch (activeLayer) {
            case 0:
                weatherInfoTable.showInfo(uiFactory, world.weather);
                world.showWeather();
                break;
            case 1:
                centerTable.showTopPanel("colorbar_slope", false);
                break;
            case 2:
                centerTable.showTopPanel("colorbar_slope_grad", false);
                break;
            case 3:
                centerTable.showTopPanel("colorbar_aspect", false);
                break;
            case 4:
                centerTable.showTopPanel("colorbar_aspect_grad", false);
                break;
            case 5:
                // The (int) casts truncate the elevations. For example, min 312.7 and max 1450.2
                // give "colorbar_elevation_312_1450".
                String name = "colorbar_elevation_" + (int) world.terrain.getMinElevation() + "_" + (int) world.terrain.getMaxElevation();
                centerTable.showTopPanel(name, false);
                break;
            case 6:
                String name2 = "colorbar_elevation_grad_" + (int) world.terrain.getMinElevation() + "_" + (int) world.terrain.getMaxElevation();
                centerTable.showTopPanel(name2, false);
                break;
            case 7:
                dataRangeInfoTable.setVisible(true);
                // Sends the panel's current range to the renderer right away, so the picker shades
                // with the values the panel shows.
                updateDataRange(dataRangeInfoTable.getDataRange());

                break;
            case 8:
                showAvalancheInfo();
                AvalancheForecast forecast = world.zone.getAvalancheForecast();
                // The first problem in the list is shown by default. With no problems the
                // avalanche panel still opens, but the renderer and currentLayer get "plain".
                if (forecast.hasProblems()) {
                    AvalancheProblem problem = forecast.getProblems().get(0);
                    updateHazard(forecast, problem);
                    centerTable.showTopPanel(null, true);
                } else {
                    layer = "plain";
                }
                break;
        }


        // Gets the possibly adjusted name, for example "slope_grad" or "plain" after a toggle-off,
        // and the same value becomes currentLayer so later comparisons match.
        world.renderer.setLayer(layer);
        currentLayer = layer;
        updateCornerTables();

        // Runs after currentLayer is set, because the weather and avalanche button states are
        // derived from it.
        updateToggleButtons(world.isTracking());
        layerInfoTable.updateCheckedLayerButtons(currentLayer);
    }

    /**
     * A hidden table counts as 0, so the corner table's padding only makes room for panels
     * actually on screen.
     */
    private void updateCornerTables() {
        float weatherTableHeight = weatherInfoTable.isVisible() ? weatherInfoTable.getPrefHeight() : 0;
        float controlTableWidth = controlMenuTable.isVisible() ? controlMenuTable.getPrefWidth() : 0;
        float dataRangeTableWidth = dataRangeInfoTable.isVisible() ? dataRangeInfoTable.getPrefWidth() : 0;

        cornerTable.updatePadding(weatherTableHeight, controlTableWidth, dataRangeTableWidth);
    }

    public void toggleProjection() {
        world.toggleProjection();
        controlMenuTable.setProjection(cameraHandler.isPerspective());
    }

    public void updateDataRange(DataRange dataRange) {
        world.renderer.updateDataRange(dataRange);
    }

    public void updateHazard(AvalancheForecast forecast, AvalancheProblem problem) {
        // The number is the problem's 1-based position in the forecast list. The first problem
        // gives "Problem 1: " plus its title, and a problem not in the list gives "Problem 0".
        String title = "Problem " + (forecast.getProblems().indexOf(problem)+1) + ": " + problem.getTitle();
        centerTable.setHazardTitle(title);

        world.renderer.updateHazard(forecast, problem, world.zone.getTreeLevel());
    }

    public void updateWeather() {
        world.updateSun();
    }

    public Sun getSun() {
        return world.sun;
    }

    public void showLineInfo(Line line) {
        // The cast throws ClassCastException if isTracks is true for a line that is not a Track.
        if (line.isTracks()) {
            tracksInfoTable.showInfo(uiFactory, (Track) line);
            showInfo(tracksInfoTable);
        } else {
            lineInfoTable.showInfo(uiFactory, line);
            showInfo(lineInfoTable);
        }
    }

    public void showLandmarkInfo(Landmark landmark) {
        landmarkInfoTable.showInfo(uiFactory, landmark);
        showInfo(landmarkInfoTable);
    }

    public void showAvalancheInfo() {
        AvalancheForecast forecast = world.zone.getAvalancheForecast();
        avalancheInfoTable.showInfo(uiFactory, forecast);
        showInfo(avalancheInfoTable);
    }

    public void toggleSettingsInfo() {
        // Closes only when the settings panel is both the current panel and visible. Otherwise it
        // refills the panel from the current settings and shows it.
        if (currentInfoTable == settingsInfoTable && settingsInfoTable.isVisible()) {
            hideInfo();
        } else {
            settingsInfoTable.showInfo(uiFactory, context.getSettings());
            showInfo(settingsInfoTable);
        }
    }

    public void toggleLayerInfo() {
        if (currentInfoTable == layerInfoTable && layerInfoTable.isVisible()) {
            hideInfo();
        } else {
            layerInfoTable.showInfo(uiFactory, context.getSettings());
            showInfo(layerInfoTable);
        }
    }

    public void updateSettings() {
        world.updateSettings();
        gradientsEnabled = context.getSettings().isGradientsEnabled();
        // The chosen layer stays on: only slope, aspect and elevation change with the flag, and
        // setLayer would read the same layer chosen again as a switch to plain. The new light
        // replaced the weather layer's sun light.
        if (currentLayer.matches("(slope|aspect|elevation).*")) {
            // For example, "aspect_grad" becomes "aspect". setLayer then adds "_grad" back only if
            // the new flag is on.
            String layer = currentLayer.replace("_grad", "");
            currentLayer = "plain";
            setLayer(layer);
        } else if (currentLayer.equals("weather")) {
            world.updateSun();
        }
    }

    private void showInfo(Table infoTable) {
        if (currentInfoTable == null) {
            // The first call creates the only cell. Later calls find that cell through the
            // previous panel and swap in the new one, so panels never stack.
            this.infoTable.add(infoTable).width(halfWidth).expand().left().fillY();
        } else {
            this.infoTable.getCell(currentInfoTable).setActor(infoTable).width(halfWidth).expand().left().fillY();
        }
        closeInfo.setVisible(true);
        infoTable.setVisible(true);
        currentInfoTable = infoTable;
    }

    public void hideInfo() {
        if (currentInfoTable != null) {
            currentInfoTable.setVisible(false);
        }
        // Clears picked lines and landmarks along with the panel, so positionUpdated stops
        // refilling it.
        world.unpickAll();
        closeInfo.setVisible(false);
    }

    public void showControlMenu() {
        controlMenuTable.setVisible(true);
        cornerTable.setControlMenuButtonVisible(false);
        updateCornerTables();
    }

    public void hideControlMenu() {
        controlMenuTable.setVisible(false);
        cornerTable.setControlMenuButtonVisible(true);
        updateCornerTables();
    }

    public void showMessageDialog(String title, String message) {
        world.showMessage(title, message);
    }

    public void showDialog(String title, String message, String confirm, String cancel, ChangeListener listener) {
        world.showDialog(title, message, confirm, cancel, listener);
    }

    public void showHeightCurve(Line line) {
        heightCurveTable.showInfo(uiFactory, line);
        // In scene2d, addActor first removes the actor from its current parent, so this moves the
        // height curve to the end of the stage's children and draws it above the rest.
        stage.addActor(heightCurveTable);
    }

    public void hideHeightCurve() {
        heightCurveTable.hide();
    }

    public void setBackgroundLayer(boolean background) {
        world.setBackgroundLayer(background);
    }

    public void showInputPanel(TextField field) {
        world.showInputPanel(field);
    }

    public void shareMessage(String message) {
        context.platform.shareMessage(message);
    }

    public User getCurrentUser() {
        return context.getUser();
    }

    public LannoZa getContext() {
        return context;
    }

    public void openUrl(String url) {
        context.platform.openUrl(url);
    }

    public void exitWorld() {
        // Tracking state is read from the platform here, while updateToggleButtons reads it from
        // the world.
        if (context.platform.isTracking()) {
            // The listener goes to the dialog. When it fires, it stops tracking and then leaves
            // for the map menu of the same area and zone.
            ChangeListener listener = new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    world.stopTracking();
                    context.switchToScreen(new MapMenuScreen(context, world.area, world.zone));
                }
            };
            world.showDialog("Stoppa inspelning?", "Din rutt spelas in, om du lämnar kartan kommer inspelningen stoppas. Vill du stoppa inspelningen?", "Ja", "Nej", listener);
        } else {
            context.switchToScreen(new MapMenuScreen(context, world.area, world.zone));
        }
    }

    public float getWidth() {
        return stage.getWidth();
    }

    public float getHeight() {
        return stage.getHeight();
    }

    public void positionUpdated(Track line, Landmark landmark) {
        // A picked track takes priority, and the landmark panel is refreshed only when the track
        // is not picked. The height-curve marker follows the landmark's position in either case.
        if (line.isPicked())
            showLineInfo(line);
        else if (landmark.isPicked())
            showLandmarkInfo(landmark);

        heightCurveTable.setPosition(landmark.getPosition());
    }

    /**
     * The charts are drawn after stage.draw with the stage's batch, so they appear on top of all
     * widgets, including open panels.
     */
    public void render() {
        stage.draw();
        if (weatherInfoTable.isChartVisible()) {
            weatherInfoTable.drawChart(stage.getBatch());
        }

        if (heightCurveTable.isVisible()) {
            heightCurveTable.drawHeightCurve(stage.getBatch());
        }
    }

    /**
     * Only these two tables are disposed here. The other tables and the stage are not touched.
     */
    public void dispose() {
        weatherInfoTable.dispose();
        heightCurveTable.dispose();
    }
}
