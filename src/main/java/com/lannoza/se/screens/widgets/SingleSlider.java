package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Pools;

/**
 * A very simple slider with only one element
 */
public class SingleSlider extends Widget {
    private SingleSliderStyle style;
    private float value;
    private float minValue, maxValue;
    private int currentPointer = -1; // -1 = nothing, otherwise it's which pointer ID
    private float position; // Position of knob (relative to slider)
    private boolean vertical;

    /**
     * The style is the skin's shared "default" instance, so the minimum sizes set here apply to
     * every slider that uses it. The size is 0 before layout, so the starting knob position is
     * recomputed in sizeChanged.
     */
    public SingleSlider(float minValue, float maxValue, boolean vertical, Skin skin) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.vertical = vertical;
        this.style = skin.get("default", SingleSliderStyle.class);
        this.style.activeBackground.setMinHeight(10);
        this.style.background.setMinHeight(10);
        this.style.knob.setMinWidth(24);
        this.style.knob.setMinHeight(24);
        setValue(minValue);

        // Add input listener to handle sliding
        addListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                // Returning false also keeps this listener from receiving drag and release events
                // for the extra touch.
                if(currentPointer != -1) return false; //Make sure only one touch event can act on slider
                currentPointer = pointer;
                updateValues(x, y);
                return true;
            }

            // A release also updates the value, so the final value matches where the pointer let
            // go.
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                if(pointer != currentPointer) return;
                currentPointer = -1;
                updateValues(x, y);
            }

            public void touchDragged (InputEvent event, float x, float y, int pointer) {
                if(currentPointer != pointer) return;
                updateValues(x, y);
            }
        });
    }

    /**
     * Sets the minimum and maximum values
     */
    public void setMinMax(float min, float max) {
        this.minValue = min;
        this.maxValue = max;
        if(value < min) value = min;
        if(value > max) value = max;
        setValue(value); // Update the value to set new position using new range
    }

    /**
     * Sets the slider position
     */
    public void setValue(float value) {
        this.value = value;
        Drawable knob = style.knob;
        Drawable slider = style.background;
        float sliderWidth = vertical ? getHeight() - slider.getTopHeight() - slider.getBottomHeight() : getWidth() - slider.getLeftWidth() - slider.getRightWidth();
        float knobWidth = vertical ? knob.getMinHeight() : knob.getMinWidth();

        // position is the knob's left (vertical: bottom) offset in pixels. A 200 px track with a
        // 24 px knob leaves 176, so a value of 0.5 in 0..1 gives 88. maxValue must differ from
        // minValue, or this divides by zero.
        position = (value - minValue) * (sliderWidth - knobWidth) / (maxValue - minValue);
    }

    /**
     * Updates value (implementation)
     */
    private void updateValues(float x, float y) {
        Drawable knob = style.knob;
        Drawable slider = style.background;
        if(vertical) {
            float sliderHeight = getHeight() - slider.getTopHeight() - slider.getBottomHeight();
            float knobHeight = knob.getMinHeight();
            // The pointer is shifted by half a knob so it marks the knob centre, then clamped to
            // [0, amount]. With the same 200/24 sizes, y or x = 100 gives 88 / 176 = 0.5 of the
            // range.
            float yPos = Math.max(0, y - slider.getBottomHeight() - knobHeight * 0.5f);
            float amount = sliderHeight - knobHeight;
            setValue(minValue + (maxValue - minValue) * Math.min(amount, yPos) / amount);
        } else {
            float sliderWidth = getWidth() - slider.getLeftWidth() - slider.getRightWidth();
            float knobWidth = knob.getMinHeight();
            float xPos = Math.max(0, x - slider.getLeftWidth() - knobWidth * 0.5f);
            float amount = sliderWidth - knobWidth;
            setValue(minValue + (maxValue - minValue) * Math.min(amount, xPos) / amount);
        }

        // Send event
        ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
        fire(changeEvent);
        Pools.free(changeEvent);
    }

    public void reset() {
        setValue(minValue);
    }

    public float getValue() {
        return value;
    }

    public SingleSliderStyle getStyle() {
        return style;
    }

    protected void sizeChanged() {
        // The knob position is recomputed against the new size before the parent handles the
        // resize.
        setValue(value);
        super.sizeChanged();
    }

    public void act (float delta) {
        super.act(delta);
    }

    public void draw (Batch batch, float parentAlpha) {
        float x = getX();
        float y = getY();
        Drawable slider = style.background;
        Drawable sliderActive = style.activeBackground;
        Drawable knob = style.knob;
        float w = knob.getMinWidth();
        // Upright, the same track and knob run up the middle and position counts from the bottom.
        if (vertical) {
            slider.draw(batch, x + (getWidth() - slider.getMinHeight()) * 0.5f, y + w * 0.5f, slider.getMinHeight(), getHeight() - w);
            sliderActive.draw(batch, x + (getWidth() - sliderActive.getMinHeight()) * 0.5f, y + w * 0.5f, sliderActive.getMinHeight(), position);
            knob.draw(batch, x + (getWidth() - w) * 0.5f, y + position, w, w);
            return;
        }
        // The track is inset by half a knob on each side, so the knob centre spans exactly its
        // length. The active part starts at the same point and is position pixels long.
        slider.draw(batch, x + w * 0.5f, y + (getHeight() - slider.getMinHeight()) * 0.5f, getWidth() - w, slider.getMinHeight());
        sliderActive.draw(batch, x + w * 0.5f, y + (getHeight() - sliderActive.getMinHeight()) * 0.5f, position, sliderActive.getMinHeight());
        // The knob is drawn as a square with its minimum width as its side, centred vertically.
        knob.draw(batch, x + position, y + (getHeight() - w) * 0.5f, w, w);
    }

    /**
     * The stylable resources of a {@link SingleSlider}
     */
    public static class SingleSliderStyle {
        public Drawable background, activeBackground, knob;

        public SingleSliderStyle () {}

        public SingleSliderStyle (Drawable background, Drawable activeBackground, Drawable knob) {
            this.background = background;
            this.activeBackground = activeBackground;
            this.knob = knob;
        }
    }
}
