/*
 * Builds a scrollable panel for picking the map's background and its information overlay, and
 * keeps the panel's toggle buttons in step with the chosen layer. createComponents must run first:
 * it creates two base-layer toggles and six layer buttons, maps each layer button to a key string
 * and lays them out in a two-column grid. Button events pass a background flag or a layer key to
 * the WorldUI, and the public updateCheckedLayerButtons mirrors a given layer key onto the
 * buttons. A shared listenersEnabled flag mutes the listeners while buttons are checked in code,
 * so those changes do not call back into the WorldUI.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.Settings;
import com.lannoza.se.util.UIFactory;

import java.util.HashMap;

public class LayerInfoTable extends InfoTable<Settings> {
    private TextButton baseLayerPlainButton;
    private TextButton baseLayerMapButton;
    /**
     * Maps each layer button to the key passed to gui.setLayer and matched in
     * updateCheckedLayerButtons; it stays null until createComponents runs.
     */
    private HashMap<LayerButton, String> layerButtons;
    /**
     * False only while this class sets checked states itself, so the listeners fired by setChecked
     * return without acting.
     */
    private boolean listenersEnabled = true;

    public LayerInfoTable(WorldUI gui) {
        super(gui);
    }

    @Override
    public void createComponents(UIFactory factory) {
        Image image = factory.getImage("layers");

        Label baseLayerLabel = factory.createLabel("Bakgrundskarta", "header2");

        // Its listener sends false to the WorldUI, then re-sets both toggles so that only one of
        // them stays checked.
        baseLayerPlainButton = factory.createTextToggleButton("Konturer", new ChangeListener() {
            public void changed(ChangeEvent event, Actor actor) {
                if (listenersEnabled) {
                    gui.setBackgroundLayer(false);
                    updateCheckedBaseButtons(false);
                }
            }
        });
        baseLayerMapButton = factory.createTextToggleButton("Topografisk", new ChangeListener() {
            public void changed(ChangeEvent event, Actor actor) {
                if (listenersEnabled) {
                    gui.setBackgroundLayer(true);
                    updateCheckedBaseButtons(true);
                }
            }
        });

        Label infoLayerLabel = factory.createLabel("Kartinformation", "header2");

        // A single listener shared by all six layer buttons; it finds the key by looking up the
        // event target in layerButtons.
        ClickListener layerClickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listenersEnabled) {
                    LayerButton target = (LayerButton) event.getTarget();
                    String layerKey = layerButtons.get(target);
                    gui.setLayer(layerKey);
                }
            }
        };

        LayerButton slopeButton = factory.createLayerButton("button_layer_slope", "Lutning", layerClickListener);
        LayerButton elevationButton = factory.createLayerButton("button_layer_elevation", "Höjd", layerClickListener);
        LayerButton aspectButton = factory.createLayerButton("button_layer_aspect", "Väderstreck", layerClickListener);
        LayerButton terrainPickerButton = factory.createLayerButton("button_layer_data_range", "Terrängväljare", layerClickListener);
        LayerButton weatherButton = factory.createLayerButton("button_layer_weather", "Väder", layerClickListener);
        LayerButton avalancheButton = factory.createLayerButton("button_layer_avalanche", "Lavinprognoser", layerClickListener);

        // These key strings must match the ones updateCheckedLayerButtons compares against, for
        // example "terrain_picker".
        layerButtons = new HashMap<LayerButton, String>();
        layerButtons.put(slopeButton, "slope");
        layerButtons.put(elevationButton, "elevation");
        layerButtons.put(aspectButton, "aspect");
        layerButtons.put(terrainPickerButton, "terrain_picker");
        layerButtons.put(weatherButton, "weather");
        layerButtons.put(avalancheButton, "avalanche");

        Table scrollTable = new Table();

        scrollTable.add(image)
                .colspan(2)
                .pad(5)
                .minHeight(image.getHeight());

        scrollTable.row();

        scrollTable.add(baseLayerLabel).colspan(2).padTop(15).padBottom(10);
        // Cells in the next row fill horizontally, so the two base-layer toggles stretch across
        // their columns.
        scrollTable.row().fillX();

        scrollTable.add(baseLayerPlainButton).fillX().pad(5);
        scrollTable.add(baseLayerMapButton).fillX().pad(5);

        scrollTable.row();

        scrollTable.add(infoLayerLabel).colspan(2).padTop(15).padBottom(10);
        scrollTable.row();

        scrollTable.add(slopeButton).pad(5);
        scrollTable.add(elevationButton).pad(5);

        scrollTable.row();

        scrollTable.add(aspectButton).pad(5);
        scrollTable.add(terrainPickerButton).pad(5);

        scrollTable.row();

        scrollTable.add(weatherButton).pad(5);
        scrollTable.add(avalancheButton).pad(5);

        // The ScrollPane lets the grid scroll when the panel is shorter than its contents.
        add(new ScrollPane(scrollTable))
                .expand()
                .fillX()
                .pad(5)
                .align(Align.center);

        // Starts with the topographic background checked; listeners are muted during this, so
        // nothing reaches gui.
        updateCheckedBaseButtons(true);
    }

    /**
     * Sets the toggles as a pair: plain is checked when topoMap is false, map when it is true.
     * Muting the listeners stops setChecked's change events from calling gui again and re-entering
     * this method.
     */
    private void updateCheckedBaseButtons(boolean topoMap) {
        listenersEnabled = false;
        baseLayerPlainButton.setChecked(!topoMap);
        baseLayerMapButton.setChecked(topoMap);
        listenersEnabled = true;
    }

    /**
     * Checks only the button whose key equals layerData once gradient variants are mapped, so
     * "aspect_grad" checks the aspect button and an unknown key such as "none" unchecks all six; a
     * null layerData throws in the switch.
     */
    public void updateCheckedLayerButtons(String layerData) {
        listenersEnabled = false;

        String key;

        // Gradient variants share the button of their base layer
        switch (layerData) {
            case "slope_grad":
                key = "slope";
                break;
            case "elevation_grad":
                key = "elevation";
                break;
            case "aspect_grad":
                key = "aspect";
                break;
            default:
                key = layerData;
                break;
        }

        for (LayerButton layerButton : layerButtons.keySet()) {
            layerButton.setChecked(layerButtons.get(layerButton).equals(key));
        }

        listenersEnabled = true;
    }

    @Override
    public void showInfo(UIFactory factory, Settings object) {
        setVisible(true);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
    }
}
