package com.lannoza.se.util;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.lannoza.se.LannoZa;
import com.lannoza.se.objects.Terrain;
import com.lannoza.se.screens.LoginScreen;
import com.lannoza.se.screens.MapMenuScreen;
import com.lannoza.se.util.RequestHandler.REQUEST_TYPE;
import com.lannoza.se.util.loaders.AreaDataLoader;
import com.lannoza.se.util.maputil.Area;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.LineComment;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.maputil.Zone;
import com.lannoza.se.util.platform.Platform;
import com.lannoza.stubs.server.AppServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's requests, sent as its screens send them, against the server stand-in on 127.0.0.1, under
 * libGDX's headless backend without a render loop: the callbacks posted to Gdx.app run in await.
 * Local files go to target/test-local, preferences to target/test-prefs.
 */
public class RequestHandlerTest {

	private static final File LOCAL = new File("target/test-local");
	private static AppServer server;
	private static HeadlessApplication app;
	private static LannoZa context;
	private final List<String> messages = new ArrayList<>();
	private LoginScreen screen;

	@BeforeClass
	public static void startApp() throws Exception {
		server = AppServer.forTests();
		new FileHandle(LOCAL).deleteDirectory();
		new FileHandle("target/test-prefs").deleteDirectory();
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = -1;
		// Preferences are external files, under the home directory.
		config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(Paths.get("target/test-prefs").toAbsolutePath()).toString();
		app = new HeadlessApplication(new ApplicationAdapter() {}, config);
		final Files files = Gdx.files;
		Gdx.files = fake(Files.class, (p, m, a) -> m.getName().equals("local") ? new FileHandle(new File(LOCAL, (String) a[0])) : m.invoke(files, a));
		Gdx.gl = Gdx.gl20 = fake(GL20.class, (p, m, a) -> none(m));
		Gdx.graphics = new MockGraphics() {
			@Override
			public BufferFormat getBufferFormat() {
				return new BufferFormat(8, 8, 8, 8, 16, 0, 0, false);
			}
		};
		final StartupParameters parameters = new StartupParameters();
		parameters.setVersion("1.1.0");
		// The platform reports no orientation, so screens are made but not started (no skin needed).
		context = new LannoZa(fake(Platform.class, (p, m, a) -> m.getName().equals("getStartupParameters") ? parameters : none(m)));
		context.create();
		// Drops the skin resources loadState queued, which no test here loads.
		context.assets.clear();
	}

	@Before
	public void logIn() {
		screen = new LoginScreen(context) {
			@Override
			public void showMessage(String title, String message) {
				messages.add(message);
			}
		};
		context.setScreen(screen);
		context.updateUser(1, "Test Testsson", 1);
	}

	@After
	public void noErrors() {
		assertEquals(new ArrayList<String>(), messages);
	}

	@Test
	public void logInLoadsAndCachesTheAreas() throws Exception {
		context.updateUser(-1, "", -1);
		context.areas.clear();
		login("test@example.com", "test");
		assertTrue(context.isLoggedIn());
		await(() -> context.getScreen() instanceof MapMenuScreen);
		assertEquals(2, context.areas.size());
		assertEquals(2, context.areas.get(0).getZones().size());
		assertTrue(context.assets.readFromTextFile("data.txt").contains("\"kallberget\""));
	}

	@Test
	public void refusedLogInShowsTheReason() throws Exception {
		context.updateUser(-1, "", -1);
		login("test@example.com", "wrong");
		assertFalse(context.isLoggedIn());
		assertEquals("[Fel e-postadress eller lösenord]", messages.toString());
		messages.clear();
	}

	@Test
	public void areasComeFromTheCacheWhenTheServerIsGone() throws Exception {
		loadAreas();
		context.areas.clear();
		int port = server.getPort();
		server.stop();
		try {
			await(() -> !RequestHandler.isConnected());
			new AreaDataLoader(context).loadData();
		} finally {
			server.start(port);
		}
		assertEquals(2, context.areas.size());
		assertTrue(context.getScreen() instanceof MapMenuScreen);
	}

	@Test
	public void downloadedZoneLoadsItsTerrainAndRaster() throws Exception {
		Zone zone = zone("brattan");
		send(REQUEST_TYPE.DOWNLOAD_ZONE_DATA, false, false, zone.getName(), zone.getDirectory());
		assertTrue(context.assets.zoneFilesExists(zone));
		context.assets.loadTerrain(zone);
		context.assets.finishLoading();
		Terrain terrain = context.assets.getTerrain(zone);
		assertEquals(2, terrain.getTileRows());
		assertEquals(3, terrain.getTileCols());
		assertEquals(terrain.getRaster().getCenter(), terrain.getCenter());
		terrain.initTerrainParts();
		context.assets.unloadTerrain(zone);
	}

