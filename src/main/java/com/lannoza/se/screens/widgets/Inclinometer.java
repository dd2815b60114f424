/*
 * Shows a level-style dial driven by a rotation matrix passed in through updateRotationMatrix.
 * Each update derives a tilt and a roll angle and smooths both with a low-pass filter. It then
 * rotates the monitor and angle label about the screen centre by the clamped roll, and fades in an
 * instruction overlay as the tilt grows. Tapping the dial hides it through the screen.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lannoza.se.screens.BaseScreen;
import com.lannoza.se.util.UIFactory;

import java.util.Locale;

public class Inclinometer extends Table {

    // Smoothing factor of the low pass filter
    private static final float ALPHA = 0.25f;
    private Label angle;
    private float[] rotationMatrix;
    private Group rotationGroup;
    /**
     * The screen centre, taken from the baseScreen size; every actor is placed and rotated around
     * it.
     */
    private float centerX, centerY;
    private float previousPitch;
    private float previousRotation;
    private Table overlay;

    public Inclinometer(BaseScreen baseScreen, UIFactory uiFactory) {
        rotationMatrix = new float[16];
        createComponents(baseScreen, uiFactory);
    }

    private void createComponents(final BaseScreen baseScreen, UIFactory uiFactory) {

        setBackground(uiFactory.getDrawable("info_bg"));
        setFillParent(true);

        // Set center
        centerX = baseScreen.width / 2f;
        centerY = baseScreen.height / 2f;

        Image image = uiFactory.getImage("incline_info_image");
        overlay = new Table();
        overlay.setFillParent(true);
        overlay.setBackground(uiFactory.getDrawable("info_bg"));
        overlay.add(image).expand();
        // The overlay starts transparent, and update raises its alpha.
        overlay.getColor().a = 0f;

        Group inclinometer = new Group();
        Image background = uiFactory.getImage("incline_background");
        Image monitor = uiFactory.getImage("incline_monitor");
        angle = uiFactory.createLabel(null, "bold_black"); // create empty reusable label
        centerActor(background);
        centerActor(monitor);

        // Add monitor and angle to rotatedGroup
        rotationGroup = new Group();
        // An origin at the screen centre makes setRotation turn the monitor and label around the
        // dial centre.
        rotationGroup.setOrigin(centerX, centerY);
        rotationGroup.addActor(monitor);
        rotationGroup.addActor(angle);

        inclinometer.addActor(background);
        inclinometer.addActor(rotationGroup);
        // Added last, so it draws over the dial when faded in.
        inclinometer.addActor(overlay);
        inclinometer.setTouchable(Touchable.enabled);
        inclinometer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                baseScreen.hideInclinometer();
            }
        });

        add(inclinometer).expand().fill();
    }

    /**
     * Sets the origin to the actor's middle and places the actor so that middle sits at the screen
     * centre.
     */
    private void centerActor(Actor actor) {
        float halfWidth = actor.getWidth() / 2;
        float halfHeight = actor.getHeight() / 2;
        actor.setOrigin(halfWidth, halfHeight);
        actor.setPosition(centerX - halfWidth, centerY - halfHeight);
    }

    public void updateRotationMatrix(float[] matrix) {
        // Keeps the caller's array itself, so later writes to it are seen by update; it needs at
        // least 11 entries.
        this.rotationMatrix = matrix;
    }

    public void update() {
        float newValue;

        // Pitch. angle between the plane and surface: 0/180 is lying on surface, 90 and 270 is perpendicular
        float newPitch = (float) Math.abs(90 - Math.toDegrees(Math.acos(rotationMatrix[10])));
        previousPitch = lowPass(newPitch, previousPitch);

        // atan2 gives -180 to 180; after subtracting 90, values below -180 are wrapped back. For
        // example, -120 becomes -210 and then 150.
        newValue = (float) Math.toDegrees(Math.atan2(rotationMatrix[8], rotationMatrix[9]));
        newValue = newValue - 90;
        if (newValue < -180) {
            newValue = newValue + 360;
        }

        previousRotation = lowPass(newValue, previousRotation);
        float rotation = Math.min(90, Math.max(-90, previousRotation));  // clamp from -90-90 degrees

        angle.setText(String.format(Locale.getDefault(), "%.1f°", Math.abs(rotation)));
        // The label is centred horizontally using the width of the new text, 100 below the centre.
        angle.setPosition(centerX - angle.getMinWidth() / 2, centerY - 100);

        // Set the angle after clamping the value
        rotationGroup.setRotation(-rotation);

        // The overlay stays hidden up to a pitch of 30, is half visible at 40 and is fully visible
        // from 50.
        overlay.getColor().a = Math.min(Math.max(0, (previousPitch - 30) / 20), 1);
    }

    /**
     * Moves a quarter of the way toward the new value on each call. For example, going from 0
     * toward 40 gives 10, then 17.5.
     */
    private float lowPass(float newValue, float previousValue) {
        return previousValue + ALPHA * (newValue - previousValue);
    }

}
