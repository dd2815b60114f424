package com.lannoza.stubs.server;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.lannoza.se.util.maputil.Coordinate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server (the one util/RequestHandler talks to). It serves /ping and
 * /ajax-requests.php on 127.0.0.1 from the data files in stubs/server-data (another directory with
 * -Dlannoza.server.data): users.json, areas.json, and per zone &lt;zone&gt;.grid, the elevation grid
 * the zone's zip is built from. Lines, landmarks and tracks in areas.json are placed by grid position
 * (row, col pairs), and dates by offsets from now, so the data is current on any day.
 * What the app saves (tracks, comments, votes) is kept in memory, so the next get_all shows it.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.lannoza.stubs.server.AppServer
 * (port 8080, or the first argument / -Dlannoza.server.port), then run the app with
 * -Dlannoza.server=http://127.0.0.1:8080. Tests use AppServer.forTests() (stop() and start(port) to
 * take it away and back).
 */
public class AppServer {

	private static final ZoneId SWEDEN = ZoneId.of("Europe/Stockholm");
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final long HOUR = 3600000L;
	/** Size in pixels of each tile's normal map and map. */
	private static final int TILE_IMAGE = 128;

	private final JsonValue data;
	private final Map<Integer, JsonValue> users = new HashMap<>();
	private final Map<String, JsonValue> zones = new HashMap<>();
	private final Map<String, JsonValue> lines = new HashMap<>();
	private final Map<String, Grid> grids = new HashMap<>();
	private final List<Comment> comments = new ArrayList<>();
	/** Tracks by id: {zone_ID, tracks_ID, username, path, times}. */
	private final Map<String, String[]> tracks = new LinkedHashMap<>();
	/** Per line id, each user's {rating, difficulty}. */
	private final Map<String, Map<Integer, int[]>> votes = new HashMap<>();
	private int lastCommentId;
	private HttpServer server;
	private static AppServer shared;

