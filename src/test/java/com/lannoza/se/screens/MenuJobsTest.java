package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.lannoza.se.screens.widgets.CallMenu;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.Result;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J8-J14 (map menu and loading screen) and J25-J26 (call menu and inclinometer), driven through the screens'
 * own buttons, gestures and the phone's callbacks.
 */
public class MenuJobsTest {
	private Run r;

	@Before
	public void start() throws Exception {
		Run.online(true);
		Run.clean(false);
		r = new Run().seed(false).start();
		r.screen(MapMenuScreen.class);
	}

	@After
	public void online() throws Exception {
		Run.online(true);
	}

	private Zone kallberget() {
		return r.game.areas.get(0).getZones().get(0);
	}

	/** J8: choosing an area lists its zones. */
	@Test
	public void areaShowsItsZones() {
		assertNull(r.label("Kallberget"));
		r.tap("Västra fjällen");
		assertNotNull(r.label("Kallberget"));
		assertNotNull(r.label("Brattan"));
		assertNull(r.label("Rävfjället"));
	}

	/** J9: the info button shows the zone's statistics, description and map marker. */
	@Test
	public void zoneInfoShowsStatistics() {
		Run.clean(true);
		r.tap("Västra fjällen");
		Label zone = r.label("Kallberget");
		r.tap(zone.getParent().getParent().getChildren().get(zone.getParent().getZIndex() + 1));
		Zone z = kallberget();
		assertNotNull(r.label("Västra fjällen / Kallberget"));
		assertNotNull(r.label("Antal åk: 4"));
		assertNotNull(r.label("Högsta falljhöjd: " + z.getMaxVerticalDrop() + " m"));
		assertNotNull(r.label(z.getDescription()));
		assertNotNull(r.label("Hämta"));
		Image marker = null;
		for (Image i : Run.all(r.stage().getRoot(), Image.class))
			if (i.getDrawable() == r.game.uiFactory.getDrawable("marker")) marker = i;
		assertEquals(0.18f, marker.getX() / marker.getParent().getWidth(), 0.001f);
	}

	/**
	 * J10: a zone not yet on the phone is downloaded, unzipped and entered (Brattan, whose tiles lie in 2 rows of 3
	 * columns); offline the download is refused, and a download that can't be unzipped says it failed.
	 */
	@Test
	public void zoneIsDownloadedAndEntered() throws Exception {
		Run.clean(true);
		Zone brattan = r.game.areas.get(0).getZones().get(1);
		r.tap("Västra fjällen");
		r.tap("Brattan");
		assertTrue(r.popup().contains("Vill du hämta kartan för Brattan?"));
		Run.online(false);
		r.tap("Ja");
		assertTrue(r.popup().contains("Kunde int kontakta servern"));
		assertFalse(r.game.assets.zoneFilesExists(brattan));

		Run.online(true);
		Gdx.files.local("zones/brattan_obj.pal").mkdirs();
		r.tap("Brattan");
		r.tap("Ja");
		r.until("the unzip error", () -> r.popup() != null && r.popup().contains("Kunde int kontakta servern"));
		Gdx.files.local("zones/brattan_obj.pal").deleteDirectory();
		r.tap("Brattan");
		r.tap("Ja");
		assertEquals("Hämtar karta...\n", r.temp());
		r.until("the download", () -> r.popup() != null && r.popup().contains("Kartan för Brattan är hämtad"));
		assertTrue(r.game.assets.zoneFilesExists(brattan));
		r.tap("Ja");
		r.screen(LoadingScreen.class);
		World world = r.screen(World.class);
		assertEquals(2, world.terrain.getTileRows());
		assertEquals(3, world.terrain.getTileCols());
	}

	/** J11: back returns from the zone list to the area menu. */
	@Test
	public void backReturnsToAreas() {
		Actor areas = r.label("Välj region").getParent().getParent();
		r.tap("Västra fjällen");
		r.frames(40);
		assertEquals(r.game.getScreen().height, areas.getY(), 1);
		r.tap(r.icon("button_outer_back"));
		r.frames(40);
		assertEquals(0, areas.getY(), 1);
	}

	/** J12: the profile button leads to login, or for a logged-in user asks to change account. */
	@Test
	public void profileLeadsToLogin() {
		r.tap(r.icon("button_outer_profile"));
		r.screen(LoginScreen.class);

		Run.clean(false);
		r = new Run().seed(true).start();
		r.screen(MapMenuScreen.class);
		r.tap(r.icon("button_outer_profile_active"));
		assertTrue(r.popup().contains("Du är inloggad som Test Testsson. Vill du logga in med ett annat konto?"));
		r.tap("Nej");
		assertNull(r.popup());
		r.tap(r.icon("button_outer_profile_active"));
		r.tap("Ja");
		r.screen(LoginScreen.class);
	}

	/** J13: the help button opens the forum page. */
	@Test
	public void helpOpensForum() {
		r.tap(r.icon("button_outer_info"));
		assertEquals("url https://appforum.example/viewtopic.php?f=6&t=7", r.phone.last());
	}

