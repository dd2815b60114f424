/*
 * Builds a scrollable avalanche forecast panel once, then refills it for each forecast.
 * createComponents lays out a fixed column: header, title, a today/tomorrow hazard table, a
 * two-row problem table and a read-more link. The helper builders store in fields the widgets that
 * showInfo later changes. showInfo records the forecast in a field that the two view handlers read
 * at click time, and it updates drawables and texts. It changes the layout by swapping actors in
 * existing cells rather than rebuilding: the problem table trades its wrapper cell with a
 * no-problems message, and the second problem row is emptied or refilled. Aspect and elevation
 * diagrams are rebuilt by layering images inside plain Groups.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.AvalancheForecast;
import com.lannoza.se.util.maputil.AvalancheProblem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Table for displaying avalanche information
 */
public class AvalancheInfoTable extends InfoTable<AvalancheForecast> {
    private Image todayImage;
    private Image tomorrowImage;
    private Label tomorrowLabel;
    private Label problemLabel1;
    private Label problemLabel2;
    private HorizontalGroup viewGroup1;
    private HorizontalGroup viewGroup2;
    private Label title;
    private Group aspectGroup1;
    private Group aspectGroup2;
    private Group elevationGroup1;
    private Group elevationGroup2;
    private Image placeHolder;

    private Label avalancheUrl;
    private Table problemTable;
    private VerticalGroup problemMissingGroup;
    private Table wrapper;
    /**
     * Set by showInfo; the problem click handlers read this field rather than a captured value, so
     * they act on the most recently shown forecast.
     */
    private AvalancheForecast avalancheForecast;

    public AvalancheInfoTable(WorldUI ui) {
        super(ui);
    }

    @Override
    public void createComponents(UIFactory factory) {
        Image avalancheImage = factory.getImage("avalanche");
        Label headerLabel = factory.createLabel("Lavinprognos", "header2");
        title = factory.createLabel("", "header3");
        avalancheUrl = factory.createLabel("Läs mer på lavinprognoser.se", "header3");
        Table hazardTable = createHazardTable(factory);
        problemTable = createProblemTables(factory);
        Label noProblemLabel = factory.createLabel("Inga lavinproblem rapporterade", "header3");
        Label hintLabel = factory.createLabel("(kan ej rita ut i kartan)", "header4");

        problemMissingGroup = new VerticalGroup();
        problemMissingGroup.addActor(noProblemLabel);
        problemMissingGroup.addActor(hintLabel);

        wrapper = new Table();
        wrapper.add(avalancheImage).pad(5).minHeight(avalancheImage.getHeight());
        wrapper.row();
        wrapper.add(headerLabel);
        wrapper.row();
        wrapper.add(title).pad(5);
        wrapper.row();
        wrapper.add(hazardTable).pad(10);
        wrapper.row();
        wrapper.add(problemTable).expand().pad(5);
        wrapper.row();
        wrapper.add(avalancheUrl).expand().padTop(20f);


        // The ScrollPane lets the column scroll instead of being cut off when it is taller than
        // this table.
        add(new ScrollPane(wrapper)).expand().fillX().pad(5).align(Align.center);
    }

    private Table createHazardTable(UIFactory factory) {
        Label todayLabel = factory.createLabel("Idag", "header3");
        tomorrowLabel = factory.createLabel("", "header3");
        // Both hazard images start on hazard_0, the same drawable showInfo falls back to for an
        // invalid forecast.
        todayImage = factory.getImage("hazard_0");
        tomorrowImage = factory.getImage("hazard_0");

        Table table = new Table();
        // pad(top, left, bottom, right): 40 on each side spaces the two day columns, and 5 below
        // separates each label from its image.
        table.add(todayLabel).pad(0, 40, 5, 40);
        table.add(tomorrowLabel).pad(0, 40, 5, 40);
        table.row();
        table.add(todayImage);
        table.add(tomorrowImage);
        return table;
    }

