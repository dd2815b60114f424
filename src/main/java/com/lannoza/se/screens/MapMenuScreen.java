/*
 * Presents a map menu as three full-screen tables: an area list, a zone list for the chosen area
 * and a zone detail sheet. They are stacked one screen height apart, with a fixed overlay of
 * buttons drawn above them. Choosing an area fills the zone list and slides every table up one
 * screen height. A zone's info button fills the detail sheet and slides up again, and the back
 * button reverses one step. currentView records which table is on screen, and setView compares it
 * with the target to pick the slide direction. Entering a zone either switches to a loading screen
 * or asks to download its files first, then offers to enter it.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.RequestHandler;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.Result;

import java.util.ArrayList;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;

/**
 * Screen hosting the map menu.
 */
public class MapMenuScreen extends BaseScreen {

    /**
     * Holds the back and info buttons; it starts shifted up by movement and slides down only while
     * a view deeper than the area menu is shown.
     */
    private VerticalGroup leftButtonGroup;
    /**
     * zoneTable sits inside the zone menu's scroll pane and is cleared and refilled on each area
     * choice.
     */
    private Table areaMenu, zoneMenu, zoneTable, zoneInfo;
    /**
     * These labels are shared by all zones; enterArea and showZoneInfo overwrite their text each
     * time.
     */
    private Label areaTitle, zoneTitle, nrOfLines, maxVerticalDrop, longestLine, description;

    /**
     * The marker lives in the same Group as sweMap, so its position is relative to the map's
     * lower-left corner.
     */
    private Image sweMap;
    private Image marker;
    /**
     * A single start button serves every zone; showZoneInfo swaps its listeners for the zone being
     * shown.
     */
    private TextButton zoneStartButton;
    
    /**
     * Distance the left button group moves, set in createOverlay to half the group's preferred
     * height.
     */
    private float movement;
    /**
     * Shown once at the end of init and then cleared; it stays null when the area and zone
     * constructor is used.
     */
    private String errorMessage;

    /**
     * Read by setView to choose the slide direction and by back to choose the previous view.
     */
    private VIEW currentView;
    private enum VIEW {AREA_MENU, ZONE_MENU, ZONE_INFO}


    /**
     * The given message is shown as an error once the views have been built in init.
     */
    public MapMenuScreen(LannoZa context, String errorMessage) {
        super(context);
        this.errorMessage = errorMessage;
    }

    /**
     * Hands the area and zone to the base screen; no error message is set, so init shows none.
     */
    public MapMenuScreen(LannoZa context, Area passedArea, Zone passedZone) {
        super(context, passedArea, passedZone);
    }

    /**
     * Init the different views.
     */
    @Override
    protected void init() {
        // Routes touch input to this screen's stage so its buttons receive clicks.
        Gdx.input.setInputProcessor(stage);

        areaMenu = createAreaMenu();
        zoneMenu = createZoneMenu();
        zoneInfo = createZoneInfo();
        Table overlay = createOverlay();

        // Actors are added back to front: background first and overlay last, so the overlay's
        // buttons stay above whichever view slides into place.
        stage.addActor(uiFactory.getBackground(width, height));
        stage.addActor(areaMenu);
        stage.addActor(zoneMenu);
        stage.addActor(zoneInfo);
        stage.addActor(overlay);

        // Stacks the views one screen height apart below the visible area. With height 800 the
        // zone menu starts at y = -800 and the info sheet at -1600, and each slideViews(true)
        // lifts all three by 800 so the next one sits at y = 0.
        zoneMenu.setPosition(0, -height);
        zoneInfo.setPosition(0, -height * 2);
        currentView = VIEW.AREA_MENU;

        // On first launch, jumps straight to a zone named by a startup parameter or by the
        // platform's tracking zone, if one matches.
        if(context.isInitiating()) {
            enterStartupZone();
        }

        // Cleared after showing so a later init does not show the same message again.
        if(errorMessage != null) {
            showError(errorMessage);
            errorMessage = null;
        }
    }


