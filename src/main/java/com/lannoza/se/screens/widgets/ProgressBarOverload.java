package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar.ProgressBarStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A progress bar which shows overloaded progress bars if a progress value above 100.
 */
public class ProgressBarOverload extends ProgressBar {

  private int stage = 0;
  private List<NinePatchDrawable> backgrounds = new ArrayList<NinePatchDrawable>();

  public ProgressBarOverload(Skin skin) {
    // The bar always runs 0 to 100. Values above that are shown by switching backgrounds instead.
    super(0, 100, 0.05F, false, skin);
    // A copy of the skin's style, so switching backgrounds changes no other bar.
    setStyle(new ProgressBarStyle(getStyle()));

    // Load all the background images
    backgrounds.add(new NinePatchDrawable(skin.getPatch("progressbar_1")));
    backgrounds.add(new NinePatchDrawable(skin.getPatch("progressbar_2")));
    backgrounds.add(new NinePatchDrawable(skin.getPatch("progressbar_3")));
    backgrounds.add(new NinePatchDrawable(skin.getPatch("progressbar_4")));
    backgrounds.add(new NinePatchDrawable(skin.getPatch("progressbar_5")));

    updateStyle();
  }

  @Override
  public boolean setValue(float value) {
    // The cast binds before the division. For example, 250 gives stage 2 and sub-value 50, so the
    // bar draws half full on the third background.
    int targetStage = (int) value / 100;
    float subValue = value % 100;

    // if the stage changed and there is a background for it, update the background
    if (targetStage < backgrounds.size() && targetStage != stage) {
      stage = targetStage;
      updateStyle();
    }

    return super.setValue(subValue);
  }

  private void updateStyle() {
    getStyle().background = backgrounds.get(stage);
  }
}
