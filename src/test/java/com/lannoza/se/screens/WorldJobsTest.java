package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lannoza.se.objects.Sun;
import com.lannoza.se.screens.widgets.DataRangeInfoTable;
import com.lannoza.se.screens.widgets.DualSlider;
import com.lannoza.se.screens.widgets.HeightCurveTable;
import com.lannoza.se.screens.widgets.SettingsInfoTable;
import com.lannoza.se.screens.widgets.SingleSlider;
import com.lannoza.se.screens.widgets.WeatherInfoTable;
import com.lannoza.se.util.CameraHandler;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.Picker;
import com.lannoza.se.util.Settings;
import com.lannoza.se.util.maputil.Landmark;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.platform.Result;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J15-J24 in the 3D map of the stand-in server's small zone Kallberget, downloaded once through the map menu
 * and kept for the following tests.
 */
public class WorldJobsTest {
	private static final String[] LAYERS = {"plain", "weather", "slope", "slope_grad", "aspect", "aspect_grad", "elevation",
			"elevation_grad", "terrain_picker", "avalanche"};
	private Run r;
	private World w;

	@Before
	public void clean() throws Exception {
		Run.online(true);
		Run.clean(false);
	}

	@After
	public void online() throws Exception {
		Run.online(true);
	}

	private World open(boolean loggedIn) {
		r = new Run().seed(loggedIn).start();
		w = r.world();
		r.frame();
		return w;
	}

	/** The terrain layers drawn in the next frame, each with the size of its base texture. */
	private TreeSet<String> drawn() {
		r.gl.draws.clear();
		r.frame();
		TreeSet<String> layers = new TreeSet<String>();
		for (String draw : r.gl.draws)
			for (String layer : LAYERS)
				if (draw.contains(Gdx.files.internal("shaders/shaderTerrain_" + layer + ".fs").readString()))
					layers.add(layer + " " + draw.substring(0, draw.indexOf(' ')));
		return layers;
	}

	private String layer() {
		return drawn().first().split(" ")[0];
	}

	/** Where this point of the map shows on the screen, in pixels from the top left. */
	private Vector2 screen(Vector3 point) {
		Vector3 s = w.cameraHandler.getCurrentCamera().project(point.cpy());
		return new Vector2((int) s.x, (int) (r.height - s.y));
	}

	/** Taps the screen where this point of the map is, through the map's input processor. */
	private void tap(Vector3 point) {
		Vector2 s = screen(point);
		r.touch("d", (int) s.x, (int) s.y);
		r.touch("u", (int) s.x, (int) s.y);
		r.frame();
	}

	private void tap(ModelInstance model) {
		tap(model.calculateBoundingBox(new BoundingBox()).mul(model.transform).getCenter(new Vector3()));
	}

	/** Taps a point of the line where no button or landmark is in the way. */
	private void tap(Line line) {
		for (Vector3 p : line.getPath()) {
			Vector2 s = screen(p), stage = r.stage().screenToStageCoordinates(s.cpy());
			if (r.stage().hit(stage.x, stage.y, true) == null
					&& Picker.pickLandMark(w.cameraHandler.getPickedRay((int) s.x, (int) s.y), w.zone.getLandmarks()) == null) {
				tap(p);
				return;
			}
		}
		throw new AssertionError("No free point on " + line.getDisplayName());
	}

	private Line line(String id) {
		for (Line l : w.zone.getLines())
			if (l.getLineId().equals(id)) return l;
		return null;
	}

	private List<Line> tracks() {
		List<Line> tracks = new ArrayList<Line>();
		for (Line l : w.zone.getLines())
			if (l.isTracks()) tracks.add(l);
		return tracks;
	}

