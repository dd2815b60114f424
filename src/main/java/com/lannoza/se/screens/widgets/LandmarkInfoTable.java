/*
 * Side panel for a landmark. createComponents lays out a scrollable column of type icon, name,
 * coordinates, elevation, facility icons and description, and showInfo fills it. For houses, the
 * facility and description rows are shown and each absent facility's icon is dimmed. For other
 * landmarks, those three rows are swapped for empty Images so they take no room. The swaps happen
 * in place on the same wrapper cells, and the current state is read from which actor a cell holds.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.maputil.Landmark;

public class LandmarkInfoTable extends InfoTable<Landmark> {

    private Label title;
    private Label coordinates;
    private Label elevation;
    private Label descriptionTitle;
    private Label descriptionContent;
    private Image firePlace;
    private Image phone;
    private Image bed;
    private Image kiosk;
    private Image food;
    private Image placeHolder1;
    private Image placeHolder2;
    private Image placeHolder3;
    private Table facilitiesTable;
    private Table wrapper;
    private Image typeImage;

    public LandmarkInfoTable(WorldUI gui) {
        super(gui);
    }

    @Override
    public void createComponents(UIFactory uiFactory) {
        typeImage = uiFactory.getImage("landmark_type_0");
        title = uiFactory.createLabel("", "header2");
        coordinates = uiFactory.createLabel("", "header4");
        elevation = uiFactory.createLabel("", "header3");

        descriptionTitle = uiFactory.createLabel("Beskrivning", "header3");
        descriptionContent = uiFactory.createLabel();
        descriptionContent.setWrap(true);

        facilitiesTable = createFacilitiesTable(uiFactory);

        placeHolder1 = new Image();
        placeHolder2 = new Image();
        placeHolder3 = new Image();

        wrapper = new Table();
        // minHeight is fixed from the first type image, which keeps this row the same height when
        // showInfo swaps the drawable.
        wrapper.add(typeImage).pad(15).padTop(5).minHeight(typeImage.getHeight());
        wrapper.row();
        wrapper.add(title).pad(5);
        wrapper.row();
        wrapper.add(coordinates).pad(5);
        wrapper.row();
        wrapper.add(elevation).pad(5);
        wrapper.row();
        // The last three rows hold the facilities, the description title and the description;
        // showInfo exchanges these with the placeholders.
        wrapper.add(facilitiesTable).expand().fillX().pad(5);
        wrapper.row();
        wrapper.add(descriptionTitle).align(Align.left).pad(5);
        wrapper.row();
        wrapper.add(descriptionContent).expand().fill().align(Align.topLeft);

        // The scroll pane lets a long description scroll inside the panel.
        add(new ScrollPane(wrapper)).expand().fillX().pad(15).align(Align.center);
    }

    private Table createFacilitiesTable(UIFactory uiFactory) {
        firePlace = uiFactory.getImage("landmark_fireplace");
        phone = uiFactory.getImage("landmark_phone");
        bed = uiFactory.getImage("landmark_bed");
        kiosk = uiFactory.getImage("landmark_kiosk");
        food = uiFactory.getImage("landmark_food");

        // Nested row tables let the three-icon row and the two-icon row centre independently.
        Table tableHolder = new Table(); // contains first and second row
        Table tableFirstRow = new Table();
        Table tableSecondRow = new Table();

        // pad(top, left, bottom, right) leaves 40 between neighbouring icons.
        tableFirstRow.add(firePlace).pad(5, 20, 5, 20);
        tableFirstRow.add(phone).pad(5, 20, 5, 20);
        tableFirstRow.add(bed).pad(5, 20, 5, 20);

        tableSecondRow.add(kiosk).pad(5, 20, 5, 20);
        tableSecondRow.add(food).pad(5, 20, 5, 20);

        tableHolder.add(tableFirstRow);
        tableHolder.row();
        tableHolder.add(tableSecondRow);
        return tableHolder;
    }

    @Override
    public void showInfo(UIFactory uiFactory, Landmark landmark) {
        // The drawable name is built from the landmark's type number.
        typeImage.setDrawable(uiFactory.getDrawable("landmark_type_" + landmark.getTypeInt()));
        title.setText(landmark.getDisplayName());
        Coordinate coordinate = landmark.getCoordinates();
        coordinates.setText(DateUtil.formatCoordinate(coordinate.latitude) + "° N | " + DateUtil.formatCoordinate(coordinate.longitude) + "° E");
        // The int cast truncates, so 1234.7 gives "1234 m.ö.h".
        elevation.setText((int) landmark.getElevation() + " m.ö.h");

        if (landmark.isHouse()) {
            descriptionContent.setText(landmark.getDescription());
            // We have to switch components to fix layout or it will render wrong when switching tables
            if (wrapper.getCell(placeHolder1) != null) {
                wrapper.getCell(placeHolder1).setActor(facilitiesTable);
                wrapper.getCell(placeHolder2).setActor(descriptionTitle);
                wrapper.getCell(placeHolder3).setActor(descriptionContent);
            }

            // Set alpha if we have a certain feature
            firePlace.getColor().a = landmark.hasFirePlace ? 1f : 0.2f;
            phone.getColor().a = landmark.hasPhone ? 1f : 0.2f;
            bed.getColor().a = landmark.hasBeds ? 1f : 0.2f;
            kiosk.getColor().a = landmark.hasKiosk ? 1f : 0.2f;
            food.getColor().a = landmark.hasFood ? 1f : 0.2f;
        } else {
            // The description text is left unchanged here, because its row is replaced by a
            // placeholder.
            if (wrapper.getCell(facilitiesTable) != null) {
                wrapper.getCell(facilitiesTable).setActor(placeHolder1);
                wrapper.getCell(descriptionTitle).setActor(placeHolder2);
                wrapper.getCell(descriptionContent).setActor(placeHolder3);
            }
        }

        setVisible(true);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
    }
}
