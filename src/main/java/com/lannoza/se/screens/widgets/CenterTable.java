/*
 * Fills its parent with two stacked cells: a top panel anchored to the top and hidden at start,
 * and a 2D/3D button anchored to the bottom that toggles the UI's projection. The top panel has a
 * single cell, whose actor showTopPanel swaps between a colour-bar image and a hazard legend. The
 * legend shows the current problem's title and two colour keys. Tapping the legend opens the
 * avalanche info, and its info button shows an explanatory dialog about the two terrain
 * categories.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.UIFactory;

/**
 * Component displaying top information about avalanches and a button for switching between 3D and 2D view
 */
public class CenterTable extends Table {
    private Image topImage;
    private Table topTable;
    private UIFactory uiFactory;
    private Label hazardTitleLabel;
    private Table hazardTable;

    public CenterTable(WorldUI ui) {
        createComponents(ui);
    }

    private void createComponents(final WorldUI gui) {
        // Kept in a field because showTopPanel needs it after construction to look up drawables by
        // name.
        uiFactory = gui.uiFactory;

        topImage = uiFactory.getImage("colorbar_aspect");
        ImageButton projectionButton = uiFactory.createImageButton("button_outer_2D3D", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gui.toggleProjection();
            }
        });
        topTable = new Table();
        topTable.setBackground(uiFactory.getDrawable("bg_top_panel"));
        topTable.add(topImage).expand();
        // Stays hidden until showTopPanel is called; its cell starts with the colour-bar image.
        topTable.setVisible(false);

        hazardTable = new Table();
        // Initial text, replaced through setHazardTitle.
        hazardTitleLabel = uiFactory.createLabel("Problem 1: Bestående svaga lager", "header3");

        Label extraHazardLabel = uiFactory.createLabel("Extra utsatt lavinterräng:");
        Label otherHazardLabel = uiFactory.createLabel("Övrig lavinterräng:");

        ImageButton infoButton = uiFactory.createImageButton("info", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gui.showMessageDialog("Lavinterräng", "Extra utsatt lavinterräng - sluttningar på mer än 30° lutning inom de väderstreck och på de höjder som gäller " +
                        "för aktuellt lavinproblem.\n\nÖvrig lavinterräng - övriga sluttningar på mer än 30°\n\n" +
                        "Observera att övrig lavinterräng inte betyder att det inte kan gå laviner. " +
                        "Hur stor skillnaden är i lavinfaran mellan de två kategorierna " +
                        "varierar. Tänk på att det under vissa förhållanden kan laviner gå i " +
                        "terräng med mindre än 30° lutning. Laviner kan även utlösas på avstånd " +
                        "från ställen med mindre lutning än 30° och var uppmärksam när du " +
                        "passerar under lavinterräng."
                );
            }
        });

        Table extraTable = new Table();
        extraTable.add(extraHazardLabel).pad(5).align(Align.right);
        // The colour keys are fixed at 75 by 25, so both swatches line up whatever the size of
        // their source images.
        extraTable.add(uiFactory.getImage("red")).size(75, 25).pad(5).align(Align.left);
        extraTable.row();
        extraTable.add(otherHazardLabel).pad(5).align(Align.right);
        extraTable.add(uiFactory.getImage("yellow")).size(75, 25).pad(5).align(Align.left);

        hazardTable.add(hazardTitleLabel).colspan(2).padLeft(5).padRight(5);
        hazardTable.row();
        hazardTable.add(extraTable).padLeft(5).padRight(10);
        hazardTable.add(infoButton).size(50, 50).padRight(5);
        // A Table lets only its children take touches by default; enabling touch lets the whole
        // legend area, including empty space, catch the tap.
        hazardTable.setTouchable(Touchable.enabled);
        hazardTable.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gui.showAvalancheInfo();
            }
        });

        setFillParent(true);
        add(topTable).expand().align(Align.top);
        row();
        add(projectionButton).expand().align(Align.bottom);
    }

    public void hideTopTable() {
        // Only hides the panel; its cell keeps its last actor until the next showTopPanel.
        topTable.setVisible(false);
    }

    public void showTopPanel(String imageName, boolean showHazardTable) {
        if (showHazardTable) {
            // The top panel's only cell is reused. With showHazardTable the legend replaces
            // whatever the cell held and imageName is ignored; otherwise the image gets the named
            // drawable and is put back, so showTopPanel("colorbar_aspect", false) restores the
            // starting look.
            topTable.getCells().first().setActor(hazardTable);
        } else {
            topImage.setDrawable(uiFactory.getDrawable(imageName));
            topTable.getCells().first().setActor(topImage);
        }
        topTable.setVisible(true);
    }

    public void setHazardTitle(String hazardTitle) {
        this.hazardTitleLabel.setText(hazardTitle);
    }

}