	/**
	 * J14: the loading screen turns the phone, shows progress while the zone loads, spins faster when the logo is
	 * flung, then opens the map; a zone that fails to load is deleted and the map menu says so.
	 */
	@Test
	public void loadingShowsProgressThenMap() {
		r.tap("Västra fjällen");
		r.tap("Kallberget");
		r.download();
		r.screen(LoadingScreen.class);
		assertEquals("landscape", r.phone.orientation);
		assertEquals(1280, Gdx.graphics.getWidth());
		// Each fling adds to the spin, and the shown progress follows it, but stays within 0-100 % either way.
		fling(1, 5);
		assertEquals("100 %", r.text("-?\\d+ %"));
		fling(-1, 7);
		assertEquals("0 %", r.text("-?\\d+ %"));
		r.screen(World.class);
		r.tap(r.icon("button_outer_back"));
		r.screen(MapMenuScreen.class);

		Gdx.files.local("zones/kallberget_raster.pal").writeString("broken", false);
		r.tap("Västra fjällen");
		r.tap("Kallberget");
		r.until("the error", () -> r.game.getScreen() instanceof MapMenuScreen && r.popup() != null);
		assertTrue(r.popup().contains("Misslyckades med att ladda kartan"));
		assertFalse(Gdx.files.local("zones/kallberget_obj.pal").exists());
	}

	/** Flings the logo across the screen this many times, to the right or to the left, then draws a frame. */
	private void fling(int direction, int times) {
		for (int i = 0; i < times; i++) {
			r.touch("d", 600 - direction * 500, 300);
			r.touch("m", 600, 300);
			r.touch("u", 600 + direction * 500, 300);
		}
		r.frame();
	}

	/** J25: the call menu, in the map menu and on the map, calls the emergency and info numbers and texts the position. */
	@Test
	public void callMenuCallsAndTextsPosition() {
		r.tap(r.icon("button_outer_call"));
		CallMenu menu = Run.all(r.stage().getRoot(), CallMenu.class).get(0);
		r.tap("Nödsamtal");
		assertEquals("call 112", r.phone.last());
		r.tap("Fjällräddningen info");
		assertEquals("call 11414", r.phone.last());
		r.tap("Åre lavincenter");
		assertEquals("call +46700000000", r.phone.last());
		r.tap("Smsa koordinater");
		assertEquals("permission", r.phone.last());
		r.phone.listener.locationUpdatePermissionCallback(new Result());
		r.frame();
		assertEquals("gps", r.phone.last());
		r.phone.fix(63.1, 13.2, 800);
		r.frames(2);
		assertTrue(r.phone.asked.contains("sms Position (lat, long): \n(63.100000, 13.200000)\n\n"
				+ "Google maps: \nhttp://www.google.com/maps/place/63.100000,13.200000\n\nSkickad med LannoZa"));
		assertEquals("gps off", r.phone.last());
		r.tap(menu);
		assertNull(menu.getStage());

		r.world();
		r.tap(r.icon("button_outer_call"));
		r.tap("Nödsamtal");
		assertEquals("call 112", r.phone.last());
		r.phone.permission = true;
		r.tap("Smsa koordinater");
		r.phone.fix(63.1, 13.2, 800);
		r.frames(2);
		assertEquals("gps off", r.phone.last());
		assertTrue(r.phone.asked.get(r.phone.asked.size() - 2).startsWith("sms "));
		assertFalse(r.icon("button_outer_gps").isChecked());
	}

	/**
	 * J26: the inclinometer turns the phone, shows the slope from the motion sensors and warns; a tap closes it. On
	 * the map, already in landscape, it shows at once.
	 */
	@Test
	public void inclinometerShowsSlope() {
		r.tap(r.icon("button_outer_inclinometer"));
		assertEquals("sensors", r.phone.last());
		r.phone.listener.startMotionSensorCallback(new Result(Result.STATE.FAILED, "Ingen sensor"));
		r.frame();
		assertTrue(r.popup().contains("Ingen sensor"));

		r.phone.listener.startMotionSensorCallback(new Result());
		r.until("the inclinometer", () -> Gdx.input.getInputProcessor() == r.game.getScreen().inclineStage);
		assertEquals("landscape", r.phone.orientation);
		float c = (float) Math.cos(Math.toRadians(35)), s = (float) Math.sin(Math.toRadians(35));
		Table inclinometer = r.game.getScreen().inclinometer;
		List<Table> warning = Run.all(inclinometer, Table.class);
		for (float up : new float[]{0.1f, 0.9f}) {
			r.phone.listener.motionSensorCallback(new float[]{-s, c, 0, 0, 0, 0, 1, 0, c, s, up, 0, 0, 0, 0, 1});
			r.frames(60);
			assertNotNull(r.label(String.format(Locale.getDefault(), "%.1f°", 35f)));
			assertEquals(up < 0.5f ? 0 : 1, warning.get(warning.size() - 1).getColor().a, 0.01f);
		}
		r.tap(inclinometer.getChildren().get(0));
		assertEquals("sensors off", r.phone.last());
		r.frame();
		assertEquals("portrait", r.phone.orientation);
		assertTrue(Gdx.input.getInputProcessor() == r.game.getScreen().stage);

		World world = r.world();
		r.tap(r.icon("button_outer_inclinometer"));
		r.phone.listener.startMotionSensorCallback(new Result());
		r.frame();
		assertTrue(Gdx.input.getInputProcessor() == world.inclineStage);
	}
}
