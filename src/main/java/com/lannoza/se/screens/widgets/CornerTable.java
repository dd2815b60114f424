/*
 * Builds the full-screen map overlay: four corner tables hold navigation, settings, layer, tool
 * and toggle buttons plus a rotatable compass, arranged in a two-by-two grid that fills the
 * parent. Button clicks reach WorldUI or World through change listeners that the constructor
 * creates once. The weather, avalanche and tracking toggles are kept in step with outside state by
 * setActiveButtons. It mutes their listeners while it calls setChecked, so syncing never triggers
 * another layer switch or tracking toggle. Callers use updatePadding and updateCompassRotation to
 * adjust the insets and turn the compass.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.lannoza.se.screens.World;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.UIFactory;

public class CornerTable extends Table {
  /**
   * Rotated about its centre by updateCompassRotation.
   */
  private ImageButton compassRose;

  /**
   * Corner containers; updatePadding looks up their cells in this table, so they must stay its
   * direct children.
   */
  private Table topLeftTable;
  private Table topRightTable;
  private Table bottomLeftTable;
  private Table bottomRightTable;

  private ImageButton weatherButton;
  private ImageButton avalancheButton;
  private ImageButton trackingButton;

  private Image placeHolder;
  private ImageButton controlMenuButton;

  /**
   * Last state reported through setActiveButtons. The toggle listeners read these flags to pick
   * the layer to switch to, so they hold the state from before the click, not the button's new
   * checked state.
   */
  private boolean weatherActive;
  private boolean avalancheActive;
  private boolean trackingActive;

  /**
   * Cleared by updateButtons while it sets the toggles' checked state, so the toggle listeners
   * ignore those programmatic change events.
   */
  private boolean listenersEnabled = true;

  /**
   * Constructor
   *
   * @param gui the WorldUI
   * @param world the World
   */
  public CornerTable(final WorldUI gui, final World world) {
    createComponents(gui, world);
  }

  /**
   * Creates the UI components
   *
   * @param gui the WorldUI
   * @param world the World
   */
  private void createComponents(final WorldUI gui, final World world) {
    UIFactory uiFactory = gui.uiFactory;

    // Empty image that setControlMenuButtonVisible swaps into the control-menu cell to hide the
    // button while keeping the cell in the layout.
    placeHolder = new Image();

    // create buttons
    ImageButton backButton = uiFactory.createImageButton("button_outer_back", "button_outer_background_small", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.exitWorld();
      }
    });

    ImageButton settingsButton = uiFactory.createImageButton("button_outer_settings", "button_outer_background_small", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.toggleSettingsInfo();
      }
    });

    ImageButton layersButton = uiFactory.createImageButton("button_outer_layers", "button_outer_background_small", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.toggleLayerInfo();
      }
    });

    ImageButton infoButton = uiFactory.createImageButton("button_outer_info", "button_outer_background_small", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.openUrl("https://forum.example/viewtopic.php?f=6&t=7");
      }
    });

    controlMenuButton = uiFactory.createImageButton("button_outer_control", "button_outer_background", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.showControlMenu();
      }
    });

    ImageButton inclinometerButton = uiFactory.createImageButton("button_outer_inclinometer", "button_outer_background_square",
        new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            world.startInclinometer();
          }
        });

    ImageButton callButton = uiFactory.createImageButton("button_outer_call", "button_outer_background_square_red", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        world.showCallMenu();
      }
    });

    // A click while the weather layer is active returns to the plain layer; otherwise it selects
    // weather. The avalanche toggle below follows the same pattern.
    weatherButton = uiFactory.createToggleButton("button_outer_weather", "button_outer_background_square", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (listenersEnabled) {
          if (weatherActive) {
            gui.setLayer("plain");
          } else {
            gui.setLayer("weather");
          }
        }
      }
    });

    avalancheButton = uiFactory.createToggleButton("button_outer_avalanche", "button_outer_background_square", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (listenersEnabled) {
          if (avalancheActive) {
            gui.setLayer("plain");
          } else {
            gui.setLayer("avalanche");
          }
        }
      }
    });

    trackingButton = uiFactory.createToggleButton("button_outer_gps", "button_outer_background_square", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (listenersEnabled) {
          world.toggleTracking();
        }
      }
    });

    compassRose = uiFactory.createImageButton("compass_rose", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        world.setRotateToOrigion(true);
      }
    });
    // Putting the origin at the centre and enabling transform makes setRotation turn the rose
    // around its middle and draw it rotated, instead of pivoting on its lower-left corner.
    compassRose.setOrigin(compassRose.getMinWidth() / 2f, compassRose.getMinHeight() / 2f);
    compassRose.setTransform(true);

    // Background and rose are stacked in one group, so the rose turns over a background image that
    // stays fixed.
    WidgetGroup widgetGroup = new WidgetGroup();
    widgetGroup.addActor(uiFactory.getImage("compass_background"));
    widgetGroup.addActor(compassRose);

    Label copyrightLabel =
        uiFactory.createLabel("Geodata: \u00A9 Lantmäteriet", "copyright_font");

    // create side tables
    topLeftTable = new Table();
    topLeftTable.add(backButton).pad(5);
    topLeftTable.add(infoButton).pad(5);

    topRightTable = new Table();
    topRightTable.add(settingsButton).top().padTop(10);
    topRightTable.add(layersButton).top().padTop(10).padRight(10);
    // The negative left padding overlaps this cell with the previous cell's right padding by 10.
    topRightTable.add(controlMenuButton).padLeft(-10);

    bottomLeftTable = new Table();
    // Square cell sized to the rose's minimum width, matching the centre origin set above so the
    // rose turns in place.
    bottomLeftTable.add(widgetGroup).expand().size(compassRose.getMinWidth()).pad(10);
    bottomLeftTable.add(copyrightLabel).padBottom(10).bottom();

    bottomRightTable = new Table();
    // Each layer toggle spans the three columns of the bottom row and sits at its right edge,
    // giving a right-aligned stack above the inclinometer, call and tracking buttons.
    bottomRightTable.add(weatherButton).pad(5).colspan(3).right();
    bottomRightTable.row();
    bottomRightTable.add(avalancheButton).pad(5).colspan(3).right();
    bottomRightTable.row();
    bottomRightTable.add(inclinometerButton).pad(5);
    bottomRightTable.add(callButton).pad(5);
    bottomRightTable.add(trackingButton).pad(5);

    // create table
    setFillParent(true);
    add(topLeftTable).expand().left().top();
    add(topRightTable).expand().right().top();
    row();
    add(bottomLeftTable).expand().left().bottom();
    add(bottomRightTable).right().bottom();
  }

  /**
   * Update table with given padding values
   *
   * @param top_padding padding at the top
   * @param right_padding padding on the right side
   * @param left_padding padding on the left side
   */
  public void updatePadding(float top_padding, float right_padding, float left_padding) {
    // Only cells next to screen edges get padding: the top for both top tables, the right for both
    // right tables and the left for the top-left table, while bottom-left stays unpadded.
    // invalidate makes the table lay out again with the new values.
    getCell(topLeftTable).padTop(top_padding);
    getCell(topRightTable).padTop(top_padding);
    getCell(topRightTable).padRight(right_padding);

    getCell(bottomRightTable).padRight(right_padding);

    getCell(topLeftTable).padLeft(left_padding);

    invalidate();
  }

  /**
   * Updates compass rotation
   *
   * @param rotation the rotation
   */
  public void updateCompassRotation(float rotation) {
    // Input is in radians: a rotation of π gives 180 − 180 = 0 degrees, and 0 gives −180.
    compassRose.setRotation((float) Math.toDegrees(rotation) - 180);
  }

  /**
   * Set active buttons
   *
   * @param tracking active status of tracking button
   * @param weather active status of weather button
   * @param avalanche active status of avalanche button
   */
  public void setActiveButtons(boolean tracking, boolean weather, boolean avalanche) {
    this.trackingActive = tracking;
    this.weatherActive = weather;
    this.avalancheActive = avalanche;
    updateButtons();
  }

  public void setControlMenuButtonVisible(boolean visible) {
    if (visible)
      topRightTable.getCell(placeHolder).setActor(controlMenuButton);
    else
      topRightTable.getCell(controlMenuButton).setActor(placeHolder);
  }

  /**
   * Checked state is set with listeners muted. Otherwise the change event from setChecked would
   * run the toggle listeners and call setLayer or toggleTracking again for a state that was just
   * reported.
   */
  private void updateButtons() {
    listenersEnabled = false;
    trackingButton.setChecked(trackingActive);
    weatherButton.setChecked(weatherActive);
    avalancheButton.setChecked(avalancheActive);
    listenersEnabled = true;
  }
}
