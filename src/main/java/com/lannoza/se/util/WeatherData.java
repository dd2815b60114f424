/*
 * Holds one forecast entry. It stores the date, temperature, wind, precipitation, data type and
 * weather symbol, and derives a compass label from the wind degree when it is built. Only the date
 * can change afterwards.
 */
package com.lannoza.se.util;

import java.util.Date;

public class WeatherData {

	private Date date;
	private float temperature;
	private float windSpeed;
	private float precipitation;
	private float snowPrecipitation;
	private String windDirection;
	private int windDirectionDegree;
	private String dataType;
	private int weatherSymbol;

	public WeatherData(Date date, String dataType, float temperature, float windSpeed, int windDirectionDegree, float precipitation, float snowPrecipitation, int weatherSymbol) {
		this.date = date;
		this.temperature = temperature;
		this.windSpeed = windSpeed;
		this.precipitation = precipitation;
		this.snowPrecipitation = snowPrecipitation;
		this.dataType = dataType;
		this.windDirectionDegree = windDirectionDegree;
		// Computed once here, so the label is fixed by the degree passed to the constructor.
		this.windDirection = getDirection(windDirectionDegree);
		this.weatherSymbol = weatherSymbol;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public float getTemperature() {
		return temperature;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public float getPrecipitation() {
		return precipitation;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public int getWindDirectionDegree() {
		return windDirectionDegree;
	}

	public float getSnowPrecipitation() {
		return snowPrecipitation;
	}

	public String getDataType() {
		return dataType;
	}

	public int getWeatherSymbol() {
		return weatherSymbol;
	}

	@Override
	public String toString() {
		// Shows temperature followed by char 176, then wind speed in m/s with its direction, then
		// precipitation in mm/h, separated by " | ". Snow and the symbol are left out.
		String output = temperature + "" + (char) 176 + " | ";
		output += windSpeed + " m/s (" + windDirection + ") | ";
		output += precipitation + " mm/h";
		return output;
	}

	private String getDirection(int degree) {
		// Each of the eight labels covers a 45° sector; 100 gives "O". Any degree matching no
		// sector gives "N", including 0–22, 338–359 and values below 0 or above 360. Since degree
		// is an int, it can never equal a .5 boundary.
		if(degree > 22.5 && degree < 67.5 ) return "NO";
		else if(degree > 67.5 && degree < 112.5 ) return "O";
		else if(degree > 112.5 && degree < 157.5 ) return "SO";
		else if(degree > 157.5 && degree < 202.5 ) return "S";
		else if(degree > 202.5 && degree < 247.5 ) return "SV";
		else if(degree > 247.5 && degree < 292.5 ) return "V";
		else if(degree > 292.5 && degree < 337.5 ) return "NV";
		else return "N";
	}

}