    /**
     * Create and fill the area menu table.
     */
    private Table createAreaMenu() {
        Table menu = new Table();

        menu.setFillParent(true);

        Table header = new Table();

        Image logo = uiFactory.getImage("logo_white");
        Label welcome = uiFactory.createLabel("Välkommen till LannoZa!", "header1");
        Label chooseArea = uiFactory.createLabel("Välj region", "header2");

        header.add(logo).height(logo.getDrawable().getMinHeight());
        header.row();
        header.add(welcome).padBottom(20).padTop(100);
        header.row();
        header.add(chooseArea);

        // The header expands into the free height, which pushes the area buttons to the bottom of
        // the screen.
        menu.add(header).expand().fill();
        menu.row();

        // Button colours cycle through three styles by index: i = 0 gives area_1, i = 3 gives
        // area_1 again and i = 4 gives area_2.
        for(int i = 0; i < areas.size(); i++) {
            final Area area = areas.get(i);
            String color = "area_" + ((i % 3) + 1);

            TextButton areaButton = uiFactory.createTextButton(area.getDisplayName(), color, new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    enterArea(area);
                }
            });
            menu.add(areaButton).width(width).height(100);

            // No row is started after the last button, so the table does not end with an empty
            // row.
            if(i != areas.size() -1) {
                menu.row();
            }
        }

        return menu;
    }

    /**
     * Create and fill the zone menu table.
     */
    private Table createZoneMenu() {
        Table menu = new Table();

        menu.setFillParent(true);

        Table header = new Table();

        Image logo = uiFactory.getImage("maps_icon");
        Label welcome = uiFactory.createLabel("Välj område", "header1");
        // Left empty here; enterArea fills it with the chosen area's name, and showZoneInfo reuses
        // that text in its title.
        areaTitle = uiFactory.createLabel("", "header2");
        zoneTable = new Table();
        // Wrapping zoneTable in a scroll pane lets long zone lists fit on screen.
        ScrollPane scroll = new ScrollPane(zoneTable);

        header.add(logo).height(logo.getDrawable().getMinHeight());
        header.row();
        header.add(welcome).padBottom(20).padTop(100);
        header.row();
        header.add(areaTitle);

        menu.add(header).expand().padBottom(80).padTop(80);
        menu.row();
        
        // Fill content
        menu.add(scroll).bottom();

        return menu;
    }

    /**
     * Create and fill the zone info table.
     */
    private Table createZoneInfo() {
        Table info = new Table();
        
        info.setFillParent(true);
        info.setBackground(uiFactory.getDrawable("info_bg_transparent"));

        Table content = new Table();

        zoneStartButton = uiFactory.createTextButton("Starta", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Replaced per zone in showZoneInfo.
            }
        });

        zoneTitle = uiFactory.createLabel("", "header1");
        zoneTitle.setWrap(true);
        zoneTitle.setAlignment(Align.center);

        nrOfLines = uiFactory.createLabel("", "header3");
        maxVerticalDrop = uiFactory.createLabel("", "header3");
        longestLine = uiFactory.createLabel("", "header3");

        description = uiFactory.createLabel();
        description.setWrap(true);


        sweMap = uiFactory.getImage("map_swe");
        marker = uiFactory.getImage("marker");

        // Grouping lets the marker be placed in map coordinates, and sizing the group to the map
        // makes the table lay it out by the map's size alone.
        Group map = new Group();
        map.addActor(sweMap);
        map.addActor(marker);
        map.setSize(sweMap.getWidth(), sweMap.getHeight());

        // Fill content
        content.add(zoneTitle).expand().top().padTop(30).padBottom(30).width(width - 220);
        content.row();
        content.add(nrOfLines);
        content.row();
        content.add(maxVerticalDrop);
        content.row();
        content.add(longestLine);
        content.row();
        content.add(description).width(width - 80).pad(40);
        content.row();
        content.add(map);
        content.row();
        content.add(zoneStartButton).pad(20);


        // The whole info sheet scrolls, so a long description does not push the start button off
        // screen.
        ScrollPane scroll = new ScrollPane(content);
        info.add(scroll).expand().fill();

        return info;
    }


    /**
     * Create an overlay table with the profile and call buttons.
     */
    private Table createOverlay() {
        Table overlay = new Table();
        overlay.setFillParent(true);

        ImageButton inclinometerButton = uiFactory.createImageButton("button_outer_inclinometer", "button_outer_background_transparent", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                startInclinometer();
            }
        });


        ImageButton profileButton;
        // The icon is chosen once, when the overlay is built, so it reflects the login state at
        // init time.
        String profileIcon = context.isLoggedIn()? "button_outer_profile_active" : "button_outer_profile";

        profileButton = uiFactory.createImageButton(profileIcon, "button_outer_background_transparent", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {

                // Login state is checked again at click time: logged-in users are asked about
                // changing account, others are sent to the login screen.
                if (context.isLoggedIn()) {
                    askForAccountChange();
                } else {
                    context.switchToScreen(new LoginScreen(context));
                }

            }
        });

        ImageButton callButton = uiFactory.createImageButton("button_outer_call", "button_outer_background_square_red", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                showCallMenu();
            }
        });

        ImageButton backButton = uiFactory.createImageButton("button_outer_back", "button_outer_background_small", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                back();
            }
        });

        ImageButton infoButton = uiFactory.createImageButton("button_outer_info", "button_outer_background_small", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                platform.openUrl("https://appforum.example/viewtopic.php?f=6&t=7");
            }
        });

        VerticalGroup rightButtonGroup = new VerticalGroup();

        // The inclinometer button is left out on iPhone; the call and profile buttons are added on
        // every platform.
        if(!platform.isiPhone()) {
            rightButtonGroup.addActor(inclinometerButton);
        }
        rightButtonGroup.addActor(callButton);
        rightButtonGroup.addActor(profileButton);


        leftButtonGroup = new VerticalGroup();
        leftButtonGroup.addActor(backButton);
        leftButtonGroup.addActor(infoButton);
        // Half the group's preferred height; with two buttons of equal height, this equals one
        // button's height.
        movement = leftButtonGroup.getPrefHeight() / 2;


        // The negative top padding lifts the group by movement, pushing the back button, the first
        // in the group, above the screen until showBackButton(true) moves it down.
        overlay.add(leftButtonGroup).expand().top().left().pad(5).padTop(-movement);
        overlay.add(rightButtonGroup).expand().top().right().pad(5);


        return overlay;
    }


    /**
     * Try to enter the startup zone or initialize the application if not present.
     */
    private void enterStartupZone() {
        // When no zone matches, the startup phase is ended here; when one does, the zone is
        // entered and initiated() is not called in this method.
        Zone startupZone = getStartupZone();

        if (startupZone != null) {
            enterZone(startupZone);
        } else
            context.initiated();
    }


    /**
     * Get the startup zone from the startup parameter,
     * or from the platform's tracking zone if no parameter is given.
     */
    private Zone getStartupZone() {
        String zoneName = context.getStartupParameter("zone");
        // A startup parameter named zone takes precedence over the platform's tracking zone.
        return getZoneById(zoneName == null ? context.platform.getTrackingZone() : zoneName);
    }

    /**
     * Get the zone with the given id.
     */
    private Zone getZoneById(String id) {
        // Searches every zone of every area in order and returns the first whose name equals id,
        // or null when none does.
        for (Area area : areas) {
            for (Zone zone : area.getZones()) {
                if (zone.getName().equals(id)) {
                    return zone;
                }
            }
        }

        return null;
    }



    /**
     * Enter selected area.
     * Loads and presents the correct area contents.
     */
    private void enterArea(Area area) {
        // Stored on the screen so that enterZone can pass the area on to the loading screen.
        this.area = area;
        ArrayList<Zone> zones = area.getZones();

        areaTitle.setText(area.getDisplayName());
        // Clearing first removes the previous area's buttons before the new ones are added.
        zoneTable.clear();

        if (zones.size() > 0) {
            for (int i = 0; i < zones.size(); i++) {
                final Zone zone = zones.get(i);
                String color = "area_" + ((i % 3) + 1);

                TextButton zoneButton = uiFactory.createTextButton(zone.getDisplayName(), color, new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        enterZone(zone);
                    }
                });

                ImageButton infoButton = uiFactory.createImageButton("info", new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        showZoneInfo(zone);
                    }
                });

                zoneTable.add(zoneButton).width(width).height(100);
                // Negative left padding pulls the info button back over the right part of the
                // full-width zone button; the download arrow is pulled in the same way beside it.
                zoneTable.add(infoButton).padLeft(-250).size(65);

                // If zone files does not exist, the download arrow will be shown.
                if(!assets.zoneFilesExists(zone)) {
                    Image downloadImage = uiFactory.getImage("download");
                    // With touch disabled, taps on the arrow pass through to the button
                    // underneath.
                    downloadImage.setTouchable(Touchable.disabled);

                    zoneTable.add(downloadImage).padLeft(-100).size(65);
                }

                zoneTable.row();
            }
        } else {
            // With no zones, a single button with a no-op listener shows the empty message in
            // place of a list.
            TextButton zoneButton = uiFactory.createTextButton("Inga områden tillagda", "area_1", new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Nothing to do.
                }
            });

            zoneTable.add(zoneButton).width(width).height(100);
        }

        // setView slides the zone menu in only when coming from the area menu; coming back from
        // the info sheet, it slides the views down.
        setView(VIEW.ZONE_MENU);
    }

    /**
     * Show info dialog for the given zone.
     */
    private void showZoneInfo(final Zone zone) {
        // The title joins the area title text set by enterArea with the zone's name.
        zoneTitle.setText(areaTitle.getText() + " / " + zone.getDisplayName());

        nrOfLines.setText("Antal åk: " + zone.getNrOfLines());
        // For a zone with no lines, the drop and length show a dash instead of numbers.
        if(zone.getNrOfLines() > 0) {
            maxVerticalDrop.setText("Högsta falljhöjd: " + zone.getMaxVerticalDrop() + " m");
            longestLine.setText("Längsta åk: " + zone.getLongestLine() + " m");
        }
        else {
            maxVerticalDrop.setText("Högsta falljhöjd: -");
            longestLine.setText("Längsta åk: -");
        }

        description.setText(zone.getDescription());

        // Removes the previous zone's click listener so that one tap starts only the zone now
        // shown.
        zoneStartButton.clearListeners();

        zoneStartButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                enterZone(zone);
            }
        });

        // The label reads start when the files are present and fetch otherwise; either way the
        // click goes through enterZone, which makes the decision.
        if(assets.zoneFilesExists(zone)) {
            zoneStartButton.setText("Starta");
        }
        else {
            zoneStartButton.setText("Hämta");
        }

        // xPos and yPos scale the map's size: on a 400 by 600 map, xPos 0.5 and yPos 0.25 put the
        // marker's lower-left corner at (200, 150).
        marker.setPosition(sweMap.getWidth() * zone.getXPos(), sweMap.getHeight() * zone.getYPos());

        setView(VIEW.ZONE_INFO);
    }

    /**
     * Enter selected zone.
     * Loads and presents the correct zone contents.
     */
    private void enterZone(final Zone zone) {
        // Only zones whose files are present go to the loading screen, with the current area;
        // otherwise a yes/no dialog appears whose yes starts the download.
        if (assets.zoneFilesExists(zone)) {
            context.switchToScreen(new LoadingScreen(context, area, zone));
        } else {
            ChangeListener yesAction = new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    downloadZone(zone);
                }
            };

            showDialog("Hämta karta?", "Vill du hämta kartan för " + zone.getDisplayName() + "?", "Ja", "Nej", yesAction);
        }
    }


    /**
     * Download the given zone.
     */
    private void downloadZone(final Zone zone) {
        // The long-lived message stays up while the request runs, and zoneDownloaded then replaces
        // it with a short one.
        showTempMessage("Hämtar karta...", 60);
        RequestHandler requestHandler = new RequestHandler(context);
        requestHandler.setParams(zone.getName(), zone.getDirectory());

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                zoneDownloaded(zone);
            }
        };

        // The callback runs zoneDownloaded once the request handler has finished the download
        // request.
        requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.DOWNLOAD_ZONE_DATA, false, false, callback);
    }

    /**
     * Present a dialog to the user when the zone has been downloaded.
     */
    private void zoneDownloaded(final Zone zone) {
        showTempMessage("Kartan hämtad.", 2);

        // Yes calls enterZone again, which takes the loading-screen path when the zone files now
        // exist.
        ChangeListener yesAction = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                enterZone(zone);
            }
        };

        showDialog("Kartan har hämtats", "Kartan för " + zone.getDisplayName() + " är hämtad, vill du starta kartan nu?", "Ja", "Nej", yesAction);
    }


    /**
     * Handle logic between views based on given view parameter.
     */
    protected void setView(VIEW view) {
        // Each slide moves all three views by one screen height over one second, so the target
        // view ends at y = 0. The back button is shown only on the first step down from the area
        // menu and hidden again on the return to it.
        switch (view) {
            case AREA_MENU:
                slideViews(false);
                showBackButton(false);
                break;
            case ZONE_MENU:
                if(currentView == VIEW.AREA_MENU) {
                    showBackButton(true);
                    slideViews(true);
                }
                else {
                    slideViews(false);
                }
                break;

            case ZONE_INFO:
                slideViews(true);
                break;
        }

        // Recorded only after sliding, because the ZONE_MENU case needs the previous view.
        currentView = view;
    }


    /**
     * Handle back button press.
     */
    private void back() {
        // Steps back one view; the area menu has no case here, so pressing back there does
        // nothing.
        switch (currentView) {
            case ZONE_MENU:
                setView(VIEW.AREA_MENU);
                break;
            case ZONE_INFO:
                setView(VIEW.ZONE_MENU);
                break;
        }
    }


    /**
     * Show/hide the back button depending on the show parameter.
     */
    private void showBackButton(boolean show) {
        if(show) {
            // moveBy is relative to the current position, so show and hide must alternate to keep
            // the group lined up with its padding.
            leftButtonGroup.addAction(moveBy(0, -movement, 1));
        }
        else {
            leftButtonGroup.addAction(moveBy(0, movement, 1));
        }
    }


    /**
     * Slide in/out the views based on in parameter.
     */
    private void slideViews(boolean in) {
        if(in) {
            // All three views move together, which keeps their one-screen spacing intact.
            areaMenu.addAction(moveBy(0, height, 1));
            zoneMenu.addAction(moveBy(0, height, 1));
            zoneInfo.addAction(moveBy(0, height, 1));
        }
        else {
            areaMenu.addAction(moveBy(0, -height, 1));
            zoneMenu.addAction(moveBy(0, -height, 1));
            zoneInfo.addAction(moveBy(0, -height, 1));
        }
    }

    /**
     * Location updates need no handling on this screen.
     */
    @Override
    protected void locationUpdated(TrackRecording recording) {

    }

    @Override
    protected void startLocationUpdated(Result result) {

    }

    @Override
    protected void update(float delta) {
        // Advancing the stage runs the queued moveBy actions; without it the slides would not
        // animate.
        stage.act(delta);
    }

    @Override
    protected void draw() {
        stage.draw();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public String getPreferredOrientation() {
        return PORTRAIT;
    }
}
