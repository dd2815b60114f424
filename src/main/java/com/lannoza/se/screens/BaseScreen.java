package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.lannoza.se.LannoZa;
import com.lannoza.se.screens.widgets.CallMenu;
import com.lannoza.se.screens.widgets.Inclinometer;
import com.lannoza.se.screens.widgets.TempMessageDialog;
import com.lannoza.se.util.Assets;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.User;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Platform;
import com.lannoza.se.util.platform.Result;

import java.util.ArrayList;

/**
 * Basic screen class that creates common menus, menu items etc and provides several convenience methods.
 */
public abstract class BaseScreen extends ScreenAdapter implements IPlatformListener {
	protected LannoZa context;
	protected Assets assets;
	protected UIFactory uiFactory;
	protected User user;
	protected Platform platform;
	protected Stage stage;
	protected CallMenu callMenu;
	/**
	 * Buffers cleared every frame; chosen once in the constructor from the framebuffer format.
	 */
	private int mask;
	/**
	 * False until start() has built the stage and run init(); before that render() only clears and
	 * counts time.
	 */
	private boolean initiated;

	public final String PORTRAIT = "portrait";
	public final String LANDSCAPE = "landscape";

	/**
	 * Set while the inclinometer waits for a switch to landscape; resize() consumes it and shows
	 * the inclinometer.
	 */
	private boolean initInclineMonitoring;
	private boolean inclineMonitoring;

	protected Inclinometer inclinometer;
	private InputProcessor previousInputProcessor;
	protected Stage inclineStage;
	protected boolean initiatedByCallMenu;

	/**
	 * Virtual sizes from updateSize(): width and height are device pixels times unitsPerPixel,
	 * minSize and maxSize the shorter and longer of the two.
	 */
	public int deviceWidth, deviceHeight, width, height;
	public float deviceRatio, unitsPerPixel;
	public int minSize, maxSize;

	public final float REFERENCE_LONG_EDGE = 1280;
	public final float REFERENCE_SHORT_EDGE = 720;
	public final float REFERENCE_RATIO = REFERENCE_LONG_EDGE / REFERENCE_SHORT_EDGE;
	protected TempMessageDialog lastTempMessageDialog;

	protected ArrayList<Area> areas;
	protected Area area;
	protected Zone zone;
	/**
	 * Seconds of frames render() lets pass before it calls start().
	 */
	public final float TIME_THRESHOLD = 5;
	private float timeSinceCreation = 0;

	public BaseScreen(LannoZa context) {
		this(context, null, null);
	}

	public BaseScreen(LannoZa context, Area area, Zone zone) {
		this.context = context;
		this.assets = context.assets;
		this.uiFactory = context.uiFactory;
		this.user = context.getUser();
		this.platform = context.platform;
		this.areas = context.areas;
		this.area = area;
		this.zone = zone;

		// Sizes must exist before start(), which builds the stage viewport from unitsPerPixel.
		updateSize();

		initiated = false;
		initInclineMonitoring = false;
		inclineMonitoring = false;

		// The coverage buffer bit is only cleared when the framebuffer uses coverage sampling.
		if(Gdx.graphics.getBufferFormat().coverageSampling) {
			mask = GL20.GL_COLOR_BUFFER_BIT|GL20.GL_DEPTH_BUFFER_BIT|GL20.GL_COVERAGE_BUFFER_BIT_NV;
		} else {
			mask = GL20.GL_COLOR_BUFFER_BIT|GL20.GL_DEPTH_BUFFER_BIT;
		}
	}

	/**
	 * Initializes the screen-specific content.
	 */
	protected abstract void init();

	protected abstract void draw();

	protected abstract void update(float delta);

	public abstract String getPreferredOrientation();

	protected abstract void locationUpdated(TrackRecording trackRecording);

	protected abstract void startLocationUpdated(Result result);


	public void start() {
		ScreenViewport viewport = new ScreenViewport();
		viewport.setUnitsPerPixel(unitsPerPixel);
		stage = new Stage(viewport);

		// The stage exists before init() so subclasses can add actors to it. initiated is set only
		// afterwards, so update() and draw() never run on a half-built screen.
		init();

		initiated = true;
	}

