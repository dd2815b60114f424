/*
 * Shows one Track in a scrolling panel with an icon, a title, a coordinate, a height-curve button
 * row, a five-row statistics table and a share row. createComponents builds the widgets once and
 * keeps the value labels in fields. showInfo then fills those labels from the given track and
 * stores the track, so the height-curve buttons act on the track shown last. The share row is
 * shown, with a fresh click listener, only for tracks saved to the web.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.maputil.Track;

/**
 * An info table that shows information about local tracks. It also allows for sharing routes.
 */
public class TracksInfoTable extends InfoTable<Track> {

    private Label title, coordinates, length, elevationGain, elevationLoss, minElevation, maxElevation;
    private HorizontalGroup shareTracks;
    /**
     * Set in showInfo, and null until then, in which case the height-curve buttons pass null to
     * the GUI.
     */
    private Track track;

    public TracksInfoTable(WorldUI gui) {
        super(gui);
    }

    @Override
    public void createComponents(UIFactory factory) {
        Image image = factory.getImage("line_type_tracks");
        title = factory.createLabel("", "header2");
        coordinates = factory.createLabel("", "header4");
        Image shareIcon = factory.getImage("share");
        Label shareTextLabel = factory.createLabel("Dela rutt", "header3");

        shareTracks = new HorizontalGroup();
        shareTracks.space(15);
        shareTracks.addActor(shareIcon);
        shareTracks.addActor(shareTextLabel);

        Table content = new Table();
        content.add(image).pad(15);
        content.row();
        content.add(title).pad(5);
        content.row();
        content.add(coordinates).pad(5);
        content.row();
        // The button row reads the track field when clicked, not when built, so it follows later
        // showInfo calls.
        content.add(createHeightCurveButton(factory)).pad(15);
        content.row();
        content.add(createStatisticsTable(factory)).padBottom(15);
        content.row();
        content.add(shareTracks).expand();

        add(new ScrollPane(content)).expand().fillX().pad(15).align(Align.center);
    }

    /**
     * Creates a button row with a button to see a height curve from the current route
     */
    private HorizontalGroup createHeightCurveButton(UIFactory factory) {
        HorizontalGroup group = new HorizontalGroup();
        group.space(10f);
        // The chart icon and the text button below trigger the same call, giving two targets for
        // one action.
        ImageButton chartButton = factory.createImageButton("chart", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gui.showHeightCurve(track);
            }
        });
        group.addActor(factory.createTextButton("Höjdkurva", "plain", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                gui.showHeightCurve(track);
            }
        }));
        group.addActor(chartButton);
        return group;
    }

    /**
     * Creating a table of height and length statistics
     */
    private Table createStatisticsTable(UIFactory factory) {
        Label lengthLabel = factory.createLabel("Längd:");
        Label heightGainLabel = factory.createLabel("Höjdmeter (+):");
        Label heightLossLabel = factory.createLabel("Höjdmeter (-):");
        Label maxHeightLabel = factory.createLabel("Högsta punkt:");
        Label minHeightLabel = factory.createLabel("Lägsta punkt:");
        // The value labels start empty and are filled in showInfo, while the captions beside them
        // never change.
        length = factory.createLabel();
        elevationGain = factory.createLabel();
        elevationLoss = factory.createLabel();
        maxElevation = factory.createLabel();
        minElevation = factory.createLabel();

        Table table = new Table();
        table.add(lengthLabel).padRight(20).align(Align.left);
        table.add(length).align(Align.left);
        table.row();
        table.add(heightGainLabel).padRight(20).align(Align.left);
        table.add(elevationGain).align(Align.left);
        table.row();
        table.add(heightLossLabel).padRight(20).align(Align.left);
        table.add(elevationLoss).align(Align.left);
        table.row();
        table.add(maxHeightLabel).padRight(20).align(Align.left);
        table.add(maxElevation).align(Align.left);
        table.row();
        table.add(minHeightLabel).padRight(20).align(Align.left);
        table.add(minElevation).align(Align.left);
        return table;
    }

    @Override
    public void showInfo(UIFactory factory, final Track object) {
        // The first coordinate is the default, and a track still being recorded shows its current
        // coordinate instead.
        Coordinate coordinate = object.getFirstCoordinate();
        track = object;

        // Find title. "[Current track]" if current.
        if(object.isTracking()) {
            title.setText("Aktuell rutt");
            coordinate = object.getCurrentCoordinate();
        } else {
            // The title marks the track as the user's own when the author string equals the
            // current user's name, and otherwise names the author; both forms add the date as
            // day/month and a two-digit year.
            if(object.getAuthor().equals(gui.getCurrentUser().getName())) {
                title.setText("Din rutt, " + DateUtil.format(object.getDate(), "d/M -yy"));
            } else {
                title.setText("Rutt, " + object.getAuthor() + ", " + DateUtil.format(object.getDate(), "d/M -yy"));
            }
        }
        coordinates.setText(DateUtil.formatCoordinate(coordinate.latitude) + "° N | " + DateUtil.formatCoordinate(coordinate.longitude) + "° E");
        // Divides by 1000 in total, so a length of 12345 shows as about 12.3 km; if getLength
        // returns an integer, the first division drops the remainder and leaves one decimal.
        length.setText(object.getLength() / 100 / 10.0 + " km");
        elevationGain.setText(object.getElevationGain() + " m");
        elevationLoss.setText(object.getElevationLoss() + " m");
        maxElevation.setText(object.getTopElevation() + " m.ö.h");
        minElevation.setText(object.getBottomElevation() + " m.ö.h");

        if(object.isSavedToWeb()) {
            shareTracks.setVisible(true);
            // This group is reused for every track, and without this call one click would share
            // the URL of every saved track shown before.
            shareTracks.clearListeners();
            shareTracks.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The listener holds the track passed to this call, so it shares that track's
                    // URL even after the field changes.
                    gui.shareMessage(object.getUrl());
                }
            });
        } else {
            // No new listener is added here, and the old one stays until the next saved track
            // clears it.
            shareTracks.setVisible(false);
        }
        setVisible(true);
    }

    /**
     * Left empty without calling super, so resizing this panel runs none of the superclass's
     * sizeChanged code.
     */
    @Override
    protected void sizeChanged() { }
}