	/**
	 * J15: the terrain is drawn with the map or the plain base layer; pan, pinch, twist and tilt move the camera,
	 * the control menu's buttons too; 2D/3D switches the projection and the compass turns the map north.
	 */
	@Test
	public void terrainAndCameraControls() {
		open(false);
		assertEquals("[plain 128x128]", drawn().toString());
		r.tap(r.icon("button_outer_layers"));
		r.tap("Konturer");
		assertEquals("[plain 1x1]", drawn().toString());
		r.tap("Topografisk");
		assertEquals("[plain 128x128]", drawn().toString());
		r.tap(r.icon("close"));

		CameraHandler camera = w.cameraHandler;
		Vector3 position = camera.getPosition(), direction = camera.getDirection();
		r.touch("d", 540, 360, 740, 360);
		r.touch("m", 440, 360, 840, 360);
		r.touch("u", 440, 360, 840, 360);
		r.frame();
		assertTrue(camera.getPosition().sub(position).dot(direction) > 0);
		position = camera.getPosition();
		r.touch("d", 640, 360);
		r.touch("m", 700, 380);
		r.touch("u", 700, 380);
		r.frame();
		assertNotEquals(position, camera.getPosition());
		r.touch("d", 540, 360, 740, 360);
		r.touch("m", 540, 400, 740, 320);
		r.touch("u", 540, 400, 740, 320);
		r.frame();
		assertNotEquals(Math.PI, camera.getHorizontalAngle(), 0.01);
		float down = camera.getDirection().y;
		r.touch("d", 540, 360, 740, 360);
		r.touch("m", 540, 420, 740, 420);
		r.touch("u", 540, 420, 740, 420);
		r.frame();
		assertTrue(camera.getDirection().y < down);

		r.tap(r.icon("button_outer_control"));
		position = camera.getPosition();
		Actor zoomIn = r.icon("button_control_zoom_in");
		r.fire(zoomIn, InputEvent.Type.touchDown);
		r.frames(5);
		r.fire(zoomIn, InputEvent.Type.touchUp);
		assertTrue(camera.getPosition().sub(position).dot(camera.getDirection()) > 0);
		r.tap(r.icon("close"));
		assertNotNull(r.icon("button_outer_control"));

		r.tap(r.icon("button_outer_2D3D"));
		assertTrue(camera.isOrthographic());
		r.frame();
		r.tap(r.icon("button_outer_2D3D"));
		assertTrue(camera.isPerspective());
		r.touch("d", 540, 360, 740, 360);
		r.touch("m", 540, 400, 740, 320);
		r.touch("u", 540, 400, 740, 320);
		r.frame();
		r.tap(r.icon("compass_rose"));
		r.until("north", camera::isFacingNorth);
	}

	/** J16: tapping a line or a landmark shows its panel; close hides it. */
	@Test
	public void tapPicksLineOrLandmark() {
		open(false);
		Landmark hut = w.zone.getLandmarks().get(2);
		tap(hut.getModel());
		assertTrue(hut.isPicked());
		assertNotNull(r.label("Kallbergsstugan"));
		assertNotNull(r.label((int) hut.getElevation() + " m.ö.h"));
		r.tap(r.icon("close"));
		assertNull(r.label("Kallbergsstugan"));
		assertFalse(hut.isPicked());

		tap(line("k1"));
		assertTrue(line("k1").isPicked());
		assertNotNull(r.label("Östra rännan"));
		r.tap(r.icon("close"));
		assertNull(r.label("Östra rännan"));
	}

	/** J17: the line panel shows statistics, description and comments, and its height curve. */
	@Test
	public void lineInfoAndHeightCurve() {
		open(false);
		Line k1 = line("k1");
		tap(k1);
		assertNotNull(r.label(Math.round(k1.getLength() / 100d) / 10d + " km"));
		assertNotNull(r.label(Math.round(k1.getTopElevation()) + " m"));
		assertNotNull(r.label("Tillagd av: Anna Fjällström"));
		assertNotNull(r.label("Fint före"));
		assertNotNull(r.label("Vindpackat i rännans övre del."));
		r.tap("Höjdkurva");
		HeightCurveTable curve = Run.all(r.stage().getRoot(), HeightCurveTable.class).get(0);
		r.frame();
		r.tap(curve);
		assertNull(curve.getStage());
	}