	/**
	 * Shows an error presented in a dialog.
	 * @param message The message that should be shown within the dialog.
	 */
	public void showError(String message) {
		showMessage("Misslyckades", message);
	}

	/**
	 * Shows standard login dialog asking to login if user chooses to do so. This will switch to LoginScreen.
	 */
	public void askForLogin() {
		ChangeListener listener = new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				context.switchToScreen(new LoginScreen(context));
			}
		};

		showDialog("Funktionen kräver inloggning", "Denna funktion kräver att du är inloggad, vill du logga in nu?", "Ja", "Nej", listener);
	}

	/**
	 * Shows standard dialog asking if user wants to change account if user chooses yes so. This will switch to
	 * LoginScreen.
	 */
	public void askForAccountChange() {
		ChangeListener listener = new ChangeListener() {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				context.switchToScreen(new LoginScreen(context));
			}
		};

		showDialog("Byt konto?", "Du är inloggad som " + context.getUser().getName() + ". Vill du logga in med ett annat konto?", "Ja", "Nej", listener);
	}

	/**
	 * Shows a message presented in a nice dialog at the center of the screen.
	 * @param title The title of the dialog.
	 * @param message The message that should be shown within the dialog.
	 */
	public void showMessage(String title, String message) {
		showDialog(title, message, null, null, null);
	}

	/**
	 * Shows a modal dialog presented at the center of the screen.
	 * @param title The title of the dialog.
	 * @param message The message that should be shown within the dialog.
	 * @param btn1 The title of the first button added.
	 * @param btn2 The title of the second button added.
	 * @param clickListener A clicklistener that should be added to the buttons.
	 */
	public void showDialog(String title, String message, String btn1, String btn2, ChangeListener clickListener) {
		Table dialog = uiFactory.createDialog(title, message, btn1, btn2, clickListener, this);
		dialog.setName("popup");
		// Removing the previous popup first keeps at most one actor named "popup" on the stage.
		hideDialog();
		stage.addActor(dialog);
	}

	/**
	 * Shows the specified table as a modal dialog surrounded by nice border and background.
	 * @param content The table that should be added as content of the dialog.
	 */
	public void showDialog(Table content) {
		Table message = uiFactory.createDialog(content, true, this);
		message.setName("popup");
		hideDialog();
		stage.addActor(message);
	}

	/**
	 * Shows a temporary message presented in a nice dialog at the bottom of the screen that automatically fades away.
	 * @param msg The message.
	 */
	public void showTempMessage(String msg) {
		showTempMessage(msg, 2.5f);
	}

	/**
	 * Shows a temporary message presented in a nice dialog at the bottom of the screen that automatically fades away.
	 * @param msg The message.
	 * @param displayTime The time that the message should be displayed in seconds.
	 */
	public void showTempMessage(String msg, float displayTime) {
		hideTempMessage();
		TempMessageDialog dialog = new TempMessageDialog(uiFactory, msg, displayTime);
		stage.addActor(dialog);
		lastTempMessageDialog = dialog;
	}

	/**
	 * Hides temporary message currently on screen.
	 */
	public void hideTempMessage() {
		// Calling remove() on a dialog that is already gone has no effect, so this can run
		// repeatedly.
		if(lastTempMessageDialog != null) {
			lastTempMessageDialog.remove();
		}
	}

	/**
	 * Shows an input panel with the provided textfield as input.
	 * @param target The textfield that should receive the input.
	 */
	public void showInputPanel(TextField target) {
		// Edits go into a separate field seeded with the target's text; the panel built by
		// uiFactory receives both fields.
		TextField input = uiFactory.createTextInput("");
		input.setText(target.getText());
		Table inputPanel = uiFactory.createInputPanel(target, input, this);
		inputPanel.setName("input");
		stage.addActor(inputPanel);
		stage.setKeyboardFocus(input);
		Gdx.input.setOnscreenKeyboardVisible(true);
		// TextField clamps the cursor to the text length, so this puts the caret at the end of any
		// text up to 100 characters.
		input.setCursorPosition(100);
	}

	/**
	 * Removes the modal dialog.
	 */
	public void hideDialog() {
		removeActor("popup");
	}

	/**
	 * Removes the input panel.
	 */
	public void hideInputPanel() {
		removeActor("input");
		stage.setKeyboardFocus(null);
	}

	/**
	 * Removes the specified actor from the stage.
	 * @param actor The actor to remove.
	 */
	public void removeActor(Actor actor) {
		// Removal goes by name, so the first actor on the stage with this name is removed, which
		// need not be this instance.
		removeActor(actor.getName());
	}

	/**
	 * Removes the specified actor from the stage.
	 * @param name The name of the actor to remove.
	 */
	private void removeActor(String name) {
		Actor actor = stage.getRoot().findActor(name);
		if (actor != null) {
			actor.remove();
		}
	}

	/**
	 * Shows a menu that allows the user to call.
	 */
	public void showCallMenu() {
		// Created once and reused; adding it again moves it to the top of the stage.
		if(callMenu == null) {
			callMenu = new CallMenu(this, platform, uiFactory);
		}
		stage.addActor(callMenu);
	}

	/**
	 * Removes calling menu if currently shown.
	 */
	public void hideCallMenu() {
		// Only valid after showCallMenu has created the menu; until then callMenu is null.
		callMenu.remove();
	}

	/**
	 * Sets forced orientation to landscape, starts monitoring motion sensors and creates a new input processor that
	 * handles the input for this screen.
	 * The new input processor is then reverted from the previous when the monitoring is stopped.
	 */
	public void startInclinometer() {
		// Only starts the sensors. The inclinometer appears once startMotionSensorCallback reports
		// success.
		platform.startMotionSensors();
	}

	/**
	 * Checks if mobiles orientation is in landscape for the current screen.
	 * @return True if mobiles orientation is specified as landscape. False if not.
	 */
	public boolean isLandscapeMode() {
		return platform.hasOrientation(LANDSCAPE);
	}

	private void doStartInclinometer() {
		// When not yet in landscape, showing is deferred until resize() reports the new
		// orientation.
		if(!isLandscapeMode()) {
			platform.setOrientation(LANDSCAPE);
			initInclineMonitoring = true;
		} else {
			showInclinometer();
		}
	}

	private void showInclinometer() {
		// The inclinometer stage is built once and kept for later showings.
		if(inclineStage == null) {
			ScreenViewport inclineViewport = new ScreenViewport();
			inclineViewport.setUnitsPerPixel(unitsPerPixel);
			inclineStage = new Stage(inclineViewport);
			inclinometer = new Inclinometer(this, uiFactory);
			inclineStage.addActor(inclinometer);
		}
		// The current processor is saved so hideInclinometer can hand input back to it.
		previousInputProcessor = Gdx.input.getInputProcessor();
		Gdx.input.setInputProcessor(inclineStage);
		inclineMonitoring = true;
	}

	/**
	 * Stops motion monitoring and sets input processor to the previous input processor.
	 */
	public void hideInclinometer() {
		inclineMonitoring = false;
		platform.stopMotionSensors();
		Gdx.input.setInputProcessor(previousInputProcessor);
		// Orientation is only changed back if it differs from the screen's preference.
		if(!platform.hasOrientation(getPreferredOrientation())) {
			platform.setOrientation(getPreferredOrientation());
		}
	}

	@Override
	public void render (float delta) {
		Gdx.gl.glClear( mask );

		if(initiated) {
			stage.act(delta);

			update(delta);
			draw();

			// The inclinometer stage is drawn after draw(), so it appears on top of the screen
			// content.
			if(inclineMonitoring) {
				inclinometer.update();

				inclineStage.draw();
				inclineStage.act(delta);
			}

		} else {
			// start() runs on the first frame after more than TIME_THRESHOLD seconds have built
			// up, and never again because it sets initiated.
			timeSinceCreation += delta;
			if(timeSinceCreation > TIME_THRESHOLD) {
				start();
			}
		}
	}

	private void updateSize() {
		deviceWidth = Gdx.graphics.getWidth();
		deviceHeight = Gdx.graphics.getHeight();

		int longEdge = Math.max(deviceWidth, deviceHeight);
		int shortEdge = Math.min(deviceWidth, deviceHeight);

		deviceRatio = (float)longEdge/shortEdge;

		// Wider than the 1280:720 ratio fixes the short edge at 720 units; otherwise the long edge
		// is fixed at 1280. The virtual size therefore always covers at least 1280 x 720. For
		// example, 2400x1080 has ratio 2.22, so 720/1080 = 0.667 gives 1600x720. 1024x768 has
		// ratio 1.33, so 1280/1024 = 1.25 gives 1280x960.
		if(deviceRatio > REFERENCE_RATIO) {
			unitsPerPixel = REFERENCE_SHORT_EDGE / shortEdge;
		} else {
			unitsPerPixel = REFERENCE_LONG_EDGE / longEdge;
		}

		width = (int) (deviceWidth * unitsPerPixel);
		height = (int) (deviceHeight * unitsPerPixel);

		minSize = Math.min(width, height);
		maxSize = Math.max(width, height);
	}

	public boolean isInitiated() {
		return initiated;
	}


	protected void doStartTracking() {
		// This 20 second message is hidden again when startLocationUpdatesCallback arrives.
		showTempMessage("Hämtar position...", 20);
		// zone may be null; the recording then gets a null zone name.
		String zoneName = (zone==null) ? null : zone.getName();
		TrackRecording trackRecording = new TrackRecording(zoneName, user, initiatedByCallMenu);
		platform.startTracking(trackRecording);
	}

	/**
	 * Starts tracking if permission is granted. If not this method requests permission.
	 * @param initiatedByCallMenu If tracking was initiated by the callmenu then the call menu should handle the location update instead of
	 *                            this calling object. The listener will receive the location update via the locationUpdated(TrackRecording) method.
	 *                            The call menu will handle the location update instead if this variable is true.
	 */
	public void startTracking(boolean initiatedByCallMenu) {
		// Stored so tracking started later from locationUpdatePermissionCallback uses the same
		// value.
		this.initiatedByCallMenu = initiatedByCallMenu;
		if(platform.trackingPermissionGranted()) {
			doStartTracking();
		} else {
			platform.requestTrackingPermission();
		}
	}

	@Override
	public void locationUpdatePermissionCallback(final Result result) {
		// Platform callbacks go through Gdx.app.postRunnable so the UI work runs on the rendering
		// thread.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if(result.ok()) {
					doStartTracking();
				} else {
					showTempMessage(result.getMessage());
				}
			}
		});
	}

	@Override
	public void startLocationUpdatesCallback(final Result result) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				hideTempMessage();
				// On failure tracking is stopped, but startLocationUpdated still receives the
				// result.
				if(!result.ok()) {
					platform.stopTracking();
					showTempMessage(result.getMessage());
				}
				startLocationUpdated(result);
			}
		});
	}

	@Override
	public void locationUpdateCallback(final TrackRecording trackRecording) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				hideTempMessage();
				// The call menu sees the update first while it waits for a location. A recording
				// started by the call menu stops tracking there and never reaches locationUpdated.
				if(callMenu != null && callMenu.isWaitingForLocation()) {
					callMenu.locationUpdated(trackRecording);
					if(trackRecording.isInitiatedByCallMenu()) {
						platform.stopTracking();
						return;
					}
				}
				locationUpdated(trackRecording);
			}
		});
	}

	@Override
	public void startMotionSensorCallback(final Result result) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if(result.ok()) {
					doStartInclinometer();
				} else {
					showError(result.getMessage());
				}
			}
		});
	}

	@Override
	public void motionSensorCallback (final float[] rotationMatrix) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Readings that arrive before showInclinometer has created the inclinometer are
				// dropped.
				if(inclinometer != null) {
					inclinometer.updateRotationMatrix(rotationMatrix);
				}
			}
		});
	}

	@Override
	public void resize (int width, int height) {
		// Sizes are recomputed from Gdx.graphics; the width and height arguments are not used for
		// this.
		updateSize();
		super.resize(width, height);
		// A screen not yet started has no stage; start() builds it at the new size.
		if(stage != null) {
			stage.getViewport().update(width, height, true);
		}
		// Completes a start deferred by doStartInclinometer once the orientation change has caused
		// a resize.
		if(initInclineMonitoring) {
			previousInputProcessor = Gdx.input.getInputProcessor();
			initInclineMonitoring = false;
			showInclinometer();
		}
	}

	/**
	 * LannoZa disposes a screen when it switches away from it, and a screen is not shown again.
	 */
	@Override
	public void dispose() {
		stage.dispose();
		if(inclineStage != null) {
			inclineStage.dispose();
		}
	}

}