	@Test
	public void savedCommentIsShownUntilDeleted() throws Exception {
		RequestHandler saved = send(REQUEST_TYPE.SAVE_COMMENT, true, true, 1, "k2", "Spåret", "Nyspårat i dag.");
		int id = Integer.parseInt(saved.getResponse().split(":")[1]);
		assertTrue(commentIds("k2").contains(id));
		send(REQUEST_TYPE.DELETE_COMMENT, true, true, 1, id);
		assertFalse(commentIds("k2").contains(id));
	}

	@Test
	public void voteGivesTheLineItsNewValues() throws Exception {
		String[] reply = send(REQUEST_TYPE.SAVE_VOTE, true, true, 1, "r2", 5, 5).getResponse().split(":");
		Line line = line("r2");
		assertEquals(4, line.getRating());
		assertEquals(Integer.parseInt(reply[1]), line.getRating());
		assertEquals(Integer.parseInt(reply[2]), line.getDifficulty());
	}

	@Test
	public void recordedTrackIsUploadedAndMarkedSaved() throws Exception {
		Track track = new Track("kallberget", "Test Testsson", "track-" + System.currentTimeMillis());
		track.setPathTimeString("63.250,12.620,63.252,12.625", "1700000000000,1700000600000");
		context.updateTracks(track);
		context.saveState();
		await(track::isSavedToWeb);
		assertTrue(line(track.getLineId()).isTracks());
	}

	@Test
	public void tracksAreStoredLocallyAndReadBackWithoutTheInvalidOnes() {
		Track valid = new Track("kallberget", "Test Testsson", "stored-" + System.currentTimeMillis());
		valid.setPathTimeString("63.250,12.620,63.252,12.625", "1700000000000,1700000600000");
		valid.setStatistics(420, 60, 10, 900, 850);
		Track invalid = new Track("kallberget", "Test Testsson", "single-" + System.currentTimeMillis());
		invalid.setPathTimeString("63.250,12.620", "1700000000000");
		context.updateTracks(valid);
		context.updateTracks(invalid);
		Track read = null;
		for (Track track : context.getTracks()) {
			assertFalse(track.getLineId().equals(invalid.getLineId()));
			if (track.getLineId().equals(valid.getLineId()))
				read = track;
		}
		assertEquals(valid.createPathString(), read.createPathString());
		assertEquals(valid.createTimeString(), read.createTimeString());
		assertEquals(600, read.getTimeInSeconds());
		assertEquals(420, read.getLength());
		assertEquals(60, read.getElevationGain());
		assertEquals(850, read.getBottomElevation());
		// Marked saved, the track leaves the store, so no later upload picks it up.
		read.setSavedToWeb(true);
		context.updateTracks(read);
	}

	/**
	 * Sends LOGIN as LoginScreen.doLogin does and hands the reply to LoginScreen.handleLoginResponse.
	 */
	private void login(String email, String password) throws Exception {
		Method handle = LoginScreen.class.getDeclaredMethod("handleLoginResponse", RequestHandler.class);
		handle.setAccessible(true);
		handle.invoke(screen, send(REQUEST_TYPE.LOGIN, false, false, email, password));
	}

	private RequestHandler send(REQUEST_TYPE type, boolean isLoggedIn, boolean successResponse, Object... params) throws InterruptedException {
		RequestHandler request = new RequestHandler(context);
		request.setParams(params);
		final boolean[] answered = {false};
		request.sendRequest(type, isLoggedIn, successResponse, () -> answered[0] = true);
		await(() -> answered[0] || !messages.isEmpty());
		return request;
	}

	private void loadAreas() throws InterruptedException {
		context.areas.clear();
		new AreaDataLoader(context).loadData();
		await(() -> !context.areas.isEmpty());
		context.setScreen(screen);
	}

	private Zone zone(String name) throws InterruptedException {
		loadAreas();
		for (Area area : context.areas) {
			for (Zone zone : area.getZones()) {
				if (zone.getName().equals(name))
					return zone;
			}
		}
		throw new AssertionError("no zone " + name);
	}

	private Line line(String id) throws InterruptedException {
		loadAreas();
		for (Area area : context.areas) {
			for (Zone zone : area.getZones()) {
				for (Line line : zone.getLines()) {
					if (line.getLineId().equals(id))
						return line;
				}
			}
		}
		throw new AssertionError("no line " + id);
	}

	private List<Integer> commentIds(String lineId) throws InterruptedException {
		List<Integer> ids = new ArrayList<>();
		for (LineComment comment : line(lineId).getComments())
			ids.add(comment.getCommentId());
		return ids;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			app.executeRunnables();
		}
		assertTrue(done.getAsBoolean());
	}

	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}

	/**
	 * What a faked method returns by default: 0, false or null.
	 */
	private static Object none(Method method) {
		Class<?> type = method.getReturnType();
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	}
}
