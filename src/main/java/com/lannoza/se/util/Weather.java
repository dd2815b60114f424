/*
 * Keeps forecast entries keyed by date and a minute-resolution cursor over a five-day window.
 * Index 2880 (day 2) is the day of currentTime, so index 0 is midnight two days earlier. setTime,
 * setTimeByIndex and update move the cursor: they record whether the day or hour changed and look
 * up the weather for the picked moment. update also notifies the change listener, which must be
 * set first. Drawable lookups for symbols need setSkin first.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Weather {

	public static final int DAYS = 5;
	public static final int MINUTES = 1440;
	/**
	 * 7200 minute steps; valid indices are 0 to 7199.
	 */
	public static final int TIME_STEPS = MINUTES * DAYS;
	private static final String NIGHT_POSTFIX = "_night";

	private List<Date> weatherDates = new ArrayList<Date>();
	private Map<Date, WeatherData> weatherData = new HashMap<Date, WeatherData>();
	private ChangeListener listener;

	private Date currentTime;
	private Date pickedDate;
	private WeatherData pickedWeatherData;
	private int pickedIndex;
	private int speed;
	private boolean playing;
	private boolean dayTime;

	//Current transition states
	private int pickedDayIndex;
	private boolean dayNightChange;
	private boolean newDay;
	private boolean newHour;
	private Skin skin;

	public Weather(List<WeatherData> weatherData) {
		for (WeatherData data : weatherData) {
			weatherDates.add(data.getDate());
			this.weatherData.put(data.getDate(), data);
		}
		Collections.sort(this.weatherDates);
		reset();
	}

	public void update() {
		// Moves speed minutes forward; going past 7199 wraps back to 0, the start of the window.
		int newIndex = pickedIndex + speed;
		if(newIndex > TIME_STEPS - 1) newIndex = 0;
		setTimeByIndex(newIndex);
		listener.changed(new ChangeListener.ChangeEvent(), null);
	}

	public void setTime(Date date) {
		setTimeByIndex(getIndexFromDate(date));
	}

	public void setTimeByIndex(int index) {
		pickedIndex = index;
		// Integer division already floors. Example: index 4380 gives 4380/1440=3, so dayIndex 1
		// (the day after currentTime); 4380%1440=60 gives 01:00.
		int dayIndex = (int) Math.floor(index / (MINUTES)) - 2;
		int minute = index % MINUTES;
		int hour = minute / 60;
		minute = minute % 60;

		pickedDayIndex = dayIndex + 2;
		Date pickDate = DateUtil.addDays(currentTime, dayIndex);
		pickDate = DateUtil.setTime(pickDate, hour, minute);
		// Compared with the previous picked date. Only the day of the year is checked, so dates
		// exactly a year apart would not count as a new day.
		newDay = DateUtil.getDayOfYear(pickDate) != DateUtil.getDayOfYear(pickedDate);
		newHour = newDay;
		if(!newDay) newHour = DateUtil.getHourOfDay(pickDate) != DateUtil.getHourOfDay(pickedDate);
		pickedDate = pickDate;
		pickedWeatherData = getWeatherData(pickedDate);
	}

	private WeatherData getNearestWeatherData(Date date) {
		WeatherData found = null;
		long min = Long.MAX_VALUE;
		for(Date weatherDate : weatherDates) {
			long distance = date.getTime() - weatherDate.getTime();
			// Only entries strictly before the date count, so this returns the latest earlier
			// entry, or null if none is earlier.
			if(distance > 0 && distance < min) {
				found = weatherData.get(weatherDate);
				min = distance;
			}
		}
		return found;
	}


	public void reset() {
		currentTime = new Date();
		// Set before setTime so the newDay and newHour comparisons have a previous date. The first
		// pick is today, at currentTime's minute.
		pickedDate = new Date();
		speed = 1;
		setTime(currentTime);
	}

	public void setDayTime(boolean dayTime) {
		// dayNightChange is true only right after a call that flips the value; the next call with
		// the same value clears it.
		if(this.dayTime != dayTime) {
			this.dayTime = dayTime;
			dayNightChange = true;
		} else {
			dayNightChange = false;
		}
	}

	public boolean isDayTime() {
		return dayTime;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public Date getPickedDate() {
		return pickedDate;
	}

	public int getPickedIndex() {
		return pickedIndex;
	}

	public void setSkin(Skin skin) {
		this.skin = skin;
	}

	/**
	 * The result is not clamped: a date three days ahead gives 5*1440 + minute, which lies past
	 * TIME_STEPS - 1. Days are counted between the midnights, so a new year in between counts
	 * as any other day.
	 */
	public int getIndexFromDate(Date date) {
		long midnights = DateUtil.toMidnight(date).getTime() - DateUtil.toMidnight(currentTime).getTime();
		int minuteOfDay = DateUtil.getHourOfDay(date) * 60 + DateUtil.getMinute(date);
		// Rounding the gap between midnights to whole days absorbs 23- or 25-hour days.
		int dayIndex = Math.round(midnights / (24 * 3600000f)) + 2;
		return dayIndex * (MINUTES) + minuteOfDay;
	}

	public List<Date> getDates() {
		return weatherDates;
	}

	public WeatherData getWeatherData(Date pickedDate) {
		// An exact map hit needs an entry whose Date equals the toLastHour result; otherwise the
		// latest earlier entry is used.
		WeatherData data = weatherData.get(DateUtil.toLastHour(pickedDate));
		if(data == null) data = getNearestWeatherData(pickedDate);
		return data;
	}

	public Date getCurrentTime() {
		return currentTime;
	}

	public void setSpeed(int step) {
		speed = step;
	}

	public WeatherData getPickedWeatherData() {
		return pickedWeatherData;
	}

	public Drawable getHazardDrawable(int symbol) {
		return skin.getDrawable("hazard_" + symbol);
	}

	public Drawable getWeatherDrawable(int symbol, boolean dayTime) {
		String name = "weather_" + symbol;
		// Falls back to the day drawable when the skin has no "_night" region for the symbol.
		if(!dayTime && skin.has(name + NIGHT_POSTFIX, TextureRegion.class)) {
			return skin.getDrawable(name + NIGHT_POSTFIX);
		}
		return skin.getDrawable(name);
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.listener = changeListener;
	}

	public boolean isNewDay() {
		return newDay;
	}

	public boolean isNewHour() {
		return newHour;
	}

	public boolean isDayNightChange() {
		return dayNightChange;
	}

	public int getPickedDayIndex() {
		return pickedDayIndex;
	}
}