	public AppServer() throws IOException {
		File dir = new File(System.getProperty("lannoza.server.data", "stubs/server-data"));
		for (JsonValue user : new JsonReader().parse(Files.readString(new File(dir, "users.json").toPath())))
			users.put(user.getInt("user_ID"), user);
		data = new JsonReader().parse(Files.readString(new File(dir, "areas.json").toPath()));
		long now = System.currentTimeMillis();
		for (JsonValue area : data.get("areas")) {
			for (JsonValue zone : area.get("zones")) {
				String zoneId = zone.getString("zone_ID");
				Grid grid = new Grid(new File(dir, zoneId + ".grid"));
				zones.put(zoneId, zone);
				grids.put(zoneId, grid);
				for (JsonValue line : zone.get("lines")) {
					lines.put(line.getString("line_ID"), line);
					for (JsonValue c : line.get("comments")) {
						comments.add(new Comment(c.getInt("comment_ID"), line.getString("line_ID"), c.getInt("user_ID"), c.getString("title"),
								c.getString("content"), now - c.getInt("days_ago") * 24 * HOUR));
						lastCommentId = Math.max(lastCommentId, c.getInt("comment_ID"));
					}
				}
				for (JsonValue t : zone.get("tracks")) {
					List<double[]> points = densify(t.get("path"));
					long start = now - t.getInt("hours_ago") * HOUR;
					StringBuilder times = new StringBuilder();
					for (int i = 0; i < points.size(); i++)
						times.append(i == 0 ? "" : ",").append(start + t.getInt("minutes") * 60000L * i / (points.size() - 1));
					tracks.put(t.getString("tracks_ID"), new String[] {zoneId, t.getString("tracks_ID"),
							users.get(t.getInt("user_ID")).getString("name"), grid.path(points), times.toString()});
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("lannoza.server.port", 8080);
		AppServer appServer = new AppServer();
		appServer.start(port);
		System.out.println("App server stand-in on http://127.0.0.1:" + appServer.getPort() + " (log in as test@example.com / test)");
	}

	/**
	 * Listens on 127.0.0.1; port 0 takes a free one (see getPort). Requests are handled one at a
	 * time on the server's thread.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ping", exchange -> reply(exchange, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/ajax-requests.php", this::handle);
		server.start();
	}

	/**
	 * The one server the tests of a JVM share, started on a free port on first use, with
	 * lannoza.server pointed at it (RequestHandler reads that property once, when it is loaded, so
	 * call this first).
	 */
	public static synchronized AppServer forTests() throws IOException {
		if (shared == null) {
			shared = new AppServer();
			shared.start(0);
			System.setProperty("lannoza.server", "http://127.0.0.1:" + shared.getPort());
		}
		return shared;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * What was saved is kept, so start can serve it again.
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		try {
			if (p.containsKey("zone_data")) {
				byte[] zip = zoneZip(p.get("zone_id"));
				reply(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
			} else {
				reply(exchange, 200, "text/plain; charset=utf-8", text(p).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * The replies RequestHandler's callers read, keyed as RequestHandler sends them.
	 */
	private String text(Map<String, String> p) throws IOException {
		if (p.containsKey("login"))
			return login(p.get("email"), p.get("password"));
		JsonValue user = users.get(Integer.valueOf(p.getOrDefault("user_id", "-1")));
		if (p.containsKey("get_all"))
			return getAll(user);
		if (user == null)
			return "Okänd användare";
		int userId = user.getInt("user_ID");
		if (p.containsKey("save_tracks")) {
			tracks.put(p.get("tracks_id"), new String[] {p.get("zone_id"), p.get("tracks_id"), user.getString("name"), p.get("path"), p.get("times")});
			return "success";
		}
		if (p.containsKey("save_comment")) {
			comments.add(new Comment(++lastCommentId, p.get("line_id"), userId, p.get("title"), p.get("comment"), System.currentTimeMillis()));
			return "success:" + lastCommentId;
		}
		if (p.containsKey("delete_comment")) {
			for (Iterator<Comment> i = comments.iterator(); i.hasNext(); ) {
				Comment comment = i.next();
				if (comment.id == Integer.parseInt(p.get("comment_id")) && comment.userId == userId) {
					i.remove();
					return "success";
				}
			}
			return "Kommentaren kunde inte tas bort";
		}
		if (p.containsKey("save_vote")) {
			Map<Integer, int[]> lineVotes = votes.computeIfAbsent(p.get("line_id"), k -> new HashMap<>());
			boolean updated = lineVotes.put(userId, new int[] {Integer.parseInt(p.get("rating")), Integer.parseInt(p.get("difficulty"))}) != null;
			int[] score = score(lines.get(p.get("line_id")));
			return "success:" + score[0] + ":" + score[1] + (updated ? ":updated" : "");
		}
		return "Okänd förfrågan";
	}

	private String login(String email, String password) throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter w = new JsonWriter(out);
		w.setOutputType(JsonWriter.OutputType.json);
		w.object();
		for (JsonValue user : users.values()) {
			if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
				w.set("logged_in", true).set("user_ID", user.getInt("user_ID")).set("user_name", user.getString("name")).set("user_group", user.getInt("group"));
				return w.pop().getWriter().toString();
			}
		}
		w.set("logged_in", false).set("reason", "Fel e-postadress eller lösenord");
		return w.pop().getWriter().toString();
	}

	/**
	 * The area data AreaDataReader reads.
	 */
	private String getAll(JsonValue user) throws IOException {
		long now = System.currentTimeMillis();
		LocalDate today = LocalDate.now(SWEDEN);
		JsonWriter w = new JsonWriter(new StringWriter());
		w.setOutputType(JsonWriter.OutputType.json);
		w.object().set("version", data.getFloat("version")).object("user");
		if (user != null)
			w.set("name", user.getString("name")).set("group", user.getInt("group"));
		w.pop().array("areas");
		for (JsonValue area : data.get("areas")) {
			w.object();
			copy(w, area);
			w.array("zones");
			JsonValue avalanche = area.get("avalanche");
			JsonValue weather = area.get("weather");
			for (JsonValue zone : area.get("zones")) {
				String zoneId = zone.getString("zone_ID");
				Grid grid = grids.get(zoneId);
				w.object();
				copy(w, zone);
				w.set("area_ID", area.getString("area_ID")).set("avalanche_ID", avalanche == null ? 0 : avalanche.getInt("avalanche_ID"))
						.set("bounds", grid.bounds).set("zone_number", 33).set("zone_letter", "V").array("lines");
				for (JsonValue line : zone.get("lines")) {
					w.object();
					copy(w, line, "rating", "difficulty");
					int[] score = score(line);
					w.set("zone_ID", zoneId).set("rating", score[0]).set("difficulty", score[1]);
					grid.writeLine(w, densify(line.get("path")));
					w.array("comments");
					for (Comment c : comments) {
						if (c.lineId.equals(line.getString("line_ID")))
							w.object().set("comment_ID", c.id).set("title", c.title).set("content", c.content).set("username", users.get(c.userId).getString("name"))
									.set("user_ID", c.userId).set("line_ID", c.lineId).set("date_added", UTC.format(Instant.ofEpochMilli(c.time))).pop();
					}
					w.pop().pop();
				}
				w.pop().array("tracks");
				for (String[] t : tracks.values()) {
					if (t[0].equals(zoneId))
						w.object().set("zone_ID", t[0]).set("tracks_ID", t[1]).set("username", t[2]).set("path", t[3]).set("times", t[4]).pop();
				}
				w.pop().array("landmarks");
				for (JsonValue landmark : zone.get("landmarks")) {
					float[] at = landmark.get("at").asFloatArray();
					Coordinate c = grid.coordinate(at[0], at[1]);
					w.object();
					copy(w, landmark);
					w.set("zone_ID", zoneId).set("latitude", c.latitude).set("longitude", c.longitude).set("elevation", Math.round(grid.at(at[0], at[1]))).pop();
				}
				w.pop().object("avalanche");
				if (avalanche != null) {
					copy(w, avalanche);
					w.set("date_updated", UTC.format(Instant.ofEpochMilli(now))).object("forecast").array("hazards");
					for (JsonValue hazard : avalanche.get("hazards"))
						w.object().set("date", today.plusDays(hazard.getInt(0)).toString()).set("hazard", hazard.getInt(1)).pop();
					w.pop().json("problems", avalanche.get("problems").toJson(JsonWriter.OutputType.json)).pop();
				}
				w.pop().object("weather");
				ZonedDateTime midnight = today.atStartOfDay(SWEDEN);
				for (int i = 0; i < weather.get("temp").size; i++) {
					long time = midnight.plusHours(weather.getInt("first_hour") + i * weather.getInt("step")).toInstant().toEpochMilli();
					w.object(String.valueOf(time)).set("data_type", time < now ? "observation" : "forecast");
					for (JsonValue series : weather) {
						if (series.isArray())
							w.json(series.name, series.get(i).asString());
					}
					w.pop();
				}
				w.pop().pop();
			}
			w.pop().pop();
		}
		return w.pop().pop().getWriter().toString();
	}

	/**
	 * Writes the plain values (not arrays or objects) of a data object, but for the names skipped.
	 */
	private static void copy(JsonWriter w, JsonValue object, String... skip) throws IOException {
		for (JsonValue value : object) {
			if (value.isValue() && !List.of(skip).contains(value.name))
				w.json(value.name, value.isString() ? JsonWriter.OutputType.json.quoteValue(value.asString()) : value.asString());
		}
	}

	/**
	 * The line's {rating, difficulty}: the rounded mean of the votes in its data and the votes cast
	 * since.
	 */
	private int[] score(JsonValue line) {
		int n = line.getInt("votes");
		float rating = line.getInt("rating") * n, difficulty = line.getInt("difficulty") * n;
		Map<Integer, int[]> cast = votes.getOrDefault(line.getString("line_ID"), Collections.emptyMap());
		for (int[] vote : cast.values()) {
			rating += vote[0];
			difficulty += vote[1];
		}
		n += cast.size();
		return new int[] {Math.round(rating / n), Math.round(difficulty / n)};
	}

	/**
	 * The (row, col) waypoints of a data path, with points about one cell apart between them.
	 */
	private static List<double[]> densify(JsonValue path) {
		float[] p = path.asFloatArray();
		List<double[]> points = new ArrayList<>();
		for (int i = 0; i + 3 < p.length; i += 2) {
			int steps = (int) Math.ceil(Math.hypot(p[i + 2] - p[i], p[i + 3] - p[i + 1]));
			for (int s = 0; s < steps; s++)
				points.add(new double[] {p[i] + (p[i + 2] - p[i]) * s / steps, p[i + 1] + (p[i + 3] - p[i + 1]) * s / steps});
		}
		points.add(new double[] {p[p.length - 2], p[p.length - 1]});
		return points;
	}

	/**
	 * The zip Assets.unzipZoneFiles reads: flat, named as Zone.getZoneFiles lists the files.
	 */
	private byte[] zoneZip(String zoneId) throws IOException {
		JsonValue zone = zones.get(zoneId);
		if (zone == null)
			return null;
		Grid g = grids.get(zoneId);
		int tileRows = zone.getInt("tile_rows"), tileCols = zone.getInt("tile_cols");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		entry(zip, zoneId + "_obj.pal", g.terrain(tileRows, tileCols));
		entry(zip, zoneId + "_raster.pal", g.raster());
		for (int tr = 0; tr < tileRows; tr++) {
			for (int tc = 0; tc < tileCols; tc++) {
				BufferedImage[] images = g.tileImages(g.tileStart(tr, tileRows, g.rows), g.tileStart(tr + 1, tileRows, g.rows),
						g.tileStart(tc, tileCols, g.cols), g.tileStart(tc + 1, tileCols, g.cols), zone.getInt("tree_level"));
				entry(zip, zoneId + "_nm_" + tr + "_" + tc + ".jpg", jpeg(images[0]));
				entry(zip, zoneId + "_map_" + tr + "_" + tc + ".jpg", jpeg(images[1]));
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static class Comment {
		final int id, userId;
		final String lineId, title, content;
		final long time;

		Comment(int id, String lineId, int userId, String title, String content, long time) {
			this.id = id;
			this.lineId = lineId;
			this.userId = userId;
			this.title = title;
			this.content = content;
			this.time = time;
		}
	}

	/**
	 * A zone's elevation grid, in the app's frame: sample (row, col) lies at x = col * cellSize,
	 * z = row * cellSize (row 0 north), northing yll + (rows - row) * cellSize, easting
	 * xll + col * cellSize, as Raster.getPositionFromCoordinates maps them.
	 */
	private static class Grid {
		final int rows, cols;
		final float xll, yll, cs, min;
		final float[] h;
		/** "minLat,minLon,maxLat,maxLon": the largest such box inside the grid. */
		final String bounds;

		Grid(File file) throws IOException {
			List<String> text = Files.readAllLines(file.toPath());
			text.removeIf(line -> line.startsWith("#"));
			String[] header = text.get(0).trim().split("\\s+");
			xll = Float.parseFloat(header[0]);
			yll = Float.parseFloat(header[1]);
			cs = Float.parseFloat(header[2]);
			rows = text.size() - 1;
			cols = text.get(1).trim().split("\\s+").length;
			h = new float[rows * cols];
			float lowest = Float.MAX_VALUE;
			for (int r = 0; r < rows; r++) {
				String[] values = text.get(r + 1).trim().split("\\s+");
				for (int c = 0; c < cols; c++) {
					h[r * cols + c] = Float.parseFloat(values[c]);
					lowest = Math.min(lowest, h[r * cols + c]);
				}
			}
			min = lowest;
			Coordinate nw = coordinate(0, 0), ne = coordinate(0, cols - 1), sw = coordinate(rows - 1, 0), se = coordinate(rows - 1, cols - 1);
			bounds = Math.max(sw.latitude, se.latitude) + "," + Math.max(nw.longitude, sw.longitude) + ","
					+ Math.min(nw.latitude, ne.latitude) + "," + Math.min(ne.longitude, se.longitude);
		}

		Coordinate coordinate(double row, double col) {
			return new Coordinate(yll + (rows - row) * cs, xll + col * cs, 33, 'V');
		}

		/** Bilinear elevation at a fractional grid position, clamped to the grid. */
		float at(double row, double col) {
			double r = Math.max(0, Math.min(rows - 1, row)), c = Math.max(0, Math.min(cols - 1, col));
			int r0 = Math.min((int) r, rows - 2), c0 = Math.min((int) c, cols - 2);
			double fr = r - r0, fc = c - c0;
			return (float) ((h[r0 * cols + c0] * (1 - fc) + h[r0 * cols + c0 + 1] * fc) * (1 - fr)
					+ (h[(r0 + 1) * cols + c0] * (1 - fc) + h[(r0 + 1) * cols + c0 + 1] * fc) * fr);
		}

		String path(List<double[]> points) {
			StringBuilder path = new StringBuilder();
			for (double[] p : points) {
				Coordinate c = coordinate(p[0], p[1]);
				path.append(path.length() == 0 ? "" : ",").append(c.latitude).append(',').append(c.longitude);
			}
			return path.toString();
		}

		/** The line's path and the statistics the app shows, measured on the grid. */
		void writeLine(JsonWriter w, List<double[]> points) throws IOException {
			float top = -Float.MAX_VALUE, bottom = Float.MAX_VALUE;
			double length = 0, flat = 0, maxSlope = 0;
			for (int i = 0; i < points.size(); i++) {
				float y = at(points.get(i)[0], points.get(i)[1]);
				top = Math.max(top, y);
				bottom = Math.min(bottom, y);
				if (i > 0) {
					double dxz = Math.hypot(points.get(i)[0] - points.get(i - 1)[0], points.get(i)[1] - points.get(i - 1)[1]) * cs;
					double dy = Math.abs(y - at(points.get(i - 1)[0], points.get(i - 1)[1]));
					length += Math.hypot(dxz, dy);
					flat += dxz;
					maxSlope = Math.max(maxSlope, Math.toDegrees(Math.atan2(dy, dxz)));
				}
			}
			w.set("path", path(points)).set("top_elevation", Math.round(top)).set("bottom_elevation", Math.round(bottom))
					.set("vertical_drop", Math.round(top) - Math.round(bottom)).set("length", Math.round(length))
					.set("max_slope", Math.round(maxSlope)).set("mean_slope", Math.round(Math.toDegrees(Math.atan2(top - bottom, flat))));
		}

		/** First sample row (or col) of tile i of n; neighbouring tiles share their edge samples. */
		int tileStart(int i, int n, int samples) {
			return i * (samples - 1) / n;
		}

		/**
		 * The file TerrainLoader reads: tile counts, the centre (as Raster.getCenter gives it), each
		 * tile's triangulated samples, then the border skirt.
		 */
		byte[] terrain(int tileRows, int tileCols) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(tileCols);
			out.writeInt(tileRows);
			int centerRow = rows / 2, centerCol = cols / 2;
			out.writeFloat(centerCol * cs);
			out.writeFloat(h[centerRow * cols + centerCol]);
			out.writeFloat(centerRow * cs);
			for (int tr = 0; tr < tileRows; tr++) {
				for (int tc = 0; tc < tileCols; tc++) {
					int r0 = tileStart(tr, tileRows, rows), r1 = tileStart(tr + 1, tileRows, rows);
					int c0 = tileStart(tc, tileCols, cols), c1 = tileStart(tc + 1, tileCols, cols), width = c1 - c0 + 1;
					out.writeInt((r1 - r0 + 1) * width);
					out.writeInt((r1 - r0) * (c1 - c0) * 6);
					for (int r = r0; r <= r1; r++) {
						for (int c = c0; c <= c1; c++) {
							out.writeFloat(c * cs);
							out.writeFloat(h[r * cols + c]);
							out.writeFloat(r * cs);
						}
					}
					// Two triangles per cell, counter-clockwise seen from above.
					for (int r = 0; r < r1 - r0; r++) {
						for (int c = 0; c < c1 - c0; c++) {
							int i = r * width + c;
							for (int index : new int[] {i, i + width, i + 1, i + 1, i + width, i + width + 1})
								out.writeInt(index);
						}
					}
				}
			}
			// Border: per side (0 north, 1 west, 2 south, 3 east, as the normal codes), a top vertex
			// at each edge sample and one below the lowest sample, faced outwards.
			out.writeInt(4 * (rows + cols));
			out.writeInt(12 * (rows + cols - 2));
			for (int side = 0; side < 4; side++) {
				int n = side % 2 == 0 ? cols : rows;
				for (int i = 0; i < n; i++) {
					int r = side == 0 ? 0 : side == 2 ? rows - 1 : i, c = side == 1 ? 0 : side == 3 ? cols - 1 : i;
					for (float y : new float[] {h[r * cols + c], min - 100}) {
						out.writeFloat(c * cs);
						out.writeFloat(y);
						out.writeFloat(r * cs);
						out.writeInt(side);
					}
				}
			}
			for (int side = 0, base = 0; side < 4; base += 2 * (side % 2 == 0 ? cols : rows), side++) {
				for (int i = 0; i + 1 < (side % 2 == 0 ? cols : rows); i++) {
					int top = base + 2 * i;
					int[] quad = side == 0 || side == 3 ? new int[] {top, top + 2, top + 1, top + 2, top + 3, top + 1}
							: new int[] {top, top + 1, top + 2, top + 2, top + 1, top + 3};
					for (int index : quad)
						out.writeInt(index);
				}
			}
			return bytes.toByteArray();
		}

		/** The file RasterLoader reads. */
		byte[] raster() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(cols);
			out.writeInt(rows);
			out.writeFloat(xll);
			out.writeFloat(yll);
			out.writeFloat(cs);
			out.writeFloat(-9999);
			for (float value : h)
				out.writeFloat(value);
			return bytes.toByteArray();
		}

		/**
		 * A tile's normal map (RGB = n * 0.5 + 0.5, n the unit normal with x east, y up, z south;
		 * row 0 north) and its map, a plain placeholder: light green below the tree level, white
		 * above.
		 */
		BufferedImage[] tileImages(int r0, int r1, int c0, int c1, int treeLevel) {
			BufferedImage normals = new BufferedImage(TILE_IMAGE, TILE_IMAGE, BufferedImage.TYPE_INT_RGB);
			BufferedImage map = new BufferedImage(TILE_IMAGE, TILE_IMAGE, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < TILE_IMAGE; y++) {
				for (int x = 0; x < TILE_IMAGE; x++) {
					double r = r0 + (r1 - r0) * (y + 0.5) / TILE_IMAGE, c = c0 + (c1 - c0) * (x + 0.5) / TILE_IMAGE;
					double dx = (at(r, c + 0.5) - at(r, c - 0.5)) / cs, dz = (at(r + 0.5, c) - at(r - 0.5, c)) / cs;
					double length = Math.sqrt(dx * dx + 1 + dz * dz);
					normals.setRGB(x, y, channel(-dx / length) << 16 | channel(1 / length) << 8 | channel(-dz / length));
					map.setRGB(x, y, at(r, c) < treeLevel ? 0xDCEBD2 : 0xF6F6F2);
				}
			}
			return new BufferedImage[] {normals, map};
		}

		private static int channel(double n) {
			return (int) Math.round((n * 0.5 + 0.5) * 255);
		}
	}
}