    private Table createProblemTables(UIFactory factory) {
        problemLabel1 = factory.createLabel("Problem 1:", "header3");
        problemLabel2 = factory.createLabel("Problem 2:", "header3");

        Image aspect1 = factory.getImage("hazard_aspect");
        Image aspect2 = factory.getImage("hazard_aspect");
        Image elevation1 = factory.getImage("hazard_elevation");
        Image elevation2 = factory.getImage("hazard_elevation");
        Label view1 = factory.createLabel("Visa ", "header3");
        Label view2 = factory.createLabel("Visa ", "header3");
        Image right1 = factory.getImage("right");
        Image right2 = factory.getImage("right");

        // Aspect and elevation groups are plain Groups that do no layout of their own, so the
        // table sizes their cells from the size set below; taking it from the base images makes
        // each group match its base image. Both elevation groups use the aspect width so the two
        // columns line up.
        float aspectSize = aspect1.getHeight();
        float elevationHeight = elevation1.getHeight();

        viewGroup1 = new HorizontalGroup();
        viewGroup2 = new HorizontalGroup();

        viewGroup1.addActor(view1);
        viewGroup2.addActor(view2);
        viewGroup1.addActor(right1);
        viewGroup2.addActor(right2);

        aspectGroup1 = new Group();
        aspectGroup2 = new Group();
        elevationGroup1 = new Group();
        elevationGroup2 = new Group();

        aspectGroup1.setSize(aspectSize, aspectSize);
        aspectGroup2.setSize(aspectSize, aspectSize);
        elevationGroup1.setSize(aspectSize, elevationHeight);
        elevationGroup2.setSize(aspectSize, elevationHeight);

        aspectGroup1.addActor(aspect1);
        aspectGroup2.addActor(aspect2);
        elevationGroup1.addActor(elevation1);
        elevationGroup2.addActor(elevation2);

        // Problem indexes 0 and 1 are looked up in the current forecast only when the link is
        // clicked; showInfo empties the second row when the forecast has one problem.
        viewGroup1.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gui.updateHazard(avalancheForecast, avalancheForecast.getProblems().get(0));
            }
        });
        viewGroup2.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gui.updateHazard(avalancheForecast, avalancheForecast.getProblems().get(1));
            }
        });

        // Each problem row has four cells: aspect, elevation, view link and an empty Image that
        // expands to push the first three to the left; the row's title label spans all four.
        Table table = new Table();
        table.add(problemLabel1).padBottom(5).colspan(4).align(Align.left);
        table.row();
        table.add(aspectGroup1).padRight(40).align(Align.left);
        table.add(elevationGroup1).padRight(40).align(Align.left);
        table.add(viewGroup1).padRight(10);
        table.add(new Image()).expand().fillX();

        table.row();
        table.add(problemLabel2).pad(20, 0, 5, 0).colspan(4).align(Align.left);
        table.row();
        table.add(aspectGroup2).padRight(40).align(Align.left);
        table.add(elevationGroup2).padRight(40).align(Align.left);
        table.add(viewGroup2).padRight(10);
        table.add(new Image()).expand().fillX();
        return table;
    }

    @Override
    public void showInfo(UIFactory factory, final AvalancheForecast avalancheForecast) {
        this.avalancheForecast = avalancheForecast;
        title.setText(avalancheForecast.getTitle());

        // Tomorrow's label is the current date plus one day in day/month form, so 5 March shows as
        // "5/3"; it is set even when the forecast is invalid.
        Date now = new Date();
        Date tomorrow = DateUtil.addDays(now, 1);
        tomorrowLabel.setText(DateUtil.format(tomorrow, "d/M"));

        // For a valid forecast the hazard level picks the drawable by name, so a current hazard of
        // 3 selects "hazard_3"; otherwise both days show hazard_0.
        if (avalancheForecast.isValid()) {
            todayImage.setDrawable(factory.getDrawable("hazard_" + avalancheForecast.getCurrentHazard()));
            tomorrowImage.setDrawable(factory.getDrawable("hazard_" + avalancheForecast.getTomorrowsHazard()));
        } else {
            todayImage.setDrawable(factory.getDrawable("hazard_0"));
            tomorrowImage.setDrawable(factory.getDrawable("hazard_0"));
        }

        // showInfo runs each time the panel is shown, so the last forecast's listener is replaced.
        avalancheUrl.clearListeners();
        avalancheUrl.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                gui.getContext().platform.openUrl(avalancheForecast.getUrl());
            }
        });

        // numberOfProblems decides whether the second row is shown, while hasProblems decides
        // whether the problem table is shown at all.
        ArrayList<AvalancheProblem> problemList = avalancheForecast.getProblems();
        int numberOfProblems = problemList.size();

        if (avalancheForecast.hasProblems()) {
            // A forecast without problems put the text saying so in the problem table's place.
            if (wrapper.getCell(problemMissingGroup) != null) {
                // Swapping the table back also restores pad 5, which the no-problems case set to
                // 0.
                wrapper.getCell(problemMissingGroup).setActor(problemTable).pad(5);
            }
            // The first row is refilled on every call with problem 0's title, aspects and
            // elevations.
            AvalancheProblem problem0 = problemList.get(0);
            problemLabel1.setText("Problem 1: " + problem0.getTitle());
            displayAspects(factory, aspectGroup1, problem0);
            displayElevations(factory, elevationGroup1, problem0);

            if (numberOfProblems > 1) {
                // A forecast with one problem emptied the second problem's cells (below; cells 5
                // to 8 of createProblemTables): they get their actors, padding and heights back.
                if (problemTable.getCell(problemLabel2) == null) {
                    problemTable.getCells().get(5).setActor(problemLabel2).pad(20, 0, 5, 0);
                    problemTable.getCells().get(6).setActor(aspectGroup2).height(aspectGroup2.getHeight());
                    problemTable.getCells().get(7).setActor(elevationGroup2).height(elevationGroup2.getHeight());
                    problemTable.getCells().get(8).setActor(viewGroup2);
                }
                AvalancheProblem problem1 = problemList.get(1);
                problemLabel2.setText("Problem 2: " + problem1.getTitle());
                displayAspects(factory, aspectGroup2, problem1);
                displayElevations(factory, elevationGroup2, problem1);
            } else if(problemTable.getCell(problemLabel2)!=null){
                // With one problem, the second row's cells are emptied and given zero padding and
                // height rather than removed, so the cell indexes the refill branch relies on stay
                // fixed.
                problemTable.getCell(problemLabel2).setActor(null).pad(0);
                problemTable.getCell(aspectGroup2).setActor(null).height(0);
                problemTable.getCell(elevationGroup2).setActor(null).height(0);
                problemTable.getCell(viewGroup2).setActor(null);
            }

        } else if(wrapper.getCell(problemTable)!=null){
            // The no-problems message takes the problem table's cell with no padding; the check
            // skips the swap when the message is already there, because getCell(problemTable) then
            // returns null.
            wrapper.getCell(problemTable).setActor(problemMissingGroup).pad(0);
        }

    }

    private void displayElevations(UIFactory factory, Group group, AvalancheProblem problem) {
        // clear removes every earlier layer, including the outline image, which is why the outline
        // is added again last.
        group.clear();

        // x, y and z each mark one elevation band with 1, and every marked band adds its own
        // overlay; x = 1 and z = 1 with y = 0 draws bands 0 and 2 only. The outline is added last,
        // so it is drawn over the bands.
        if (problem.getElevations().x == 1) {
            group.addActor(factory.getImage("hazard_elevation_0"));
        }
        if (problem.getElevations().y == 1) {
            group.addActor(factory.getImage("hazard_elevation_1"));
        }
        if (problem.getElevations().z == 1) {
            group.addActor(factory.getImage("hazard_elevation_2"));
        }
        group.addActor(factory.getImage("hazard_elevation"));
    }

    private void displayAspects(UIFactory factory, Group group, AvalancheProblem problem) {
        group.clear();
        boolean[] directions = problem.getDirections();
        // Each entry in directions turns the arc 45 degrees further clockwise, because scene2d
        // treats positive rotation as counterclockwise: entry 0 sits at 0° and entry 2 at -90°.
        // Only true entries add an arc, and each arc is rotated about its centre.
        float rotation = 0;

        for (boolean direction : directions) {
            if (direction) {
                Image aspectArc = factory.getImage("hazard_aspect_arc");
                aspectArc.setOrigin(Align.center);
                aspectArc.setRotation(rotation);
                group.addActor(aspectArc);
            }
            rotation -= 45f;
        }
        // The compass base image is added after the arcs, so it is drawn on top of them.
        group.addActor(factory.getImage("hazard_aspect"));

    }


    @Override
    protected void sizeChanged() {
        super.sizeChanged();

    }
}
