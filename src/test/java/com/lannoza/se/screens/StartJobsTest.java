package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.lannoza.se.util.maputil.Track;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs J1-J7: start and lifecycle, the login screen and the area data, run through LannoZa as the phone starts
 * it.
 */
public class StartJobsTest {

	@Before
	public void clean() throws Exception {
		Run.online(true);
		Run.clean(false);
	}

	@After
	public void online() throws Exception {
		Run.online(true);
	}

	/**
	 * J1: the splash screen loads the assets and the skin, then shows the login screen to a new user, which follows
	 * the phone when it is turned.
	 */
	@Test
	public void splashLoadsSkinThenShowsLogin() {
		Run r = new Run().start();
		assertTrue(r.game.getScreen() instanceof SplashScreen);
		r.screen(LoginScreen.class);
		assertNotNull(r.game.uiFactory.getUiSkin());
		assertNotNull(r.label("Gå direkt till kartorna!"));
		assertTrue(r.game.areas.isEmpty());
		// Already in portrait, the app asked for no orientation, so the phone can turn: the screen takes the new size.
		r.turn();
		assertEquals(r.width, r.stage().getWidth(), 0);
	}

	/** J2: pause, resume and exit each store settings and tracks; a restart goes straight to the areas. */
	@Test
	public void stateIsSavedOnPauseResumeAndExit() {
		Run r = new Run().start();
		r.screen(LoginScreen.class);
		r.tap("Gå direkt till kartorna!");
		r.screen(MapMenuScreen.class);
		File prefs = new File(Run.DIR, "prefs/lannoza"), tracks = new File(Run.DIR, "tracks_store");
		for (Runnable event : new Runnable[]{r.game::pause, r.game::resume, r.game::dispose}) {
			assertTrue(prefs.delete() && tracks.delete());
			event.run();
			assertTrue(prefs.exists() && tracks.exists());
		}
		Run again = new Run().start();
		assertTrue(again.prefs().getBoolean("skiplogin"));
		again.screen(MapMenuScreen.class);
		assertNotNull(again.label("Södra fjällen"));
	}

	/** The stored tracks are read back as they were saved; a track too short to draw is dropped on save. */
	@Test
	public void tracksAreStoredAndReadBackWithoutTheInvalidOnes() {
		Run r = new Run().start();
		Track valid = new Track("kallberget", "Test Testsson", "stored");
		valid.setPathTimeString("63.250,12.620,63.252,12.625", "1700000000000,1700000600000");
		valid.setStatistics(420, 60, 10, 900, 850);
		Track invalid = new Track("kallberget", "Test Testsson", "single");
		invalid.setPathTimeString("63.250,12.620", "1700000000000");
		r.game.updateTracks(valid);
		r.game.updateTracks(invalid);
		Collection<Track> tracks = new Run().start().game.getTracks();
		assertEquals(1, tracks.size());
		Track read = tracks.iterator().next();
		assertEquals(valid.createPathString(), read.createPathString());
		assertEquals(valid.createTimeString(), read.createTimeString());
		assertEquals(600, read.getTimeInSeconds());
		assertEquals(420, read.getLength());
		assertEquals(850, read.getBottomElevation());
	}

	/**
	 * J3: a link with zone and line opens that zone and shows the line, at start and while running; a parameter
	 * without a value is passed over.
	 */
	@Test
	public void deepLinkOpensZoneAndLine() {
		Run r = new Run().seed(false);
		r.phone.link = "https://app.example/?zone=kallberget&line=k1";
		r.start();
		r.until("the zone", () -> r.game.getScreen() instanceof World || r.popup() != null && r.popup().contains("Hämta karta?"));
		r.download();
		r.screen(World.class);
		assertNotNull(r.label("Östra rännan"));
		r.phone.link = "https://app.example/?zone=kallberget&line=k2&shared";
		r.game.startupParametersUpdated();
		r.until("the new link", () -> r.game.getScreen() instanceof World && r.game.getScreen().isInitiated()
				&& r.label("Sydspåret") != null);
	}

	/** J4: logging in checks email and password, shows the server's refusal, then loads the areas as the user. */
	@Test
	public void loginChecksFieldsAndServerAnswer() {
		Run r = new Run().start();
		r.screen(LoginScreen.class);
		r.tap("Logga in");
		assertTrue(r.popup().contains("Email saknas"));
		r.field("Email").setText("test@example.com");
		r.tap("Logga in");
		assertTrue(r.popup().contains("Lösenord saknas"));
		r.field("Lösenord").setText("fel");
		r.tap("Logga in");
		r.until("the refusal", () -> r.popup().contains("Fel e-postadress eller lösenord"));
		r.field("Lösenord").setText("test");
		r.tap("Logga in");
		r.screen(MapMenuScreen.class);
		assertEquals(1, r.game.getUser().getId());
		assertEquals("Test Testsson", r.prefs().getString("username"));
		assertNotNull(r.icon("button_outer_profile_active"));
	}

	/** J5: the account links open the site's pages. */
	@Test
	public void accountLinksOpenSite() {
		Run r = new Run().start();
		r.screen(LoginScreen.class);
		r.tap("Skapa konto");
		assertEquals("url https://app-site.example/login/?reg=true", r.phone.last());
		r.tap("Glömt lösenordet?");
		assertEquals("url https://app-site.example/login/?rr=true", r.phone.last());
	}

	/** J6: skipping login goes to the maps and is remembered; a logged-in user continues under their name. */
	@Test
	public void skipLoginGoesToMaps() {
		Run r = new Run().start();
		r.screen(LoginScreen.class);
		r.tap("Gå direkt till kartorna!");
		assertTrue(r.popup().contains("Hämtar data..."));
		r.screen(MapMenuScreen.class);
		assertTrue(r.prefs().getBoolean("skiplogin"));
		assertFalse(r.game.isLoggedIn());

		Run.clean(false);
		Run in = new Run().seed(true).start();
		in.screen(MapMenuScreen.class);
		in.tap(in.icon("button_outer_profile_active"));
		in.tap("Ja");
		in.screen(LoginScreen.class);
		in.tap("Fortsätt som Test Testsson");
		in.screen(MapMenuScreen.class);
		assertTrue(in.game.isLoggedIn());
	}

	/**
	 * J7: areas come from the server and are cached in data.txt; offline the cache is used, and without it the
	 * app says it is offline; bad cached data gives an error, and data newer than the app "Gammal version".
	 */
	@Test
	public void areaDataFromServerOrCache() throws Exception {
		Run r = new Run().seed(false).start();
		r.screen(MapMenuScreen.class);
		assertNotNull(r.label("Västra fjällen"));
		String cached = Gdx.files.local("data.txt").readString();
		assertTrue(cached.contains("kallberget"));

		Run.online(false);
		r = new Run().start();
		r.screen(MapMenuScreen.class);
		assertNotNull(r.label("Södra fjällen"));

		Gdx.files.local("data.txt").writeString(cached.substring(0, 100), false);
		Run bad = new Run().start();
		bad.until("the error", () -> bad.popup() != null && bad.popup().contains("Misslyckades med att läsa data"));
		assertTrue(bad.game.getScreen() instanceof SplashScreen);

		Gdx.files.local("data.txt").delete();
		Run none = new Run().start();
		none.until("offline", () -> none.popup() != null && none.popup().contains("Enhet offline"));

		Run.online(true);
		Run old = new Run();
		old.phone.version = "1.0.0";
		old.start();
		old.until("old version", () -> old.popup() != null && old.popup().contains("Gammal version"));
		assertFalse(Gdx.files.local("data.txt").exists());
	}
}
