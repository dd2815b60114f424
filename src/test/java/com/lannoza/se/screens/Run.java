package com.lannoza.se.screens;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.RequestHandler;
import com.lannoza.stubs.server.AppServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.fail;

/**
 * Runs the real LannoZa under libGDX's headless backend, frame by frame on the test's thread: the test is the
 * app's render thread, so a frame runs the posted runnables (platform callbacks, server replies), then
 * LannoZa.render. Internal files are the shipped src/main/assets (on the test class path); local files and
 * preferences live under target/jobs; the app server is the stand-in on 127.0.0.1; GL is the stand-in {@link Gl}.
 */
class Run {
	static final File DIR = new File("target/jobs").getAbsoluteFile();
	static final AppServer SERVER = server();
	static final String URL = "http://127.0.0.1:" + SERVER.getPort();
	private static boolean up = true;

	final TestPhone phone = new TestPhone(this);
	final Gl gl = new Gl();
	LannoZa game;
	int width = 720, height = 1280;
	long time;
	private InputProcessor processor;
	private final HeadlessApplication app;

	/** A phone with local files and preferences as left by earlier runs (see {@link #clean}). */
	Run() {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = -1;
		app = new HeadlessApplication(new ApplicationAdapter() {}, config) {
			@Override
			public Preferences getPreferences(String name) {
				return new HeadlessPreferences(Gdx.files.local("prefs/" + name));
			}
		};
		Files files = Gdx.files;
		Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class[]{Files.class}, (proxy, m, a) -> m.getName().equals("local")
				|| m.getName().equals("getFileHandle") && a[1] == FileType.Local ? new FileHandle(new File(DIR, (String) a[0])) : m.invoke(files, a));
		Gdx.graphics = new MockGraphics() {
			@Override
			public int getWidth() {
				return width;
			}

			@Override
			public int getHeight() {
				return height;
			}

			@Override
			public int getBackBufferWidth() {
				return width;
			}

			@Override
			public int getBackBufferHeight() {
				return height;
			}

			@Override
			public float getDeltaTime() {
				return 1 / 30f;
			}

			@Override
			public BufferFormat getBufferFormat() {
				return new BufferFormat(8, 8, 8, 8, 16, 0, 0, false);
			}
		};
		Gdx.input = new MockInput() {
			@Override
			public void setInputProcessor(InputProcessor p) {
				processor = p;
			}

			@Override
			public InputProcessor getInputProcessor() {
				return processor;
			}

			@Override
			public long getCurrentEventTime() {
				return time * 1000000;
			}
		};
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class}, gl);
	}

	private static AppServer server() {
		try {
			return AppServer.forTests();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The server goes away (waiting until the app can no longer reach it), or comes back on its port. */
	static void online(boolean on) throws Exception {
		if (on && !up) SERVER.start(new URL(URL).getPort());
		if (!on && up) SERVER.stop();
		up = on;
		for (int i = 0; i < 500 && !on && RequestHandler.isConnected(); i++) Thread.sleep(10);
	}

	/** Deletes local files and preferences; the downloaded zones are kept unless zones is true. */
	static void clean(boolean zones) {
		for (File f : DIR.exists() ? DIR.listFiles() : new File[0])
			if (zones || !f.getName().equals("zones")) new FileHandle(f).deleteDirectory();
	}

	/** Starts the app as the launcher does (create, then the first resize). */
	Run start() {
		game = new LannoZa(phone);
		game.create();
		game.resize(width, height);
		return this;
	}

	/** A returning user: login skipped before, or logged in as Test Testsson (user 1). */
	Run seed(boolean loggedIn) {
		Preferences p = prefs();
		p.putBoolean("skiplogin", true);
		if (loggedIn) p.putInteger("userid", 1).putString("username", "Test Testsson").putInteger("usergroup", 1);
		p.flush();
		return this;
	}

	/** From the area menu into Kallberget, downloading it first when asked. */
	World world() {
		screen(MapMenuScreen.class);
		tap("Västra fjällen");
		tap("Kallberget");
		download();
		return screen(World.class);
	}

	/** Says yes to the download question, waits for the download and says yes to starting the map. */
	void download() {
		if (popup() != null && popup().contains("Hämta karta?")) {
			tap("Ja");
			until("download", () -> popup() != null && popup().contains("Kartan har hämtats"));
			tap("Ja");
		}
	}

	/** The phone turned: width and height swap and the app gets the resize. */
	void turn() {
		int w = width;
		width = height;
		height = w;
		game.resize(width, height);
	}

	void frame() {
		app.executeRunnables();
		game.render();
		time += 33;
	}

	/** Lets frames pass until the condition holds (30 s at most). */
	void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + " on " + game.getScreen());
			frame();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	/** Waits until the current screen is of this type and started. */
	<T extends BaseScreen> T screen(Class<T> type) {
		until(type.getSimpleName(), () -> type.isInstance(game.getScreen()) && game.getScreen().isInitiated());
		return type.cast(game.getScreen());
	}

	/** The stage taking the user's touches (null before the screen started). */
	Stage stage() {
		BaseScreen s = game.getScreen();
		return s.inclineStage != null && Gdx.input.getInputProcessor() == s.inclineStage ? s.inclineStage : s.stage;
	}

	/** The visible actors of this type under root, depth first. */
	static <T extends Actor> List<T> all(Actor root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (!root.isVisible()) return found;
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof Group)
			for (Actor child : ((Group) root).getChildren()) found.addAll(all(child, type));
		return found;
	}

	/** The visible label with this text, or null. */
	Label label(String text) {
		if (stage() == null) return null;
		for (Label l : all(stage().getRoot(), Label.class))
			if (l.getText().toString().equals(text)) return l;
		return null;
	}

	/** The text of the visible label that matches. */
	String text(String regex) {
		for (Label l : all(stage().getRoot(), Label.class))
			if (l.getText().toString().matches(regex)) return l.getText().toString();
		fail("No label " + regex);
		return null;
	}

	/** The visible image button showing this skin drawable. */
	ImageButton icon(String name) {
		Drawable d = game.uiFactory.getDrawable(name);
		for (ImageButton b : all(stage().getRoot(), ImageButton.class))
			if (b.getStyle().imageUp == d || b.getStyle().up == d) return b;
		fail("No button " + name);
		return null;
	}

	TextField field(String hint) {
		for (TextField f : all(stage().getRoot(), TextField.class))
			if (hint.equals(f.getMessageText())) return f;
		fail("No field " + hint);
		return null;
	}

	/** Taps what shows this text: the label, or the first parent that listens (its button). */
	void tap(String text) {
		Actor a = label(text);
		if (a == null) fail("No label " + text + " in " + texts(stage().getRoot()));
		while (a.getListeners().size == 0 && a.getParent() != null) a = a.getParent();
		tap(a);
	}

	void tap(Actor a) {
		fire(a, 0.5f, 0.5f, InputEvent.Type.touchDown, InputEvent.Type.touchUp);
	}

	void fire(Actor a, InputEvent.Type... types) {
		fire(a, 0.5f, 0.5f, types);
	}

	/** Touch events on this point of the actor (fractions of its size), as the stage sends them; a touch up ends them. */
	void fire(Actor a, float fx, float fy, InputEvent.Type... types) {
		Stage stage = a.getStage();
		Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() * fy));
		for (InputEvent.Type type : types) {
			InputEvent e = new InputEvent();
			e.setType(type);
			e.setStage(stage);
			e.setStageX(p.x);
			e.setStageY(p.y);
			a.fire(e);
			if (type == InputEvent.Type.touchUp && stage != null) stage.cancelTouchFocus();
		}
	}

	/** Types into a field the way the screens take text: a tap opens the input panel, then OK. */
	void type(String hint, String text) {
		tap(field(hint));
		((TextField) stage().getKeyboardFocus()).setText(text);
		tap("OK");
	}

	/** The texts of the dialog on the screen, or null when there is none. */
	String popup() {
		Actor p = stage() == null ? null : stage().getRoot().findActor("popup");
		return p == null ? null : texts(p);
	}

	String temp() {
		BaseScreen s = game.getScreen();
		return s.lastTempMessageDialog == null || s.lastTempMessageDialog.getStage() == null ? null
				: texts(s.lastTempMessageDialog);
	}

	static String texts(Actor root) {
		StringBuilder b = new StringBuilder();
		for (Label l : all(root, Label.class)) b.append(l.getText()).append('\n');
		return b.toString();
	}

	/** A gesture through the screen's input processor: "d", "m" or "u" (down, move, up) with x, y per pointer. */
	void touch(String kind, int... xy) {
		InputProcessor p = Gdx.input.getInputProcessor();
		for (int i = 0; i < xy.length; i += 2) {
			if (kind.equals("d")) p.touchDown(xy[i], xy[i + 1], i / 2, 0);
			else if (kind.equals("m")) p.touchDragged(xy[i], xy[i + 1], i / 2);
			else p.touchUp(xy[i], xy[i + 1], i / 2, 0);
		}
		time += 5;
	}

	Preferences prefs() {
		return app.getPreferences("lannoza");
	}

	/** What the server now sends for get_all to this user. */
	static String serverData(int userId) {
		try (Scanner s = new Scanner(new URL(URL + "/ajax-requests.php?get_all=true&user_id=" + userId).openStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stand-in for OpenGL ES 2.0: hands out ids, reports every shader compiled and linked with the attributes and
	 * uniforms its source declares, and records for each glDrawElements the size of the texture on unit 0 with
	 * the sources of the program in use, the last value set to each uniform of three floats, by name, and the
	 * programs not yet deleted.
	 */
	static class Gl implements InvocationHandler {
		private static final Pattern DECLARATION = Pattern.compile("\\b(attribute|uniform)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+(\\w+)");
		final List<String> draws = new ArrayList<String>();
		final Map<String, String> uniforms = new HashMap<String, String>();
		private final Set<Integer> programs = new HashSet<Integer>();
		private final Map<Integer, String> locations = new HashMap<Integer, String>();
		private final Map<Integer, String> source = new HashMap<Integer, String>(), size = new HashMap<Integer, String>();
		private final int[] bound = new int[32];
		private int ids = 1, program, unit;

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) {
			String n = m.getName();
			switch (n) {
				case "glShaderSource":
					source.put((Integer) a[0], (String) a[1]);
					break;
				case "glAttachShader":
					source.merge((Integer) a[0], source.get(a[1]), String::concat);
					break;
				case "glCreateProgram":
					programs.add(ids);
					break;
				case "glDeleteProgram":
					programs.remove(a[0]);
					break;
				case "glUseProgram":
					program = (Integer) a[0];
					break;
				case "glActiveTexture":
					unit = (Integer) a[0] - GL20.GL_TEXTURE0;
					break;
				case "glBindTexture":
					bound[unit] = (Integer) a[1];
					break;
				case "glTexImage2D":
					if ((Integer) a[1] == 0) size.put(bound[unit], a[3] + "x" + a[4]);
					break;
				case "glGetUniformLocation":
					locations.put(ids, (String) a[1]);
					break;
				case "glUniform3f":
					uniforms.put(locations.get(a[0]), "(" + a[1] + "," + a[2] + "," + a[3] + ")");
					break;
				case "glDrawElements":
					draws.add(size.get(bound[0]) + " " + source.get(program));
					break;
				case "glGetProgramiv":
					int pname = (Integer) a[1];
					((IntBuffer) a[2]).put(0, pname == GL20.GL_ACTIVE_ATTRIBUTES ? names((Integer) a[0], "attribute").size()
							: pname == GL20.GL_ACTIVE_UNIFORMS ? names((Integer) a[0], "uniform").size() : 1);
					break;
				case "glGetShaderiv":
				case "glGetIntegerv":
					((IntBuffer) a[a.length - 1]).put(0, n.equals("glGetIntegerv") ? 16 : 1);
					break;
				case "glGetActiveAttrib":
				case "glGetActiveUniform":
					return names((Integer) a[0], n.equals("glGetActiveAttrib") ? "attribute" : "uniform").get((Integer) a[1]);
				case "glGenBuffers":
				case "glGenTextures":
				case "glGenFramebuffers":
				case "glGenRenderbuffers":
					IntBuffer b = (IntBuffer) a[1];
					for (int i = 0; i < (Integer) a[0]; i++) b.put(b.position() + i, ids++);
					break;
			}
			Class<?> r = m.getReturnType();
			if (r == int.class) return n.equals("glGetError") ? 0 : n.equals("glCheckFramebufferStatus") ? GL20.GL_FRAMEBUFFER_COMPLETE : ids++;
			if (r == boolean.class) return false;
			return r == String.class ? "" : null;
		}

		/** How many programs of 2D batches and shape renderers are not yet deleted. */
		long batches() {
			return programs.stream().filter(p -> source.get(p).matches("(?s).*uniform mat4 u_proj(Trans|ModelView);.*")).count();
		}

		private List<String> names(int program, String kind) {
			LinkedHashSet<String> names = new LinkedHashSet<String>();
			Matcher matcher = DECLARATION.matcher(source.getOrDefault(program, ""));
			while (matcher.find())
				if (matcher.group(1).equals(kind)) names.add(matcher.group(2));
			return new ArrayList<String>(names);
		}
	}
}
