/*
 * Shows a full-screen overlay of four call and SMS buttons, each with a phone or message icon
 * drawn over its left edge. A tap on the background closes the menu through the screen. A tap on a
 * button opens a call or SMS intent through the platform and sets preventClosing, so that the same
 * click does not also close the menu. Sending coordinates uses the platform's last location at
 * once if tracking is running; otherwise it starts tracking and waits for locationUpdated, with
 * waitingForLocation readable meanwhile.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lannoza.se.screens.BaseScreen;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.platform.Platform;

/**
 * A component for displaying a call menu, with options to make emergency call
 */
public class CallMenu extends Table {
    private BaseScreen baseScreen;
    private Platform platform;
    /**
     * True from the moment coordinates are requested while tracking is off until locationUpdated
     * delivers a position.
     */
    private boolean waitingForLocation;
    /**
     * Set by a button's change handler and consumed by the overlay's click handler: scene2d
     * delivers the click to the button before it bubbles up to this table, so the flag tells the
     * table that the click belonged to a button. It is reset there, so the next background tap
     * closes the menu.
     */
    private boolean preventClosing;


    public CallMenu(BaseScreen baseScreen, Platform platform, UIFactory uiFactory) {
        this.baseScreen = baseScreen;
        this.platform = platform;
        preventClosing = false;
        createComponents(baseScreen, uiFactory);
    }


    public boolean isWaitingForLocation() {
        return waitingForLocation;
    }

    private void createComponents(final BaseScreen baseScreen, UIFactory uiFactory) {
        setBackground(uiFactory.getDrawable("call_menu_bg"));
        setFillParent(true);
        // Enabling touch lets the background itself receive taps, not only the buttons.
        setTouchable(Touchable.enabled);

        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!preventClosing)
                    baseScreen.hideCallMenu();
                else
                    preventClosing = false;
            }
        });

        TextButton emergencyCall = uiFactory.createTextButton("Nödsamtal", "emergency_call", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // 112 is the European emergency number.
                platform.openCallIntent("112");
                preventClosing = true;
            }
        });
        TextButton smsCoordinates = uiFactory.createTextButton("Smsa koordinater", "sms", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                getLastLocation();
                preventClosing = true;
            }
        });
        TextButton callRescue = uiFactory.createTextButton("Fjällräddningen info", "call", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                platform.openCallIntent("11414");
                preventClosing = true;
            }
        });
        TextButton callAvalancheCenter = uiFactory.createTextButton("Åre lavincenter", "call", new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                platform.openCallIntent("+46700000000");
                preventClosing = true;
            }
        });


        Image phone = uiFactory.getImage("callmenu_phone");
        Image phone2 = uiFactory.getImage("callmenu_sms");
        Image phone3 = uiFactory.getImage("callmenu_phone");
        Image phone4 = uiFactory.getImage("callmenu_phone");

        // If minSize is 720, buttons are 570 wide and leftPadding is -540, so each icon's cell
        // starts 540 left of its button's right edge, which is 30 inside the button's left edge.
        int buttonWidth = baseScreen.minSize - 150;
        // Negative padding pulls the icon back over the button it belongs to
        int leftPadding = -buttonWidth + 30;
        int verticalPadding;
        // Landscape uses 15 above and below each button instead of 25, so the four 120-high rows
        // take 600 instead of 680.
        if(baseScreen.isLandscapeMode())
            verticalPadding = 15;
        else
            verticalPadding = 25;

        add(emergencyCall).width(buttonWidth).height(120).padTop(verticalPadding).padBottom(verticalPadding);
        add(phone).padLeft(leftPadding).left();
        row();
        add(smsCoordinates).width(buttonWidth).height(120).padTop(verticalPadding).padBottom(verticalPadding);
        add(phone2).padLeft(leftPadding).left();
        row();
        add(callRescue).width(buttonWidth).height(120).padTop(verticalPadding).padBottom(verticalPadding);
        add(phone3).padLeft(leftPadding).left();
        row();
        add(callAvalancheCenter).width(buttonWidth).height(120).padTop(verticalPadding).padBottom(verticalPadding);
        add(phone4).padLeft(leftPadding).left();

    }

    private void getLastLocation() {
        if (platform.isTracking()) {
            // With tracking already running, the last known location is sent right away without
            // waiting.
            sendPosition(platform.getLastLocation());
        } else {
            waitingForLocation = true;
            baseScreen.startTracking(true);
        }
    }

    /**
     * Clears the waiting flag and sends the recording's newest coordinate; it does not check the
     * flag first, so every call produces an SMS.
     */
    public void locationUpdated(TrackRecording trackRecording) {
        waitingForLocation = false;
        sendPosition(trackRecording.getLastCoordinate());
    }

    /**
     * Both coordinates go through the same formatter, so the plain pair and the map link carry
     * identical values; the message goes to the platform's SMS intent, and no recipient is set
     * here.
     */
    private void sendPosition(Coordinate coordinate) {
        String lat = DateUtil.formatCoordinate(coordinate.latitude);
        String lon = DateUtil.formatCoordinate(coordinate.longitude);
        String message = "Position (lat, long): \n("+lat+", "+lon+")\n\n"+
                "Google maps: \nhttp://www.google.com/maps/place/"+lat+","+lon+"\n\n"+
                "Skickad med LannoZa";

        platform.openSmsIntent(message);
    }
}