	/**
	 * J18: a comment needs a title, and sending one asks a visitor to log in; a logged-in user's comment is saved
	 * on the server and can be deleted; votes are sent and the line shows the new score.
	 */
	@Test
	public void commentsAndVotes() {
		open(false);
		tap(line("k1"));
		r.type("Kommentar", "Bra spår.");
		r.tap("Skicka");
		assertTrue(r.popup().contains("Rubrik måste anges"));
		r.type("Rubrik", "Spårat");
		r.tap("Skicka");
		assertTrue(r.popup().contains("Funktionen kräver inloggning"));
		r.tap("Ja");
		r.screen(LoginScreen.class);

		Run.clean(false);
		open(true);
		Line k1 = line("k1");
		tap(k1);
		r.type("Rubrik", "Spårat");
		r.type("Kommentar", "Bra spår.");
		r.tap("Skicka");
		r.until("the comment", () -> r.label("Spårat") != null);
		assertTrue(Run.serverData(1).contains("Spårat"));
		List<ImageButton> trash = new ArrayList<ImageButton>();
		for (ImageButton b : Run.all(r.stage().getRoot(), ImageButton.class))
			if (b.getStyle().up == r.game.uiFactory.getDrawable("line_comment_trash")) trash.add(b);
		r.tap(trash.get(trash.size() - 1));
		assertTrue(r.popup().contains("Är du säker på att du vill ta bort kommentaren?"));
		r.tap("Ja");
		r.until("the deletion", () -> r.label("Spårat") == null);
		assertFalse(Run.serverData(1).contains("Spårat"));

		List<Actor> skicka = new ArrayList<Actor>();
		for (Label l : Run.all(r.stage().getRoot(), Label.class))
			if (l.getText().toString().equals("Skicka")) skicka.add(l.getParent());
		r.tap(skicka.get(1));
		assertTrue(r.popup().contains("Betyg måste anges"));
		for (String vote : new String[]{"line_rating_0", "line_difficulty_0"})
			for (Image i : Run.all(r.stage().getRoot(), Image.class))
				if (i.getDrawable() == r.game.uiFactory.getDrawable(vote) && !i.getListeners().isEmpty())
					r.fire(i, 0.1f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		r.tap(skicka.get(1));
		r.until("the vote", () -> r.popup() != null && r.popup().contains("Tack för din bedömning!"));
		assertTrue(r.popup().contains("Bedömning skickad"));
		assertEquals(Math.round((4 * 3 + 1) / 4f), k1.getRating());
		assertEquals(Math.round((4 * 3 + 1) / 4f), k1.getDifficulty());
	}

	/**
	 * J19: the layer panel sets slope, aspect, elevation (plain or, with gradients on, graded), the terrain
	 * picker with its ranges (knobs that meet part again), weather and avalanche; choosing a layer again goes back
	 * to the plain map.
	 */
	@Test
	public void layersChangeTheTerrainShader() {
		open(false);
		String[][] choices = {{"Lutning", "slope"}, {"Väderstreck", "aspect"}, {"Höjd", "elevation"}, {"Terrängväljare", "terrain_picker"},
				{"Väder", "weather"}, {"Lavinprognoser", "avalanche"}, {"Lavinprognoser", "plain"}};
		for (String[] choice : choices) {
			choose(choice[0]);
			assertEquals(choice[1], layer());
		}
		choose("Terrängväljare");
		r.frame();
		DataRangeInfoTable picker = Run.all(r.stage().getRoot(), DataRangeInfoTable.class).get(0);
		DualSlider slope = Run.all(picker, DualSlider.class).get(0);
		r.fire(slope, 0.5f, 0.9f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		assertTrue(picker.getDataRange().getSlopeVector().y < 90);
		// The low knob dragged up onto the high one at the top can be moved down again.
		r.fire(slope, 0.5f, 1f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		r.fire(slope, 0.5f, 0f, InputEvent.Type.touchDown);
		r.fire(slope, 0.5f, 1f, InputEvent.Type.touchDragged, InputEvent.Type.touchUp);
		r.fire(slope, 0.5f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		assertEquals(Math.PI / 4, picker.getDataRange().getSlopeVector().x, 0.1);

		r.tap(r.icon("button_outer_settings"));
		r.tap("Kartlager som gradienter");
		assertTrue(r.game.getSettings().isGradientsEnabled());
		choose("Lutning");
		assertEquals("slope_grad", layer());
		choose("Höjd");
		assertEquals("elevation_grad", layer());
		choose("Höjd");
		assertEquals("plain", layer());
	}

	/** Chooses a layer in the layer panel, opening it when it is closed. */
	private void choose(String layer) {
		if (r.label(layer) == null) r.tap(r.icon("button_outer_layers"));
		r.tap(layer);
	}

	/**
	 * J20: the weather panel's time slider, play, forward and stop move the time, the sun and the light; chart. The
	 * sun stands due south at noon less 4 minutes a degree east of the zone's meridian (15°) and less the equation
	 * of time (here Spencer's series); a date in the next year lies on the time line as any other.
	 */
	@Test
	public void weatherPanelMovesTime() {
		open(false);
		r.tap(r.icon("button_outer_weather"));
		assertEquals("weather", layer());
		assertTrue(w.models.contains(w.sun));
		WeatherInfoTable panel = Run.all(r.stage().getRoot(), WeatherInfoTable.class).get(0);
		SingleSlider time = Run.all(panel, SingleSlider.class).get(0);
		Vector3 sun = w.sun.getDirection().cpy();
		r.fire(time, 0.1f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		assertEquals((int) time.getValue(), w.weather.getPickedIndex());
		assertNotEquals(sun, w.sun.getDirection());
		r.tap(r.icon("play"));
		int index = w.weather.getPickedIndex();
		r.frames(3);
		assertEquals(index + 3, w.weather.getPickedIndex());
		r.tap(r.icon("forward"));
		r.frames(2);
		assertEquals(index + 3 + 10, w.weather.getPickedIndex());
		r.tap(r.icon("stop"));
		r.frames(2);
		assertEquals(index + 13, w.weather.getPickedIndex());
		assertFalse(w.weather.isPlaying());
		r.tap(r.icon("chart"));
		assertTrue(panel.isChartVisible());
		r.frame();
		r.tap(r.icon("button_outer_weather"));
		assertFalse(w.models.contains(w.sun));
		assertEquals("plain", layer());

		Date now = new Date();
		double y = 2 * Math.PI / 365 * (DateUtil.getDayOfYear(now) - 1);
		double eot = 229.18 * (0.000075 + 0.001868 * Math.cos(y) - 0.032077 * Math.sin(y) - 0.014615 * Math.cos(2 * y) - 0.040849 * Math.sin(2 * y));
		for (double longitude : new double[]{15, 12.5})
			assertEquals(720 - 4 * (longitude - 15) - eot + (DateUtil.isDST(now) ? 60 : 0), noon(new Sun(longitude, 63, 0, new Vector3())), 2);
		Date newYear = DateUtil.parse(Integer.parseInt(DateUtil.format(now, "yyyy")) + 1 + "-01-01", "yyyy-MM-dd");
		w.weather.setTime(newYear);
		assertEquals(newYear, w.weather.getPickedDate());
	}

	/** The minute of today at which the sun passes south (its direction turns from the east to the west). */
	private static int noon(Sun sun) {
		int minute = 360;
		do sun.setTimeByIndex(2 * 1440 + ++minute); while (sun.getDirection().x < 0);
		return minute;
	}

	/** J21: the avalanche panel shows today's and tomorrow's hazard and the problems, draws them, and links on. */
	@Test
	public void avalancheForecastPanel() {
		open(false);
		r.tap(r.icon("button_outer_avalanche"));
		assertEquals("avalanche", layer());
		assertNotNull(r.label("Idag"));
		assertNotNull(r.label("Problem 2: Nysnö"));
		int hazards = 0;
		for (Image i : Run.all(r.stage().getRoot(), Image.class))
			if (i.getDrawable() == r.game.uiFactory.getDrawable("hazard_3")) hazards++;
		assertEquals(2, hazards);
		List<Label> labels = Run.all(r.stage().getRoot(), Label.class);
		assertEquals(2, labels.stream().filter(l -> l.getText().toString().equals("Problem 1: Vindflak")).count());
		r.tap(labels.stream().filter(l -> l.getText().toString().equals("Visa ")).skip(1).findFirst().get().getParent());
		assertEquals(2, Run.all(r.stage().getRoot(), Label.class).stream().filter(l -> l.getText().toString().equals("Problem 2: Nysnö")).count());
		r.tap(r.icon("button_outer_avalanche"));
		r.tap(r.icon("button_outer_avalanche"));
		r.tap("Läs mer på lavinprognoser.se");
		assertEquals("url https://avalanche-forecast.example/vastra", r.phone.last());
		assertEquals(1, Collections.frequency(r.phone.asked, "url https://avalanche-forecast.example/vastra"));
	}

	/**
	 * J22: settings hide lines, landmarks and tracks, set ambient and brightness, reset, and are stored; the chosen
	 * layer stays on, and gradients switch it between its classed and graded variant.
	 */
	@Test
	public void settingsChangeMapAndAreStored() {
		open(false);
		Settings settings = r.game.getSettings();
		r.tap(r.icon("button_outer_weather"));
		WeatherInfoTable weather = Run.all(r.stage().getRoot(), WeatherInfoTable.class).get(0);
		r.fire(Run.all(weather, SingleSlider.class).get(0), 0.1f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		r.tap(r.icon("button_outer_settings"));
		r.frame();
		r.tap("Visa åk");
		assertFalse(w.models.contains(line("k1").getModel()));
		r.tap("Visa landmärken");
		assertFalse(w.models.contains(w.zone.getLandmarks().get(0).getModel()));
		r.tap("Visa inspelade rutter");
		assertFalse(w.models.contains(tracks().get(0).getModel()));
		List<SingleSlider> light = Run.all(Run.all(r.stage().getRoot(), SettingsInfoTable.class).get(0), SingleSlider.class);
		r.fire(light.get(0), 0.9f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		r.fire(light.get(1), 0.1f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
		assertTrue(settings.getLight().getAmbient() > 0.7f && settings.getLight().getBrightness() < 0.3f);
		assertEquals("weather", layer());
		assertTrue(weather.isVisible());
		assertEquals(w.sun.getDirection().toString(), r.gl.uniforms.get("lightDirection"));
		r.game.pause();
		assertFalse(r.prefs().getBoolean("linesvisible"));
		assertEquals(settings.getLight().getAmbient(), r.prefs().getFloat("ambient"), 0);

		r.tap(r.icon("button_reset"));
		assertTrue(w.models.contains(line("k1").getModel()) && w.models.contains(tracks().get(0).getModel()));
		assertEquals(0.55f, settings.getLight().getAmbient(), 0);
		r.game.pause();
		assertTrue(r.prefs().getBoolean("linesvisible"));

		choose("Höjd");
		r.tap(r.icon("button_outer_settings"));
		r.tap("Kartlager som gradienter");
		assertEquals("elevation_grad", layer());
		r.tap("Kartlager som gradienter");
		assertEquals("elevation", layer());
	}

	/**
	 * J23: recording asks for permission, starts the GPS, stops when the first fix is outside the zone, draws the
	 * track and the own position as fixes come, stops; the track is saved on the phone, uploaded when logged in,
	 * and shown after the next area load as the user's route, which can be shared.
	 */
	@Test
	public void routeIsRecordedSavedAndShared() {
		open(true);
		List<Landmark> at = w.zone.getLandmarks();
		r.tap(r.icon("button_outer_gps"));
		assertEquals("permission", r.phone.last());
		r.phone.listener.locationUpdatePermissionCallback(new Result());
		r.frame();
		assertEquals("Hämtar position...\n", r.temp());
		r.phone.fix(10, 10, 0);
		r.frame();
		assertEquals("Din position är utanför området, GPS stoppad.\n", r.temp());
		assertFalse(r.phone.isTracking());

		r.phone.permission = true;
		r.tap(r.icon("button_outer_gps"));
		for (int i = 1; i <= 3; i++) {
			r.phone.fix(at.get(i).getCoordinates().latitude, at.get(i).getCoordinates().longitude, 700);
			r.frame();
			if (i == 1) assertEquals("GPS startad, din rutt spelas in...\n", r.temp());
		}
		Track track = (Track) tracks().get(tracks().size() - 1);
		assertTrue(track.isTracking() && track.isValid());
		assertTrue(w.models.contains(track.getModel()) && w.positionMarker.isActive());
		assertTrue(Gdx.files.local("tracks_store").readString().contains(track.getLineId()));
		tap(w.positionMarker.getModel());
		assertNotNull(r.label("Din position"));

		r.tap(r.icon("button_outer_gps"));
		assertEquals("GPS stoppad, din rutt har sparats.\n", r.temp());
		assertFalse(r.phone.isTracking() || track.isTracking());
		r.game.pause();
		r.until("the upload", () -> Run.serverData(1).contains(track.getLineId()));

		open(true);
		Line mine = line(track.getLineId());
		tap(mine);
		assertNotNull(r.text("Din rutt, .*"));
		r.tap("Dela rutt");
		assertEquals("share " + mine.getUrl(), r.phone.last());
	}

	/**
	 * J24: leaving the map while recording asks first and stops the recording, also on a map opened by the app
	 * started again while the phone went on recording; the map's batches and renderers are released.
	 */
	@Test
	public void leavingAsksToStopRecording() {
		open(false);
		r.phone.permission = true;
		r.tap(r.icon("button_outer_gps"));
		Landmark hut = w.zone.getLandmarks().get(2);
		r.phone.fix(hut.getCoordinates().latitude, hut.getCoordinates().longitude, 700);
		r.frame();
		r.tap(r.icon("button_outer_back"));
		assertTrue(r.popup().contains("Stoppa inspelning?"));
		r.tap("Nej");
		assertTrue(r.game.getScreen() == w && r.phone.isTracking());
		r.tap(r.icon("button_outer_back"));
		r.tap("Ja");
		r.screen(MapMenuScreen.class);
		assertFalse(r.phone.isTracking());

		long batches = r.gl.batches();
		r.world();
		r.tap(r.icon("button_outer_back"));
		r.screen(MapMenuScreen.class);
		assertEquals(batches, r.gl.batches());

		r.world();
		r.tap(r.icon("button_outer_gps"));
		r.phone.fix(hut.getCoordinates().latitude, hut.getCoordinates().longitude, 700);
		r.frame();
		// The app starts again while the phone goes on recording; no fix comes before leaving.
		r.start();
		r.world();
		r.tap(r.icon("button_outer_back"));
		r.tap("Ja");
		r.screen(MapMenuScreen.class);
		assertFalse(r.phone.isTracking());
	}
}
