/*
 * Vertical range slider with two knobs on one track, holding a low and a high value between a
 * minimum and a maximum and showing them in labels below and above the track. One touch pointer
 * owns the slider from touch down to touch up. The knob nearest the touch is picked, and its value
 * follows the touch without crossing the other knob. Each move fires a pooled ChangeEvent.
 * setValues maps values to pixel offsets and must rerun whenever the height changes; draw uses
 * those offsets to paint the track, the highlighted section and the knobs.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Pools;

public class DualSlider extends Widget {

  private float minValue;
  private float maxValue;
  private float low;
  private float high;
  /**
   * Pixel offsets of each knob's bottom edge above the widget's bottom, derived from the values in
   * setValues.
   */
  private float lowPosition;
  private float highPosition;

  private boolean vertical;
  private boolean outer;

  private DualSliderStyle style;

  /**
   * -1 while no touch is active; otherwise the index of the pointer that owns the drag.
   */
  private int currentPointer = -1;
  private Knob currentKnob;

  private Label lowLabel;
  private Label highLabel;

  private String unit;

  /**
   * Constructor
   *
   * @param minimum the minimum value
   * @param maximum the maximum value
   * @param lowLabel the label for the low value
   * @param highLabel the label for the high value
   * @param unit the unit for the values
   * @param vertical whether the slider is vertically aligned
   * @param skin the skin
   */
  public DualSlider(float minimum, float maximum, Label lowLabel, Label highLabel, String unit,
      boolean vertical, Skin skin) {
    this.minValue = minimum;
    this.maxValue = maximum;
    this.vertical = vertical;

    // The style comes from the skin, and its drawables are given fixed minimum sizes: a 10-wide
    // track and a 24×24 knob, which the position maths below relies on.
    this.style = skin.get("default", DualSliderStyle.class);
    this.style.activeBackground.setMinWidth(10);
    this.style.background.setMinWidth(10);
    this.style.knob.setMinWidth(24);
    this.style.knob.setMinHeight(24);

    this.lowLabel = lowLabel;
    this.highLabel = highLabel;
    this.unit = unit;

    setValues(minimum, maximum);

    addListener(new InputListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // A second finger is ignored while a drag is running. Returning true below makes scene2d
        // send later drag and up events for this pointer to this listener.
        if (currentPointer != -1) {
          return false;
        }

        currentPointer = pointer;
        currentKnob = pickKnob(y);
        updateValues(y);
        return true;
      }

      @Override
      public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (pointer != currentPointer) {
          return;
        }

        // Frees the slider for the next touch, then applies the final position.
        currentPointer = -1;
        updateValues(y);
      }

      @Override
      public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (currentPointer == pointer) {
          updateValues(y);
        }
      }
    });
  }

  public void setMinMax(float minimum, float maximum) {
    this.minValue = minimum;
    this.maxValue = maximum;

    // Clamps both values into the new range before positions are recomputed: low 0 and high 2500
    // with a new range of 1200–1900 become 1200 and 1900.
    if (low < minimum) {
      low = minimum;
    }
    if (high < minimum) {
      high = minimum;
    }
    if (low > maximum) {
      low = maximum;
    }
    if (high > maximum) {
      high = maximum;
    }

    setValues(low, high);
  }

  /**
   * Sets the slider values
   *
   * @param low the low value
   * @param high the high value
   */
  public void setValues(float low, float high) {
    this.low = low;
    this.high = high;

    // Labels show values cut to integers, so 44.9 with a degree unit reads 44°.
    lowLabel.setText(((int) low) + unit);
    highLabel.setText(((int) high) + unit);

    Drawable knob = style.knob;
    Drawable bg = style.background;

    float sliderHeight = getHeight() - bg.getTopHeight() - bg.getBottomHeight();
    float knobHeight = knob.getMinHeight();

    // Maps each value linearly onto the usable height, which is the track height less one knob.
    // With height 200, no background insets, a 24 knob and range 0–90, the value 45 gives 45 × 176
    // / 90 = 88.
    lowPosition = (((low - minValue) * (sliderHeight - knobHeight)) / (maxValue - minValue));
    highPosition = (((high - minValue) * (sliderHeight - knobHeight)) / (maxValue - minValue));

    positionLabels();
  }

  /**
   * Sets the label positions
   */
  private void positionLabels() {
    float y = getY();
    float centerX = getX() + getWidth() * .5f;

    // The low label sits 30 units below the widget and the high label 30 units above its top, both
    // centred horizontally on it.
    lowLabel.setPosition(centerX - lowLabel.getPrefWidth() * .5f, y - 30f);
    highLabel.setPosition(centerX - highLabel.getPrefWidth() * .5f,
        y + getHeight() + 30f);
  }

  /**
   * Update values with given y position
   *
   * @param mouseY the y mouse position
   */
  private void updateValues(float mouseY) {
    Drawable knob = style.knob;
    Drawable bg = style.background;

    if (vertical) {
      float sliderHeight = getHeight() - bg.getTopHeight() - bg.getBottomHeight();
      float knobHeight = knob.getMinHeight();
      // Converts the touch to a knob bottom edge by removing the bottom inset and half a knob,
      // then clamps it to 0 through the usable height. With height 200, no insets, a 24 knob and
      // range 0–90, y = 112 gives 100 and a value of 90 × 100 / 176 ≈ 51.1.
      mouseY = Math.max(0, mouseY - bg.getBottomHeight() - (knobHeight * 0.5f));
      sliderHeight -= knobHeight;
      mouseY = Math.min(sliderHeight, mouseY);

      float value = minValue + ((maxValue - minValue) * mouseY / sliderHeight);

      // A moved knob stops at the other knob: low can rise no higher than high, and high can drop
      // no lower than low.
      if (currentKnob == Knob.LOW) {
        if (value > high) {
          low = high;
        } else {
          low = value;
        }
      } else {
        if (value < low) {
          high = low;
        } else {
          high = value;
        }
      }

      setValues(low, high);
    }

    // The event fires even when no value changed, and it goes back to the pool after the listeners
    // have run.
    ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
    fire(changeEvent);
    Pools.free(changeEvent);
  }

  /**
   * Determines the next knob to work with
   *
   * @param mouseY the y mouse position
   * @return the next knob
   */
  private Knob pickKnob(float mouseY) {
    Drawable knob = style.knob;

    // Applies the same bottom-edge conversion as updateValues, so the touch is compared with the
    // stored knob offsets.
    mouseY = mouseY - style.background.getBottomHeight() - (knob.getMinHeight() * .5f);
    float dLow = Math.abs(mouseY - lowPosition);
    float dHigh = Math.abs(mouseY - highPosition);

    // When both knobs overlap, a touch below them picks LOW and any other touch HIGH, so knobs
    // that meet at the top or the bottom can part again.
    return dLow < dHigh || (dLow == dHigh && mouseY < lowPosition) ? Knob.LOW : Knob.HIGH;
  }

  /**
   * Resets values
   */
  public void reset() {
    // Restores the full range in inner mode without notifying listeners, so callers must push the
    // new values themselves.
    outer = false;
    setValues(minValue, maxValue);
  }

  public float getLow() {
    return low;
  }

  public float getHigh() {
    return high;
  }

  public boolean isOuter() {
    return outer;
  }

  public void setOuter(boolean outer) {
    this.outer = outer;
  }

  @Override
  protected void sizeChanged() {
    // Offsets and label positions depend on the size, so they are recomputed on every resize.
    setValues(low, high);
    super.sizeChanged();
  }

  @Override
  public void act(float delta) {
    super.act(delta);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {

    // The slider draws its own labels at the positions set in positionLabels.
    lowLabel.draw(batch, parentAlpha);
    highLabel.draw(batch, parentAlpha);

    float x = getX();
    float y = getY();

    Drawable bg = style.background;
    Drawable activeBg = style.activeBackground;
    Drawable knob = style.knob;

    float knobHeight = knob.getMinHeight();
    float knobHalf = knobHeight * 0.5f;

    float guiX;
    float guiY;
    float guiWidth;
    float guiHeight;

    // The track is centred horizontally and runs from half a knob above the bottom to half a knob
    // below the top.
    guiX = x + (getWidth() - bg.getMinWidth()) * 0.5f;
    guiY = y + knobHalf;
    guiWidth = bg.getMinWidth();
    guiHeight = getHeight() - knobHeight;
    bg.draw(batch, guiX, guiY, guiWidth, guiHeight);

    // Outer mode highlights from the track start up to the low knob, and from the high knob to the
    // track end. Inner mode highlights the span between the two knob offsets.
    if (outer) {
      guiX = x + (getWidth() - activeBg.getMinWidth()) * 0.5f;
      guiY = y + knobHalf;
      guiWidth = activeBg.getMinWidth();
      guiHeight = lowPosition - knobHalf;
      activeBg.draw(batch, guiX, guiY, guiWidth, guiHeight);

      guiX = x + (getWidth() - activeBg.getMinWidth()) * 0.5f;
      guiY = y + highPosition;
      guiWidth = activeBg.getMinWidth();
      guiHeight = getHeight() - highPosition - knobHalf;
      activeBg.draw(batch, guiX, guiY, guiWidth, guiHeight);
    } else {
      guiX = x + (getWidth() - activeBg.getMinWidth()) * 0.5f;
      guiY = y + lowPosition;
      guiWidth = activeBg.getMinWidth();
      guiHeight = highPosition - lowPosition;
      activeBg.draw(batch, guiX, guiY, guiWidth, guiHeight);
    }

    // Knobs are drawn last so they sit on top of the track and highlight.
    guiX = x + (getWidth() - knobHeight) * 0.5f;
    guiY = y + lowPosition;
    guiWidth = knobHeight;
    guiHeight = knobHeight;
    knob.draw(batch, guiX, guiY, guiWidth, guiHeight);
    guiX = x + (getWidth() - knobHeight) * 0.5f;
    guiY = y + highPosition;
    guiWidth = knobHeight;
    guiHeight = knobHeight;
    knob.draw(batch, guiX, guiY, guiWidth, guiHeight);
  }

  /**
   * Style class for the DualSlider
   */
  public static class DualSliderStyle {
    public Drawable background;
    public Drawable activeBackground;
    public Drawable knob;

    public DualSliderStyle() {
    }

    public DualSliderStyle(Drawable background, Drawable activeBackground, Drawable knob) {
      this.background = background;
      this.activeBackground = activeBackground;
      this.knob = knob;
    }
  }

  /**
   * Which knob the current drag moves, as chosen by pickKnob.
   */
  private enum Knob {LOW, HIGH}
}
