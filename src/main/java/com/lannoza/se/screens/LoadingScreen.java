/*
 * Shows a loading view while a zone's terrain loads, then opens the world screen for that area and
 * zone. The constructor queues the terrain and registers this screen as the asset error listener.
 * After init() builds the UI, logo model, camera and lighting, each update() polls the loader and
 * spins the logo. A fling from LoadingScreenControl changes the spin speed, which also drives the
 * displayed percentage. An asset error unloads and deletes the zone's terrain and switches to the
 * map menu with a failure message.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.lannoza.se.LannoZa;
import com.lannoza.se.controls.LoadingScreenControl;
import com.lannoza.se.util.ModelFactory;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.Result;

import java.util.Locale;

public class LoadingScreen extends BaseScreen implements AssetErrorListener {
	private PerspectiveCamera camera;
	private Environment environment;
	private ModelBatch modelBatch;
	private ModelInstance logo3D;
	private ProgressBar progressBar;
	private Label progressLabel;
	private float progress;

	private static final float MIN_SPEED = 90;
	private float currentSpeed = MIN_SPEED;

	public LoadingScreen(LannoZa context, Area area, Zone zone) {
		super(context, area, zone);
		this.zone = zone;
		// Sets the black colour that BaseScreen.render() clears to each frame.
		Gdx.gl.glClearColor(0f, 0, 0, 1);
		// Registered before loading is queued so any failure while loading reaches error() on this
		// screen.
		assets.setErrorListener(this);
		assets.loadTerrain(zone);
	}

	@Override
	protected void init() {
		initUI();
		initModels();
		initCamera();
		initEnvironment();
	}

	private void initEnvironment() {
		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.2f, 0.2f, 0.2f, 1f));

		environment.add(new DirectionalLight().set(0.3f, 0.2f, 0.2f, -0.5f, -0.5f, 0f));

		environment.add(new PointLight().set(new Color(0.5f, 0.6f, 0.6f, 1f), new Vector3(-2f, 0f, 4f), 50f));
	}

	private void initModels () {
		modelBatch = new ModelBatch();
		TextureRegion logo = assets.getTexture("logo_3D");

		logo3D = new ModelInstance(ModelFactory.create3DLogo(logo));
	}

	private void initCamera() {
		// Uses the screen's scaled width and height, not device pixels, as the camera viewport.
		camera = new PerspectiveCamera(50, width, height);
		camera.near = 0.5f;
		camera.far = 10;
		camera.translate(new Vector3(0, 0, 3));
		camera.lookAt(new Vector3(0, 0, 0));
		camera.update();
	}

	protected void initUI() {
		LoadingScreenControl control = new LoadingScreenControl(this);
		Gdx.input.setInputProcessor(new GestureDetector(control));

		UIFactory factory = context.uiFactory;

		Table table = new Table();
		table.setFillParent(true);

		Label loadLabel = factory.createLabel("Laddar karta...", "header3");
		progressLabel = factory.createLabel("00 %", "header3");
		progressBar = factory.createProgressbar();

		// This empty image expands to fill the free space, which pushes the progress rows to the
		// bottom of the screen.
		table.add(new Image()).expand().fill();
		table.row();
		table.add(progressLabel);
		table.row();
		table.add(progressBar).width(400).pad(10);
		table.row();
		table.add(loadLabel).padBottom(10);

		// Added before the table so the background is drawn underneath it.
		stage.addActor(factory.getBackground(width, height));
		stage.addActor(table);
	}

	public void flingLogo(float speed) {
		// A fling in the current direction adds 10% of its speed. A fling the other way restarts
		// from the minimum speed in the new direction. Example: at 90, a fling of -500 gives -90 +
		// -50 = -140.
		if(currentSpeed * speed > 0) {
			currentSpeed += speed * 0.10f;
		} else {
			if(speed > 0) {
				currentSpeed = MIN_SPEED + speed * 0.10f;
			} else {
				currentSpeed = -MIN_SPEED + speed * 0.10f;
			}
		}
	}

	private void loadingFailed() {
		// The zone's other files would otherwise stay queued and fail the next zone's load.
		assets.unloadTerrain(zone);
		assets.deleteTerrain(zone);
		context.switchToScreen(new MapMenuScreen(context, "Misslyckades med att ladda kartan. Hämta kartan på nytt och försök igen."));
	}


	@Override
	protected void update(float delta) {
		// True once loading is done. The listener is cleared before leaving, and the return skips
		// animating a screen that has already been switched away from. A failed load has already
		// switched to the map menu inside update().
		if(assets.update() && context.getScreen() == this) {
			assets.setErrorListener(null);
			context.switchToScreen(new World(context, area, zone));
			return;
		}


		logo3D.transform.rotate(Vector3.Y, delta * currentSpeed);

		// Decays one unit per frame back toward plus or minus MIN_SPEED, so extra fling speed
		// fades out.
		if(currentSpeed > MIN_SPEED) { currentSpeed--; }
		if(currentSpeed < -MIN_SPEED) { currentSpeed++; }

		// The shown progress follows spin speed, not loading. At rest it grows by 90 / 300 = 0.3
		// per frame and reaches 100 after about 333 frames. Negative speed lowers it; it always
		// stays within 0 to 100.
		progress += currentSpeed / 300f;
		progress = MathUtils.clamp(progress, 0, 100);
		progressLabel.setText(String.format(Locale.getDefault(),"%.0f %%", progress));
		progressBar.setValue(progress);
	}

	@Override
	protected void draw() {
		camera.update();
		stage.draw();
		// The model is rendered after the stage, so the logo is drawn on top of the UI.
		modelBatch.begin(camera);
		modelBatch.render(logo3D, environment);
		modelBatch.end();
	}

	@Override
	public void dispose () {
		modelBatch.dispose();
		stage.dispose();
	}

	@Override
	public String getPreferredOrientation() {
		return LANDSCAPE;
	}

	@Override
	protected void locationUpdated(TrackRecording trackRecording) {
	}

	@Override
	protected void startLocationUpdated(Result result) {
	}

	/**
	 * Any asset that fails to load aborts the whole zone load.
	 */
	@Override
	public void error(AssetDescriptor asset, Throwable throwable) {
		throwable.printStackTrace();
		loadingFailed();
	}

}
