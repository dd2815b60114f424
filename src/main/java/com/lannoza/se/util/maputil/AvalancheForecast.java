/*
 * Holds one avalanche forecast: its id, title, link, daily hazard levels keyed by date, and a list
 * of problems. The constructor decides once whether the forecast is current. For a missing or
 * out-of-date forecast it swaps the title for a fixed warning text. isValid and hasProblems then
 * gate on that stored state. Hazards and problems are added after construction through addHazard
 * and addProblem.
 */
package com.lannoza.se.util.maputil;

import com.lannoza.se.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AvalancheForecast {

    private Map<Date, Integer> hazards = new HashMap<Date, Integer>();
    private ArrayList<AvalancheProblem> problems = new ArrayList<AvalancheProblem>();
    private String title, url;
    private int id;
    private Date dateUpdated;
    private boolean upToDate;

    private String summaryContent, summaryTitle;

    public AvalancheForecast(int id, String title, String url, Date dateUpdated) {
        this.title = title;
        this.url = url;
        this.id = id;
        this.dateUpdated = dateUpdated;
        // The forecast counts as current only when a date was given and DateUtil.isToday accepts
        // it, so a null date always counts as out of date.
        this.upToDate = dateUpdated != null && DateUtil.isToday(dateUpdated);

        // An id of -1 marks a missing forecast. It is checked first, so a missing forecast gets
        // the missing-forecast title and never the out-of-date one.
        if (this.id == -1) {
            this.title = "Lavinprognos saknas!";
        } else if (!upToDate) {
            this.title = "Lavinprognos inaktuell!";
        }
    }

    public AvalancheForecast() {
        // Passes id -1 and a null date, so upToDate is false and the title given here is replaced
        // by the missing-forecast text.
        this(-1, "Lavinprognos saknas", "http://lavinprognoser.se/", null);
    }

    public void setSummary(String title, String content) {
        this.summaryTitle = title;
        this.summaryContent = content;
    }

    public void addHazard(Date date, int value) {
        hazards.put(date, value);
    }

    public void addProblem(AvalancheProblem problem) {
        problems.add(problem);
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in hasProblems.
     */
    public ArrayList<AvalancheProblem> getProblems() {
        return problems;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public int getCurrentHazard() {
        return getHazard(new Date());
    }

    public int getTomorrowsHazard() {
        return getHazard(DateUtil.addDays(new Date(), 1));
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public boolean hasProblems() {
        return isValid() && problems.size() > 0;
    }

    public boolean isValid() {
        return upToDate && id != -1;
    }

    public boolean foreCastMissing() {
        return this.id == -1;
    }

    public int getHazard(Date date) {
        // The lookup key is DateUtil.toMidnight of the date, so an entry from addHazard matches
        // only if its key equals that value. A date with no entry gives 0.
        Integer value = hazards.get(DateUtil.toMidnight(date));

        if (value == null) return 0;

        return value;
    }

    @Override
    public String toString() {
        return "ID: " + id + "\n Title: " + title + " \n URL: " + url;
    }
}
