package com.lannoza.se.screens;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.StartupParameters;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.IPlatformListener;
import com.lannoza.se.util.platform.Platform;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped skin, colours, fonts and atlases (src/main/assets) load as the game loads them, and the
 * Splash, Login and MapMenu screens build and lay out their stages from them: a missing style or region
 * throws. Headless, with a GL that does nothing and reports compiled shaders.
 */
public class AssetsTest {

	private static final String ASSETS = "src/main/assets/";

	@Test
	public void shippedAssetsBuildTheFirstScreens() throws Exception {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = ".prefs-lannoza-assets-test/";
		HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, config);
		Gdx.graphics = new MockGraphics() {
			public int getWidth() { return 720; }
			public int getHeight() { return 1280; }
			public BufferFormat getBufferFormat() { return new BufferFormat(8, 8, 8, 8, 16, 0, 0, false); }
		};
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (p, m, a) -> {
			if (a != null && a.length == 3 && a[2] instanceof IntBuffer
					&& (a[1].equals(GL20.GL_COMPILE_STATUS) || a[1].equals(GL20.GL_LINK_STATUS)))
				((IntBuffer) a[2]).put(0, 1);
			Class<?> type = m.getReturnType();
			return type == int.class ? (m.getName().startsWith("glCreate") ? 1 : 0) : type == boolean.class ? false
					: type == float.class ? 0f : type == String.class ? "" : null;
		});
		// Internal files are read from the source tree, as the phone reads them from its assets.
		Files files = Gdx.files;
		Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class}, (p, m, a) ->
				m.invoke(files, m.getName().equals("internal") && !((String) a[0]).startsWith(ASSETS) ? new Object[] {ASSETS + a[0]} : a));

		LannoZa game = new LannoZa(new TestPlatform());
		game.create();
		for (int i = 0; i < 3000 && !(game.getScreen() instanceof LoginScreen); i++) {
			game.render();
			Thread.sleep(5);
		}
		assertTrue("the splash screen goes on to the login screen", game.getScreen() instanceof LoginScreen);
		game.render();
		for (String name : new String[] {"logo_3D", "landmark_peak", "landmark_house", "landmark_parking", "landmark_position"})
			assertNotNull(name, game.assets.getTexture(name));

		Area area = new Area("north", "Fjällen", 0);
		area.addZone(new Zone("testzone", "north", "Testzon", "En zon.", "63,12,64,14", 700, 33, 'W', 0.3f, 0.6f, 1, 2, -1, true));
		game.areas.add(area);
		game.switchToScreen(new MapMenuScreen(game, "Fel"));
		Group root = game.getScreen().stage.getRoot();
		find(root, a -> a instanceof TextButton && ((TextButton) a).getText().toString().equals("Fjällen"))
				.fire(new ChangeListener.ChangeEvent());
		find(root, a -> a instanceof ImageButton && ((ImageButton) a).getStyle().up == game.uiFactory.getDrawable("info"))
				.fire(new ChangeListener.ChangeEvent());
		game.render();
		// The zone's files are not on the device, so its info offers a download.
		assertNotNull(find(root, a -> a instanceof TextButton && ((TextButton) a).getText().toString().equals("Hämta")));
		app.exit();
	}

	private static Actor find(Group group, Predicate<Actor> test) {
		for (Actor actor : group.getChildren()) {
			Actor found = test.test(actor) ? actor : actor instanceof Group ? find((Group) actor, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** A phone that is always in the asked orientation and offers nothing else. */
	private static class TestPlatform implements Platform {
		public void setPlatformListener(IPlatformListener listener) {}
		public StartupParameters getStartupParameters() { return new StartupParameters(); }
		public boolean hasOrientation(String orientation) { return true; }
		public void setOrientation(String orientation) {}
		public boolean trackingPermissionGranted() { return false; }
		public void requestTrackingPermission() {}
		public void startTracking(TrackRecording trackRecording) {}
		public void stopTracking() {}
		public boolean isTracking() { return false; }
		public Coordinate getLastLocation() { return null; }
		public String getTrackingZone() { return null; }
		public void startMotionSensors() {}
		public void stopMotionSensors() {}
		public void openUrl(String url) {}
		public void shareMessage(String message) {}
		public void openCallIntent(String number) {}
		public void openSmsIntent(String message) {}
		public boolean isiPhone() { return false; }
	}
}
