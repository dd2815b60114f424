/*
 * Builds a settings panel inside a scroll pane: four checkboxes and two sliders bound to a
 * Settings object, plus a reset button. showInfo must run first, because it stores the Settings
 * and copies its values into the widgets. After that, each widget change writes its one matching
 * field into the Settings and calls gui.updateSettings() so the world applies it. When values are
 * copied back into the widgets, on show or reset, the eventsDisabled flag stops those programmatic
 * changes from being written straight back. Slider widths follow the table width on every resize.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.Settings;
import com.lannoza.se.util.UIFactory;

public class SettingsInfoTable extends InfoTable<Settings> {

    /**
     * The shared listener in createCheckboxTable reads and writes these widgets, telling them
     * apart by comparing the event target with each field.
     */
    private CheckBox gradientsEnabled, viewLines, viewLandmarks, viewTracks;
    /**
     * Set only in showInfo, and the listeners and resetSettings all dereference it, so it must be
     * set before any of them run.
     */
    private Settings settings;
    private SingleSlider ambientSlider, brightnessSlider;
    private boolean eventsDisabled; // Used to block events when settings change
    private Table lightTable;

    public SettingsInfoTable(WorldUI gui) {
        super(gui);
    }

    @Override
    public void createComponents(UIFactory factory) {
        Image image = factory.getImage("settings");
        Label label = factory.createLabel("Inställningar", "header2");
        Label label2 = factory.createLabel("Ljus/kontrast", "header2");
        Table table = createCheckboxTable(factory);
        // Kept in a field because updateSize looks up the two slider cells in it on every resize.
        lightTable = createLightTable(factory);
        ImageButton resetButton = factory.createImageButton("button_reset", new ChangeListener() {
            public void changed(ChangeEvent event, Actor actor) {
                resetSettings();
            }
        });

        Table content = new Table();
        content.add(image).pad(5);
        content.row();
        content.add(label).pad(5);
        content.row();
        content.add(table).pad(10);
        content.row();
        content.add(label2).pad(10);
        content.row();
        // Only the light table fills the row width, so its slider cells can take the width that
        // updateSize computes.
        content.add(lightTable).expand().fillX().pad(10);
        content.row();
        content.add(resetButton).pad(5).padTop(15);
        add(new ScrollPane(content)).expand().fillX().pad(15).align(Align.center);
        // Runs once here for the starting width, and sizeChanged repeats it after each resize.
        updateSize();

    }

    /**
     * Creates the table with all the checkbox buttons
     */
    private Table createCheckboxTable(UIFactory factory) {
        Table table = new Table();
        // One listener serves all four checkboxes, and a target that matches none of them still
        // reaches gui.updateSettings().
        ChangeListener listener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // True only while updateSettings copies values in, so the setChecked calls there
                // change the widgets without writing back into the Settings.
                if(eventsDisabled) return;
                if(event.getTarget() == viewLines) {
                    settings.setLinesVisible(viewLines.isChecked());
                } else if(event.getTarget() == viewLandmarks) {
                    settings.setLandmarksVisible(viewLandmarks.isChecked());
                } else if(event.getTarget() == viewTracks) {
                    settings.setTracksVisible(viewTracks.isChecked());
                } else if(event.getTarget() == gradientsEnabled) {
                    settings.setGradientsEnabled(gradientsEnabled.isChecked());
                }
                gui.updateSettings();
            }
        };

        viewLines = factory.createCheckbox("Visa åk", listener);
        viewLandmarks = factory.createCheckbox("Visa landmärken", listener);
        viewTracks = factory.createCheckbox("Visa inspelade rutter", listener);
        gradientsEnabled = factory.createCheckbox("Kartlager som gradienter", listener);

        table.add(viewLines).pad(10).align(Align.left);
        table.row();
        table.add(viewLandmarks).pad(10).align(Align.left);
        table.row();
        table.add(viewTracks).pad(10).align(Align.left);
        table.row();
        table.add(gradientsEnabled).pad(10).align(Align.left);
        return table;
    }

    /**
     * Creates the table to adjust brightness/contrast lights.
     */
    private Table createLightTable(UIFactory factory) {
        Table table = new Table();
        Image sun = factory.getImage("settings_sun");
        Image contrast = factory.getImage("settings_contrast");
        ChangeListener listener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if(eventsDisabled) return;
                // Both sliders are built with a 0 to 1 range, and their values go unchanged to the
                // light's ambient and brightness.
                if(event.getTarget() == ambientSlider) {
                    settings.getLight().setAmbient(ambientSlider.getValue());
                } else if(event.getTarget() == brightnessSlider) {
                    settings.getLight().setBrightness(brightnessSlider.getValue());
                }
                gui.updateSettings();
            }
        };
        ambientSlider = factory.createSlider(0f, 1f, listener);
        brightnessSlider = factory.createSlider(0f, 1f, listener);

        table.add(sun).padRight(10f);
        table.add(ambientSlider).height(50);
        table.row();
        table.add(contrast).padRight(10f);
        table.add(brightnessSlider).height(50);
        return table;
    }

    /**
     * Called when reset button is pressed. Resets the settings.
     */
    private void resetSettings() {
        settings.reset();
        // The widgets are synced with events blocked, so only the single gui.updateSettings() call
        // below applies the reset.
        updateSettings();
        gui.updateSettings();
    }

    /**
     * Updates the current states of the checkboxes and sliders.
     */
    private void updateSettings() {
        // Must stay true across all six assignments, since each one could otherwise reach the
        // shared listeners and write back.
        eventsDisabled = true;
        viewLines.setChecked(settings.isLinesVisible());
        viewLandmarks.setChecked(settings.isLandmarksVisible());
        viewTracks.setChecked(settings.isTracksVisible());
        gradientsEnabled.setChecked(settings.isGradientsEnabled());
        ambientSlider.setValue(settings.getLight().getAmbient());
        brightnessSlider.setValue(settings.getLight().getBrightness());
        eventsDisabled = false;
    }

    /**
     * Updates the size of the slider table
     */
    private void updateSize() {
        // Each slider gets the table width less 300 px, so a table 800 px wide gives sliders 500
        // px wide.
        lightTable.getCell(ambientSlider).width(getWidth() - 300);
        lightTable.getCell(brightnessSlider).width(getWidth() - 300);
    }

    @Override
    public void showInfo(UIFactory factory, Settings object) {
        settings = object;
        updateSettings();
        setVisible(true);
    }

    @Override
    protected void sizeChanged() {
        // The superclass handles the resize first, then the slider widths are recomputed from the
        // new width.
        super.sizeChanged();
        updateSize();
    }
}
