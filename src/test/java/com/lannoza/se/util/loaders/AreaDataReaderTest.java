/*
 * Builds one area with two zones as compact JSON-style text, feeds it to AreaDataReader and checks
 * what comes back: the user, the areas, each zone's lines and tracks, landmarks, avalanche
 * forecast, weather and tile file names. line() builds one line entry and data() nests two of them
 * in the full document. A version check is tested both ways, and malformed inputs are tested to
 * leave the reader invalid with an error message.
 */
package com.lannoza.se.util.loaders;

import com.badlogic.gdx.math.Vector2;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.Track;
import com.lannoza.se.util.maputil.Zone;
import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

public class AreaDataReaderTest {

	/**
	 * Top elevation is fixed at 1200 and the bottom is derived from the drop, so drop 500 gives
	 * bottom_elevation 700. The comments text goes into the array as it is, so an empty string
	 * gives an empty array.
	 */
	private static String line(String id, String type, int drop, int length, String comments) {
		return "{line_ID:" + id + ",zone_ID:jamt,type:" + type + ",display_name:'L " + id + "',description:d,username:anna,"
				+ "difficulty:2,rating:4,require_climbing:1,path:'63.2,12.3,63.21,12.31',top_elevation:1200,"
				+ "bottom_elevation:" + (1200 - drop) + ",vertical_drop:" + drop + ",length:" + length
				+ ",max_slope:35,mean_slope:25,comments:[" + comments + "]}";
	}

	/**
	 * Dates the forecast and its only hazard with today's date, which the current-hazard assertion
	 * expects to find. The weather entry is keyed by the current time in milliseconds. Values that
	 * hold commas are wrapped in single quotes, and all of them become double quotes at the end,
	 * before parsing. The second zone has avalanche_ID 0 and an empty avalanche object.
	 */
	static String data(String version) {
		String today = DateUtil.format(new Date(), "yyyy-MM-dd");
		long now = new Date().getTime();
		return ("{version:" + version + ",user:{name:anna,group:2},areas:[{area_ID:north,display_name:Norr,color:1,zones:["
				+ "{zone_ID:jamt,area_ID:north,avalanche_ID:3,display_name:Jamt,description:'Fjall',bounds:'63.1,12.2,63.3,12.5',"
				+ "tree_level:800,zone_number:33,zone_letter:V,pos_x:0.3,pos_y:0.6,tile_rows:2,tile_cols:3,lines:["
				+ line("l1", "descent", 500, 2000, "{comment_ID:7,title:Bra,content:Fint,username:bo,user_ID:5,line_ID:l1,date_added:'2026-01-02 10:00:00'}")
				+ "," + line("l2", "ascent", 700, 1500, "") + "],"
				+ "tracks:[{tracks_ID:t1,username:bo,zone_ID:jamt,path:'63.2,12.3,63.22,12.32',times:'1000,61000'}],"
				+ "landmarks:[{landmark_ID:p1,zone_ID:jamt,display_name:Topp,description:x,landmark_type:peak,fireplace:0,beds:0,"
				+ "phone:0,food:0,kiosk:0,latitude:63.2,longitude:12.3,elevation:1500}],"
				+ "avalanche:{avalanche_ID:3,title:Prognos,url:'https://forecast.example',date_updated:'" + today + " 06:00:00',"
				+ "forecast:{hazards:[{date:'" + today + "',hazard:3}],problems:[{title:Vindflak,directions:[1,1,0,0,0,0,0,1],elevations:[800,1000,1500]},{title:Nysno,directions:[0,0,0,0,0,0,1,1],elevations:[1,1,1]}]}},"
				+ "weather:{'" + now + "':{data_type:forecast,temp:-5,w_speed:4,w_dir:270,prec:0.5,weather_symbol:3}}},"
				+ "{zone_ID:other,area_ID:north,avalanche_ID:0,display_name:Other,description:'',bounds:'0,0,1,1',tree_level:0,"
				+ "zone_number:33,zone_letter:V,pos_x:0,pos_y:0,tile_rows:1,tile_cols:1,lines:[],tracks:[],landmarks:[],avalanche:{},weather:{}}]}]}")
				.replace('\'', '"');
	}

