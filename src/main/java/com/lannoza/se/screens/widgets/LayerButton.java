/*
 * Layer toggle built from a style name: it loads that drawable and the one with "_active"
 * appended, shows the first, and setChecked switches the image between them. The caller's listener
 * handles clicks.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.lannoza.se.util.UIFactory;

/**
 * Layer button showing an image above a label; only the group itself receives touches
 */
public class LayerButton extends VerticalGroup {

    private Drawable drawable;
    private Drawable drawableActive;
    private Image image;

    public LayerButton(UIFactory uiFactory, String styleName, String text, ClickListener listener) {

        drawable = uiFactory.getDrawable(styleName);
        drawableActive = uiFactory.getDrawable(styleName + "_active");

        image = new Image(drawable);
        Label label = uiFactory.createLabel(text, "header4");

        // With its children untouchable, hits land on the group, so the listener sees the group as
        // the event target.
        image.setTouchable(Touchable.disabled);
        label.setTouchable(Touchable.disabled);

        addActor(image);
        addActor(label);
        addListener(listener);

        setTouchable(Touchable.enabled);
    }

    /**
     * Only swaps the image; the button keeps no checked state of its own.
     */
    public void setChecked(boolean isChecked) {
        if (isChecked) {
            image.setDrawable(drawableActive);
        } else {
            image.setDrawable(drawable);
        }
    }
}
