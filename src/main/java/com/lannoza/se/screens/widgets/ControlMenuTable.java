/*
 * Places a bordered column of camera buttons against the right edge at full parent height, hidden
 * at start. Six hold buttons share one listener, which looks up the pressed button's CameraHandler
 * code in controlButtons and passes it to controlButtonDown on press, then passes -1 on release. A
 * close button asks the UI to hide the menu. setProjection shows the four rotate buttons only in
 * perspective and leaves the zoom buttons untouched.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.CameraHandler;
import com.lannoza.se.util.UIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Table for displaying control buttons when in 3D view
 */
public class ControlMenuTable extends Table {

    /**
     * Maps each hold button to its CameraHandler code; it is filled once in createComponents and
     * read by both the hold listener and setProjection.
     */
    private HashMap<ImageButton, Integer> controlButtons = new HashMap<ImageButton, Integer>();

    public ControlMenuTable(WorldUI ui, CameraHandler cameraHandler) {
        createComponents(ui, cameraHandler);
    }

    private void createComponents(final WorldUI gui, final CameraHandler cameraHandler) {

        UIFactory uiFactory = gui.uiFactory;

        Table controlTable = new Table();
        controlTable.setName("controlMenu");
        controlTable.setTouchable(Touchable.enabled);
        controlTable.setBackground(uiFactory.getDrawable("bg_border_left"));

        ImageButton closeButton = uiFactory.createImageButton("close", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gui.hideControlMenu();
            }
        });

        InputListener holdListener = new InputListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The touched actor is used as the map key to pick its camera code.
                ImageButton target = (ImageButton) event.getTarget();
                cameraHandler.controlButtonDown(controlButtons.get(target));
                // Returning true claims the touch, so scene2d sends this listener the matching
                // touchUp even if the finger moves off the button.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // On release, -1 is passed in place of a button code, whichever button was held.
                cameraHandler.controlButtonDown(-1);
            }
        };

        ImageButton zoomIn = uiFactory.createHoldButton("button_control_zoom_in", holdListener);
        ImageButton zoomOut = uiFactory.createHoldButton("button_control_zoom_out", holdListener);
        ImageButton up = uiFactory.createHoldButton("button_control_up", holdListener);
        ImageButton down = uiFactory.createHoldButton("button_control_down", holdListener);
        ImageButton left = uiFactory.createHoldButton("button_control_left", holdListener);
        ImageButton right = uiFactory.createHoldButton("button_control_right", holdListener);

        controlButtons.put(zoomIn, CameraHandler.ZOOM_IN);
        controlButtons.put(zoomOut, CameraHandler.ZOOM_OUT);
        controlButtons.put(up, CameraHandler.ROTATE_UP);
        controlButtons.put(down, CameraHandler.ROTATE_DOWN);
        controlButtons.put(left, CameraHandler.ROTATE_LEFT);
        controlButtons.put(right, CameraHandler.ROTATE_RIGHT);

        controlTable.add(closeButton).pad(5);
        controlTable.row();
        controlTable.add(zoomIn).pad(15).padTop(0).padBottom(5);
        controlTable.row();
        controlTable.add(zoomOut).pad(15).padTop(0).padBottom(5);
        controlTable.row();
        controlTable.add(up).pad(15).padTop(0).padBottom(5);
        controlTable.row();
        controlTable.add(down).pad(15).padTop(0).padBottom(5);
        controlTable.row();
        controlTable.add(left).pad(15).padTop(0).padBottom(5);
        controlTable.row();
        controlTable.add(right).pad(15).padTop(0).padBottom(5);

        setFillParent(true);
        // Expanding and aligning right and top pushes the column to the top-right corner, and
        // fillY stretches it to full height so the border background runs along the whole side.
        add(controlTable).expand().fillY().right().top();
        setVisible(false);
    }

    public void setProjection(boolean perspective) {

        // The zoom codes are skipped in both loops, so only the four rotate buttons change
        // visibility: shown when perspective is true, hidden when it is false.
        if (perspective) {
            for (Map.Entry<ImageButton, Integer> button : controlButtons.entrySet()) {
                if (button.getValue() != CameraHandler.ZOOM_IN && button.getValue() != CameraHandler.ZOOM_OUT)
                    button.getKey().setVisible(true);
            }
        } else {
            for (Map.Entry<ImageButton, Integer> button : controlButtons.entrySet()) {
                if (button.getValue() != CameraHandler.ZOOM_IN && button.getValue() != CameraHandler.ZOOM_OUT)
                    button.getKey().setVisible(false);
            }
        }
    }
}
