/*
 * Builds the weather panel. A top strip holds the picked time, a day/night icon, a summary line, a
 * time slider with day labels and stop/play/fast-forward/chart toggles, and a column with weather
 * and avalanche symbols. Below it sits a cell that swaps between an empty placeholder and a
 * WeatherChartTable. showInfo binds a Weather, resets it and subscribes to its changes. From then
 * on the slider, the Weather's listener and the panel's own calls funnel into updateWeather, which
 * refreshes the text, the symbols when needed, and the chart.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.Weather;
import com.lannoza.se.util.WeatherData;
import com.lannoza.se.util.maputil.AvalancheForecast;

import java.util.Date;

public class WeatherInfoTable extends InfoTable<Weather> {
    private Label weatherLabel;
    private SingleSlider timeSlider;
    private Label timeLabel;
    private Image weatherSymbol;
    private Image avalancheSymbol;
    private ImageButton chartButton;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton fastForwardButton;
    private Weather weather;
    private WeatherChartTable weatherChartTable;
    private AvalancheForecast avalancheForecast;

    private Image placeHolder;
    private boolean chartVisible;
    private boolean triggerButtonEvents;
    private Label[] dayLabels;
    private int sliderWidth;
    private Image dayNightImage;
    private Drawable dayDrawable;
    private Drawable nightDrawable;

    public WeatherInfoTable(WorldUI gui, AvalancheForecast avalancheForecast) {
        super(gui);
        setBackground((Drawable) null);
        setFillParent(true);
        // Only children take touches. Because the placeholder is also untouchable, the empty chart
        // area does not block input while the chart is hidden.
        clearListeners();
        setTouchable(Touchable.childrenOnly);

        this.avalancheForecast = avalancheForecast;
        // weatherChartTable is assigned only in createComponents, so this line needs that method
        // to have already run inside super(gui).
        weatherChartTable.setAvalancheForecast(avalancheForecast);
        chartVisible = false;
    }

    @Override
    public void createComponents(UIFactory uiFactory) {
        Table infoTable = new Table();
        infoTable.setBackground(gui.uiFactory.getDrawable("bg_border_bottom"));
        infoTable.setTouchable(Touchable.enabled);
        // The panel claims each touch-down so it receives the matching touch-up and drag events.
        // It then stops those events so they do not propagate to its parents.
        infoTable.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                event.stop();
            }
        });

        timeLabel = uiFactory.createLabel("", "header3");
        weatherLabel = uiFactory.createLabel();
        dayNightImage = new Image();
        dayDrawable = uiFactory.getDrawable("weather_day");
        nightDrawable = uiFactory.getDrawable("weather_night");
        weatherSymbol = uiFactory.getImage("weather_1");
        avalancheSymbol = uiFactory.getImage("hazard_0");

        ChangeListener buttonListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                buttonClicked((ImageButton) event.getTarget());
            }
        };

        chartButton = uiFactory.createToggleButton("chart", buttonListener);
        stopButton = uiFactory.createToggleButton("stop", buttonListener);
        playButton = uiFactory.createToggleButton("play", buttonListener);
        fastForwardButton = uiFactory.createToggleButton("forward", buttonListener);

        // The summary label, the text column and the slider all use the width gui width - 400.
        weatherLabel.setWidth(gui.getWidth() - 400);

        // Five uniform columns with the time label in the third place the time and day/night icon
        // near the centre; the summary line spans all five below.
        Table text = new Table();
        text.add(new Image()).uniform();
        text.add(new Image()).uniform();
        text.add(timeLabel).pad(5).uniform();
        text.add(dayNightImage).pad(5).uniform().left();
        text.add(new Image()).uniform();
        text.row();
        text.add(weatherLabel).colspan(5).expandX();

        Table buttons = new Table();
        buttons.add(chartButton);
        buttons.add(stopButton).padLeft(20);
        buttons.add(playButton).padLeft(10).padRight(10);
        buttons.add(fastForwardButton);

        infoTable.add(text).width(gui.getWidth() - 400);
        infoTable.row();
        infoTable.add(createTimeSliderTable(uiFactory)).expandX().padTop(-5);
        infoTable.row();
        infoTable.add(buttons).padBottom(3);

        VerticalGroup symbols = new VerticalGroup();
        symbols.space(10);
        symbols.addActor(weatherSymbol);
        symbols.addActor(avalancheSymbol);

        add(infoTable).top().expandX().fillX();
        // The negative left pad pulls the symbol column back by nearly the full width, so it sits
        // near the left edge over the info panel.
        add(symbols).left().top().padLeft(50 - gui.getWidth()).padTop(15);
        row();

        // The chart gets whatever height the info row leaves.
        int height = (int) (gui.getHeight() - getCell(infoTable).getPrefHeight());

        // sliderWidth is set by createTimeSliderTable above, so that call must come first. The
        // chart is 24 px narrower than the slider and starts at x 212.
        weatherChartTable = new WeatherChartTable(gui, height, sliderWidth - 24, 212);

        placeHolder = new Image();
        placeHolder.setTouchable(Touchable.disabled);
        add(placeHolder).expand().fill();
    }

    private Table createTimeSliderTable(UIFactory uiFactory) {
        Table table = new Table();

        // The range 0..7199 matches the 7200 indices the chart maps across its width. A move picks
        // that index, notifies the gui, and refreshes with false, since the slider already shows
        // the value.
        timeSlider = uiFactory.createSlider(0, 7199f,
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        weather.setTimeByIndex((int) timeSlider.getValue());
                        gui.updateWeather();
                        updateWeather(false);
                    }
                });

        timeSlider.getStyle().activeBackground = uiFactory.getDrawable("transparent_30");

        sliderWidth = (int) gui.getWidth() - 400;

        table.add(timeSlider)
                .width(sliderWidth)
                .height(50)
                .colspan(6)
                .padRight(75)
                .padLeft(75);

        // The negative top pad pulls the day labels up under the slider.
        table.row().padTop(-15);
        dayLabels = new Label[6];

        for (int i = 0; i < 6; i++) {
            dayLabels[i] = uiFactory.createLabel();
            dayLabels[i].setTouchable(Touchable.disabled);
            table.add(dayLabels[i]);
        }

        return table;
    }

    private void buttonClicked(ImageButton target) {

        // triggerButtonEvents blocks re-entry. setChecked on the other buttons fires their change
        // events, which arrive here while the flag is false and skip straight out; the flag is
        // restored at the end.
        skipTrigger:
        {
            if (triggerButtonEvents) {
                triggerButtonEvents = false;
            } else {
                break skipTrigger;
            }

            if (target == chartButton) {
                toggleChart();
            }

            // Stop, play and fast-forward act as a radio group: each unchecks the other two. Play
            // runs at speed 1 and fast-forward at speed 5.
            if (target == stopButton) {
                weather.setPlaying(false);
                playButton.setChecked(false);
                fastForwardButton.setChecked(false);
            }

            if (target == playButton) {
                weather.setSpeed(1);
                weather.setPlaying(true);
                stopButton.setChecked(false);
                fastForwardButton.setChecked(false);

            }

            if (target == fastForwardButton) {
                weather.setSpeed(5);
                weather.setPlaying(true);
                stopButton.setChecked(false);
                playButton.setChecked(false);
            }

            // The chart button mirrors chartVisible after the toggle. A transport button is forced
            // back to checked, so clicking the active one does not uncheck it.
            if (target == chartButton) {
                target.setChecked(chartVisible);
            } else {
                target.setChecked(true);
            }

            triggerButtonEvents = true;
        }
    }

    /**
     * moveSlider is true when the change comes from the Weather rather than the slider, so the
     * slider follows playback.
     */
    public void updateWeather(boolean moveSlider) {
        timeLabel.setText(DateUtil.format(weather.getPickedDate(), "d/M HH:mm"));

        if (moveSlider) timeSlider.setValue(weather.getPickedIndex());

        WeatherData wd = weather.getPickedWeatherData();

        if (wd != null) {
            weatherLabel.setText(wd.getTemperature() + "°" + " | "
                    + wd.getWindSpeed() + " m/s (" + wd.getWindDirection()
                    + ") | " + wd.getPrecipitation() + " mm/h");

            // Symbols refresh only on a day/night change or a new hour, not on every update.
            if (weather.isDayNightChange() || weather.isNewHour()) {
                updateSymbols();
            }
        }

        // The chart is updated even when there is no data for the picked time, and it builds its
        // curves on the first call.
        weatherChartTable.updateWeather(weather);
    }

    private void toggleChart() {
        // getCell finds whichever actor currently fills the chart cell and replaces it, reapplying
        // expand and fill.
        if (chartVisible) getCell(weatherChartTable).setActor(placeHolder).expand().fill();
        else getCell(placeHolder).setActor(weatherChartTable).expand().fill();
        chartVisible = !chartVisible;
    }

    private void updateSymbols() {
        WeatherData wd = weather.getPickedWeatherData();

        if (weather.isDayTime()) {
            dayNightImage.setDrawable(dayDrawable);
        } else {
            dayNightImage.setDrawable(nightDrawable);
        }

        int level = avalancheForecast.getHazard(weather.getPickedDate());
        avalancheSymbol.setDrawable(weather.getHazardDrawable(level));
        // With no data for the picked time, the weather symbol keeps its previous image.
        if (wd != null) weatherSymbol.setDrawable(weather.getWeatherDrawable(wd.getWeatherSymbol(), weather.isDayTime()));
    }

    @Override
    public void showInfo(UIFactory uiFactory, Weather weather) {
        this.weather = weather;
        this.weather.reset();

        this.weather.setChangeListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updateWeather(true);
            }
        });

        // Six day labels, from two days before to three days after the current time, formatted as
        // d/M.
        for (int i = 0; i < 6; i++) {
            Date date = DateUtil.addDays(weather.getCurrentTime(), i - 2);
            dayLabels[i].setText(DateUtil.format(date, "d/M"));
        }

        updateWeather(true);
        // updateWeather refreshes symbols only on a day/night or hour change, so they are set
        // explicitly here.
        updateSymbols();

        // On the first show triggerButtonEvents is still false, so this programmatic check does
        // not run the stop handler.
        stopButton.setChecked(true);
        triggerButtonEvents = true;

        setVisible(true);
    }

    @Override
    public void hide() {
        super.hide();
        // While button events are enabled, unchecking the chart button goes through buttonClicked,
        // which calls toggleChart and hides the chart.
        if (chartVisible) chartButton.setChecked(false);
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
    }

    public boolean isChartVisible() {
        return chartVisible;
    }

    /**
     * Forwards to the chart, so the batch must not already be drawing.
     */
    public void drawChart(Batch batch) {
        weatherChartTable.drawChart(batch);
    }

    public void dispose() {
        weatherChartTable.dispose();
    }
}
