/*
 * Terrain-selection panel with three vertical dual sliders for slope (0–90°), aspect (0–360°) and
 * elevation, plus reset, aspect-inversion and help buttons. Any slider or button change copies
 * every slider bound and the aspect inversion flag into one shared DataRange and passes it to
 * WorldUI.updateDataRange. The elevation slider's bounds come from the raster given to the
 * constructor, rounded outward to whole hundreds.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DataRange;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Raster;

public class DataRangeInfoTable extends InfoTable<DataRange> {

  private final DataRange dataRange;

  private DualSlider slopeSlider;
  private DualSlider aspectSlider;
  private DualSlider elevationSlider;

  private ImageButton outerAspectButton;

  /**
   * Constructor
   *
   * @param gui the WorldUI
   * @param raster the underlying raster
   */
  public DataRangeInfoTable(WorldUI gui, Raster raster) {
    // elevationSlider is used right after this call, so the components must already exist when the
    // superclass constructor returns.
    super(gui);

    float min = raster.getMin();
    float max = raster.getMax();
    // Rounds min down and max up to multiples of 100: a raster spanning 1234 to 1876 gives 1200
    // and 1900.
    min = min - (min % 100);
    max = (float) Math.ceil(max / 100) * 100;
    dataRange = new DataRange(min, max);
    elevationSlider.setMinMax(min, max);
  }

  @Override
  public void createComponents(UIFactory uiFactory) {
    // One listener is shared by all three sliders, so any knob move rebuilds the whole range.
    ChangeListener sliderListener = new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        updateDataRange();
      }
    };

    slopeSlider = uiFactory.createDualSlider(0, 90, "°", sliderListener);
    aspectSlider = uiFactory.createDualSlider(0, 360, "°", sliderListener);
    elevationSlider = uiFactory.createDualSlider(0, 2500, " m", sliderListener);

    ImageButton resetButton = uiFactory.createImageButton("button_reset", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Unchecking the button may fire its own listener and flip the aspect mode.
        // aspectSlider.reset runs afterwards and forces outer mode off, so the result is always
        // the full inner range.
        outerAspectButton.setChecked(false);
        slopeSlider.reset();
        aspectSlider.reset();
        elevationSlider.reset();
        updateDataRange();
      }
    });

    outerAspectButton = uiFactory.createImageButton("button_range_outer", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // Switches between marking the interval between the aspect knobs and the interval outside
        // them, which lets a range cross north, for example 315° to 45°.
        aspectSlider.setOuter(!aspectSlider.isOuter());
        updateDataRange();
      }
    });

    ImageButton infoButton = uiFactory.createImageButton("info", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.showMessageDialog("Terrängväljaren",
            "Här kan du själv välja vilken typ av terräng som visas på kartan. "
                + "Med hjälp av reglagen till vänster kan du ange vilken lutning, väderstreck och höjd som ska markeras. "
                + "Reglaget längst till vänster anger lutningen från 0° till 90°. "
                + "Mittenreglaget anger väderstreck där 0° är mot norr, 180° mot söder och 360° återigen mot norr. "
                + "Genom att trycka på inverteringsknappen under detta reglage kan du ange intervall som sträcker sig över rakt nordlig riktning, t ex nordväst till nordost. "
                + "Det högra reglaget anger höjdintervall. "
                + "Blåmarkerade områden är innanför angivna intervall, vita områden är utanför.");
      }
    });

    // The checked state shows the inner-range image, so the icon shows which mode is toggled on.
    outerAspectButton.getStyle().checked = uiFactory.getDrawable("button_range_inner");

    add(uiFactory.getImage("button_layer_slope")).expand().top().pad(15).padLeft(30).size(64, 64);
    add(uiFactory.getImage("button_layer_aspect")).expand().top().pad(15).size(64, 64);
    add(uiFactory.getImage("button_layer_elevation")).expand().top().pad(15).padRight(30)
        .size(64, 64);
    row();
    add(slopeSlider);
    add(aspectSlider);
    add(elevationSlider);
    row();
    add(resetButton).expand().bottom().pad(15).padLeft(30);
    add(outerAspectButton).expand().bottom().pad(15);
    add(infoButton).expand().bottom().pad(15).padRight(30).size(64, 64);

    updateSize();
  }

  /**
   * Update data range instance
   */
  private void updateDataRange() {
    // All four properties are copied each time, so the order of slider changes does not matter.
    // The same DataRange instance is changed in place and handed to the GUI.
    dataRange.setAspectRange(aspectSlider.getLow(), aspectSlider.getHigh());
    dataRange.setElevationRange(elevationSlider.getLow(), elevationSlider.getHigh());
    dataRange.setSlopeRange(slopeSlider.getLow(), slopeSlider.getHigh());
    dataRange.setAspectOuter(aspectSlider.isOuter());
    gui.updateDataRange(dataRange);
  }

  /**
   * Update size of the individual widgets
   */
  private void updateSize() {
    // Sliders get the table height minus 300 units, which leaves room for the images, buttons and
    // padding. sizeChanged reruns this whenever the table is resized.
    getCell(slopeSlider).height(getHeight() - 300).pad(5).padLeft(20).expand().fillX();
    getCell(aspectSlider).height(getHeight() - 300).pad(5).expand().fillX();
    getCell(elevationSlider).height(getHeight() - 300).pad(5).padRight(20).expand().fillX();
  }

  /**
   * Returns the live instance that updateDataRange keeps changing, not a copy.
   */
  public DataRange getDataRange() {
    return dataRange;
  }

  @Override
  public void showInfo(UIFactory uiFactory, DataRange dataRange) {
    // Both parameters are ignored, because the panel's state lives in its sliders.
    setVisible(true);
  }

  @Override
  protected void sizeChanged() {
    super.sizeChanged();

    updateSize();
  }
}
