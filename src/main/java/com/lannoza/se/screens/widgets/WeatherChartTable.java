/*
 * Draws a five-day weather chart with temperature, wind and precipitation curves over a grey grid.
 * It adds vertical markers for the current and picked time, weather symbols along the top and
 * avalanche hazard icons along the bottom. The constructor fixes all geometry and builds the grid
 * and the two label tables. The first updateWeather call builds the data lines once, and later
 * calls only move the picked marker. The label tables are never added as children, so drawChart
 * paints them itself after drawing the shapes with its own ShapeRenderer.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.lannoza.se.objects.Sun;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.ChartLine;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.Weather;
import com.lannoza.se.util.WeatherData;
import com.lannoza.se.util.maputil.AvalancheForecast;

import java.util.ArrayList;
import java.util.Date;

public class WeatherChartTable extends Table {
    /**
     * Shared vertical scale for all three series: getYPos maps MIN_VALUE to minY and MAX_VALUE to
     * maxY, so the 70-unit range splits into the seven ySteps of 10 each.
     */
    private static final int MIN_VALUE = -30;
    private static final int MAX_VALUE = 40;
    private Table legendLabels;
    private Table axisLabels;
    private ChartLine current;
    private ChartLine picked;
    private ArrayList<ChartLine> gridLines = new ArrayList<>();
    private ArrayList<ChartLine> dataLines = new ArrayList<>();
    private ArrayList<Image> weatherSymbols = new ArrayList<>();
    private ArrayList<Image> hazardSymbols = new ArrayList<>();
    private WorldUI gui;
    private int height;
    private int sliderWidth;
    private int sliderStart;
    private int innerHorPad;
    private int innerVertPad;
    private int outerPad;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int xCenter;
    private int legendYPos;
    private int symbolsYPos;
    private int xSteps;
    private int ySteps;
    private float xStep;
    private float yStep;
    /**
     * Set by the first createDataLines call; it keeps updateWeather from rebuilding the curves,
     * symbols and current-time marker on later calls.
     */
    private boolean chartLinesCreated;
    /**
     * Left edges of the three legend labels, filled in by createLegendLabels and later used to
     * place the colour sample strokes in createDataLines.
     */
    private float tempLabelPos;
    private float windLabelPos;
    private float precLabelPos;
    private ShapeRenderer renderer;
    private AvalancheForecast avalancheForecast;

    public WeatherChartTable(WorldUI gui, int height, int sliderWidth, int sliderStart) {
        this.gui = gui;
        this.height = height;

        this.sliderWidth = sliderWidth;
        this.sliderStart = sliderStart;

        this.innerHorPad = 70;
        this.innerVertPad = 60;
        this.outerPad = 20;

        // Horizontally the plot runs from sliderStart across sliderWidth. Vertically it keeps
        // outerPad plus innerVertPad (80 px) clear at top and bottom, so height 600 gives minY 80
        // and maxY 520.
        minX = sliderStart;
        maxX = sliderStart + sliderWidth;
        minY = outerPad + innerVertPad;
        maxY = height - outerPad - innerVertPad;
        xCenter = (maxX + minX) / 2;
        // The legend row sits 30 px above the plot top and the weather symbol row 35 px below it.
        legendYPos = height - outerPad - innerVertPad + 30;
        symbolsYPos = height - outerPad - innerVertPad - 35;

        xSteps = 5;
        ySteps = 7;
        xStep = (float) (maxX - minX) / xSteps;
        yStep = (float) (maxY - minY) / ySteps;

        setBackground(gui.uiFactory.getDrawable("bg_border_right"));
        setTouchable(Touchable.enabled);

        createComponents(gui.uiFactory);
        createGridLines();

        renderer = new ShapeRenderer();
        // The projection is taken once from the stage camera, so shapes use that camera's
        // transform as it was at construction.
        renderer.setProjectionMatrix(gui.stage.getCamera().combined);
        renderer.setAutoShapeType(true);
    }

    private void createComponents(UIFactory factory) {
        axisLabels = createAxisLabels(factory);
        legendLabels = createLegendLabels(factory);
    }

    private Table createAxisLabels(UIFactory factory) {
        Table table = new Table();

        Label l1 = factory.createLabel("40", "default_black");
        Label l2 = factory.createLabel("30", "default_black");
        Label l3 = factory.createLabel("20", "default_black");
        Label l4 = factory.createLabel("10", "default_black");
        Label l5 = factory.createLabel("0", "default_black");
        Label l6 = factory.createLabel("-10", "default_black");
        Label l7 = factory.createLabel("-20", "default_black");
        Label l8 = factory.createLabel("-30", "default_black");

        float labelHeight = l1.getPrefHeight();
        // Each of the eight labels is padded above and below, so 16 pads share the height left
        // after both innerVertPad margins and 7.5 label heights.
        float pad = (height - 2 * innerVertPad - 7.5f * labelHeight) / 16;

        table.add(l1).pad(pad).right().row();
        table.add(l2).pad(pad).right().row();
        table.add(l3).pad(pad).right().row();
        table.add(l4).pad(pad).right().row();
        table.add(l5).pad(pad).right().row();
        table.add(l6).pad(pad).right().row();
        table.add(l7).pad(pad).right().row();
        table.add(l8).pad(pad).right();

        // Placed at sliderStart - 35, half of innerHorPad left of the plot, and centred vertically
        // at height / 2.
        table.setPosition(sliderStart - innerHorPad + 35, height / 2f);
        return table;
    }

    private Table createLegendLabels(UIFactory factory) {
        Table table = new Table();

        Label l1 = factory.createLabel("Temperatur (°C)", "default_black");
        Label l2 = factory.createLabel("Vind (m/s)", "default_black");
        Label l3 = factory.createLabel("Nederbörd (mm/h)", "default_black");

        table.add(l1).right();
        table.add(l2).padLeft(100).padRight(100).right();
        table.add(l3).right();

        table.setPosition(xCenter, legendYPos);

        // These positions assume the row is centred on xCenter, with the wind label in its middle
        // and 100 px gaps on either side of it. Each value is that label's left edge.
        tempLabelPos = xCenter - (l2.getPrefWidth() / 2 + 100 + l1.getPrefWidth());
        windLabelPos = xCenter - (l2.getPrefWidth() / 2);
        precLabelPos = xCenter + (l2.getPrefWidth() / 2 + 100);

        return table;
    }

    private void createGridLines() {
        Color lightGrey = new Color(0.921f, 0.921f, 0.921f, 1f);
        Color darkGrey = new Color(0.8f, 0.8f, 0.8f, 1f);

        // Six vertical lines bound five columns, one per day in the data window; the outer two are
        // darker.
        for (int i = 0; i < xSteps + 1; i++) {
            ChartLine line = new ChartLine(lightGrey, minX + i * xStep, minY, minX + i * xStep, maxY);
            if (i == 0 || i == xSteps) line.setColor(darkGrey);
            gridLines.add(line);
        }
        for (int i = 0; i < ySteps + 1; i++) {
            ChartLine line = new ChartLine(lightGrey, minX, minY + i * yStep, maxX, minY + i * yStep);
            // Row 3 lies at -30 + 3 * 10 = 0 on the value scale, so the zero line is drawn dark
            // along with the frame.
            if (i == 0 || i == ySteps || i == 3) line.setColor(darkGrey);
            gridLines.add(line);
        }
    }

    private void createDataLines(Weather weather) {
        ArrayList<Float> t = new ArrayList<>();
        ArrayList<Float> w = new ArrayList<>();
        ArrayList<Float> p = new ArrayList<>();

        // The window runs from two days before to three days after the current day's midnight,
        // giving five days that match the five grid columns and hazard icons.
        Date midnight = DateUtil.toMidnight(weather.getCurrentTime());
        Date from = DateUtil.addDays(midnight, -2);
        Date to = DateUtil.addDays(midnight, 3);

        dataLines.clear();
        weatherSymbols.clear();

        hazardSymbols.clear();
        Sun sun = gui.getSun();

        // Each series is a flat list of alternating x and y values for one polyline, and all three
        // series share the same x values.
        for (Date date : weather.getDates()) {
            if (date.before(from)) continue;
            WeatherData weatherData = weather.getWeatherData(date);
            int index = weather.getIndexFromDate(date);
            float x = getXPos(index);
            t.add(x);
            w.add(x);
            p.add(x);
            float tVal = getYPos(weatherData.getTemperature());
            float wVal = getYPos(weatherData.getWindSpeed());
            float pVal = getYPos(weatherData.getPrecipitation());
            t.add(tVal);
            w.add(wVal);
            p.add(pVal);
            // The first date past the window is still added before breaking, so the curves run
            // past maxX. drawChart covers that overflow with a white strip.
            if (date.after(to)) break;

            // Symbols appear only at hours 1, 7, 13 and 19. Hour 0 gives -1 % 6 = -1 in Java, so
            // it is skipped.
            if ((DateUtil.getHourOfDay(date) - 1) % 6 == 0) {
                Image weatherSymbol = new Image(weather.getWeatherDrawable(weatherData.getWeatherSymbol(), sun.isAboveHorizonByIndex(index)));
                weatherSymbol.setSize(35, 35);
                weatherSymbol.setPosition(x - 5, symbolsYPos);
                weatherSymbols.add(weatherSymbol);
            }
        }

        // One hazard icon per day, centred in its fifth of the width. With sliderWidth 1000, day 0
        // sits at sliderStart + 100 - 20, where 20 is half the 40 px icon.
        for (int i = 0; i < 5; i++) {
            Date date = DateUtil.addDays(from, i);
            // avalancheForecast must be set before the first updateWeather call, because it is
            // read here.
            int level = avalancheForecast.getHazard(date);
            Image hazardSymbol = new Image(weather.getHazardDrawable(level));
            hazardSymbol.setSize(40, 40);
            hazardSymbol.setPosition(sliderStart + (i + 0.5f) * sliderWidth / 5f - 20, outerPad + 10);
            hazardSymbols.add(hazardSymbol);
        }

        Color tempColor = new Color(0.862f, 0.223f, 0.07f, 1f);
        Color windColor = new Color(1f, 0.600f, 0f, 1f);
        Color prColor = new Color(0.2f, 0.4f, 0.8f, 1);

        ChartLine t1 = new ChartLine(tempColor, t);
        ChartLine w1 = new ChartLine(windColor, w);
        ChartLine p1 = new ChartLine(prColor, p);

        // Legend samples are 50 px strokes at the legend height, each ending 20 px left of its
        // label.
        ChartLine t2 = new ChartLine(tempColor, tempLabelPos - 50 - 20, legendYPos, tempLabelPos - 20, legendYPos);
        ChartLine w2 = new ChartLine(windColor, windLabelPos - 50 - 20, legendYPos, windLabelPos - 20, legendYPos);
        ChartLine p2 = new ChartLine(prColor, precLabelPos - 50 - 20, legendYPos, precLabelPos - 20, legendYPos);

        dataLines.add(t1);
        dataLines.add(w1);
        dataLines.add(p1);
        dataLines.add(t2);
        dataLines.add(w2);
        dataLines.add(p2);

        Color currColor = new Color(0.4f, 0.733f, 0.4f, 1f);
        Color pickColor = new Color(0.133f, 0.466f, 0.133f, 1);

        // The current-time marker is fixed here; only the picked marker moves afterwards, via
        // updatePicked.
        float currentVal = getXPos(weather.getIndexFromDate(weather.getCurrentTime()));
        float pickedVal = getXPos(weather.getPickedIndex());

        current = new ChartLine(currColor, currentVal, minY, currentVal, maxY);
        picked = new ChartLine(pickColor, pickedVal, minY, pickedVal, maxY);

        dataLines.add(current);
        dataLines.add(picked);

        chartLinesCreated = true;
    }

    public void setAvalancheForecast(AvalancheForecast avalancheForecast) {
        this.avalancheForecast = avalancheForecast;
    }

    private void updatePicked(Weather weather) {
        float pickedVal = getXPos(weather.getPickedIndex());
        picked.setLine(pickedVal, minY, pickedVal, maxY);
    }

    /**
     * Maps a time index in 0..7200 linearly onto minX..maxX. Each of the five columns covers 1440
     * indices; for example, index 3600 lands on xCenter.
     */
    private float getXPos(float index) {
        return minX + (maxX - minX) * index / 7200f;
    }

    /**
     * Linear map of a value onto minY..maxY. For example, 0 gives minY plus 3/7 of the plot
     * height, which is the dark zero line; values outside -30..40 fall outside the plot.
     */
    private float getYPos(float val) {
        return minY + (maxY - minY) * (val - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
    }

    /**
     * The data lines are built once from the first Weather passed in; every call, including the
     * first, then moves the picked marker.
     */
    public void updateWeather(Weather weather) {
        if (!chartLinesCreated) createDataLines(weather);
        updatePicked(weather);
    }

    /**
     * The batch must not already be drawing, since this method begins and ends it. Shapes go first
     * so symbols and labels land on top.
     */
    public void drawChart(Batch batch) {
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(Color.WHITE);
        // White backing that covers the plot plus innerHorPad on each side, inside the outerPad
        // margin.
        renderer.rect(sliderStart - innerHorPad, outerPad, sliderWidth + innerHorPad * 2, height - 2 * outerPad);
        renderer.set(ShapeRenderer.ShapeType.Line);
        for (ChartLine l : gridLines) drawLine(l);
        // Data lines are drawn after grid lines so the curves and markers sit on top.
        for (ChartLine l : dataLines) drawLine(l);
        renderer.setColor(Color.WHITE);
        renderer.set(ShapeRenderer.ShapeType.Filled);
        // White strip just right of the plot that hides curve segments running past maxX.
        renderer.rect(sliderStart + sliderWidth + 1, minY - 20, 30, maxY - minY + 40);
        renderer.end();

        batch.begin();
        for (Image i : weatherSymbols) i.draw(batch, 1);
        for (Image i : hazardSymbols) i.draw(batch, 1);
        axisLabels.draw(batch, 1);
        legendLabels.draw(batch, 1);
        batch.end();
    }

    private void drawLine(ChartLine line) {
        renderer.setColor(line.getColor());
        if (line.isPolyLine()) renderer.polyline(line.getVertices());
        else renderer.line(line.getStart(), line.getEnd());
    }

    /**
     * Releases the ShapeRenderer created in the constructor.
     */
    public void dispose() {
        renderer.dispose();
    }
}