	@Test
	public void readsAreasZonesAndTheirContents() {
		// This track's zone is jamt, so the reader appends it to that zone's lines.
		Track unsaved = new Track("jamt", "anna", "u1");
		unsaved.setPathTimeString("63.2,12.3,63.21,12.3", "0,1000");
		AreaDataReader reader = new AreaDataReader(data("1.1"), Collections.singletonList(unsaved));

		assertTrue(reader.isValid());
		assertTrue(reader.checkVersion(1.1f));
		assertTrue(reader.hasUserCredentials());
		assertEquals("anna", reader.getUserName());
		assertEquals(2, reader.getUserGroup());
		assertEquals("Norr", reader.getAreas().get(0).getDisplayName());

		Zone zone = reader.getAreas().get(0).getZones().get(0);
		List<Line> lines = zone.getLines();
		// lines, then server tracks, then the unsaved track of this zone
		assertEquals(4, lines.size());
		assertEquals("Bra", lines.get(0).getComments().get(0).getTitle());
		assertTrue(lines.get(2).isTracks());
		assertTrue(((Track) lines.get(2)).isSavedToWeb());
		// The times '1000,61000' span 60000 ms, which is 60 s.
		assertEquals(60, ((Track) lines.get(2)).getTimeInSeconds());
		assertSame(unsaved, lines.get(3));
		// the zone info counts lines, not tracks
		assertEquals(2, zone.getNrOfLines());
		// The largest drop comes from l2 (700) and the longest line from l1 (2000).
		assertEquals(700, zone.getMaxVerticalDrop());
		assertEquals(2000, zone.getLongestLine());

		assertEquals("Topp", zone.getLandmarks().get(0).getDisplayName());
		assertEquals(3, zone.getAvalancheForecast().getCurrentHazard());
		assertEquals("Vindflak", zone.getAvalancheForecast().getProblems().get(0).getTitle());
		// a problem's aspects reaching the last sector end there
		assertEquals(new Vector2(247.5f, 337.5f), zone.getAvalancheForecast().getProblems().get(1).getAnglesDegrees());
		assertNotNull(zone.getWeather());
		assertTrue(zone.inBounds(lines.get(0).getFirstCoordinate()));

		// every tile of the 2x3 grid, named as Assets.getTerrain parses them
		List<String> files = zone.getZoneFiles();
		// Two .pal files plus two images for each of the 2 x 3 = 6 tiles, 14 in all. The first
		// index runs up to 1 and the second up to 2.
		assertEquals(2 + 2 * 6, files.size());
		assertTrue(files.contains("zones/jamt_obj.pal"));
		assertTrue(files.contains("zones/jamt_raster.pal"));
		assertTrue(files.contains("zones/jamt_nm_1_2.jpg"));
		assertTrue(files.contains("zones/jamt_map_0_2.jpg"));

		// a zone without a forecast holds the one made for that case
		Zone other = reader.getAreas().get(0).getZones().get(1);
		assertEquals(-1, other.getAvalancheForecast().getId());
		// The bounds '0,0,1,1' do not contain the first coordinate of l1.
		assertFalse(other.inBounds(lines.get(0).getFirstCoordinate()));
	}

	@Test
	public void newerDataVersionFailsTheCheck() {
		AreaDataReader reader = new AreaDataReader(data("1.2"), Collections.<Track>emptyList());
		assertTrue(reader.isValid());
		assertFalse(reader.checkVersion(1.1f));
	}

	@Test
	public void badDataIsNotValid() {
		// The inputs are text that is not JSON, a document holding only an empty areas list, and
		// the valid data with its zone letter emptied.
		for (String bad : new String[] {"not json", "{areas:[]}", data("1.1").replace("zone_letter:V", "zone_letter:\"\"")}) {
			AreaDataReader reader = new AreaDataReader(bad, Collections.<Track>emptyList());
			// Passing the input as the message makes a failure name the input that passed.
			assertFalse(bad, reader.isValid());
			assertNotNull(reader.getErrorMessage());
		}
	}
}
