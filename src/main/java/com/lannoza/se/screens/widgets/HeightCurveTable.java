/*
 * Plots an elevation profile of a Line across the screen. showInfo derives distance and elevation
 * ranges, then builds filled quads for the curve, grid lines with axis labels and the position
 * marker, all in fixed screen coordinates computed once in the constructor from the gui size.
 * getXFromDist and getYFromElev map data values into the graph rectangle and are shared by every
 * builder, so the ranges must be set before any of them runs. drawHeightCurve renders these cached
 * pieces with its own ShapeRenderer and PolygonSpriteBatch rather than through normal actor
 * drawing. setPosition keeps the marker current while the table is visible.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.ChartLine;
import com.lannoza.se.util.Picker;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Line;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeightCurveTable extends Table {

    /**
     * Splits each four-vertex quad into triangles (0,1,2) and (0,2,3), matching the bottom-left,
     * bottom-right, top-right, top-left vertex order built in createHeightCurve.
     */
    private final short rectIndices[] = {0, 1, 2, 0, 2, 3};
    /**
     * Elevation grid spacing, and also the unit that elevMin and elevMax are rounded outward to.
     */
    private final float elevStep = 500;
    /**
     * Inset of the inner background Image, which only gives the inner table its minimum size.
     */
    private final int outerPadding = 100;
    /**
     * Inset of the white chart frame from the screen edge; it is 80 less than the graph inset, so
     * the axis labels fit between frame and graph.
     */
    private final int chartPadding = 120;
    private final int graphPadding = 200; // padding from table border
    private final ArrayList<PolygonSprite> polygons = new ArrayList<>();
    private TextureRegion graphTexture;
    private Color gridLineColor;
    private ArrayList<ChartLine> gridLines = new ArrayList<>();
    private Group graphLabels = new Group();
    private Label positionLabel;
    private PolygonSpriteBatch polyBatch;
    private ShapeRenderer shapeRenderer;
    private Line currentLine;
    private Vector3 position;
    private boolean drawPosition;
    private float positionX;
    private float positionY;
    private float positionLabelCircleX;
    private float positionLabelCircleY;
    private float distMin;
    private float distMax;
    /**
     * Distance grid spacing, reset by showInfo from the line length.
     */
    private float distStep = 500;

    private float elevMin;
    private float elevMax;
    private int guiWidth;   // screen
    private int guiHeight;
    private int chartWidth;  // table for the information
    private int chartHeight;
    private int graphWidth;
    private int graphHeight;
    private int graphStartX;
    private int graphStartY;
    private int graphEndX;
    private int graphEndY;

    public HeightCurveTable(WorldUI gui) {
        super();

        // Example: a 1920 by 1080 gui gives a chart of 1680 by 840 starting at 120, and a graph of
        // 1520 by 680 spanning x 200 to 1720 and y 200 to 880.
        guiWidth = (int) gui.getWidth();
        guiHeight = (int) gui.getHeight();
        chartWidth = guiWidth - 2 * chartPadding;
        chartHeight = guiHeight - 2 * chartPadding;
        graphWidth = guiWidth - 2 * graphPadding;
        graphHeight = guiHeight - 2 * graphPadding;
        graphStartX = graphPadding;
        graphStartY = graphPadding;
        graphEndX = graphStartX + graphWidth;
        graphEndY = graphStartY + graphHeight;

        createComponents(gui.uiFactory);

        setFillParent(true);
        setBackground(gui.uiFactory.getDrawable("dialog_wrapper"));
        // Any click on the overlay closes it through the gui.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (event.isStopped()) {
                    // do not execute when button from top takes it
                } else {
                    gui.hideHeightCurve();
                }
            }
        });

        // Both renderers take the stage camera's combined matrix here, so everything they draw
        // uses stage coordinates.
        shapeRenderer = new ShapeRenderer();
        shapeRenderer.setProjectionMatrix(gui.stage.getCamera().combined);
        // Auto shape type lets drawHeightCurve switch from Filled to Line with set() inside a
        // single begin/end pair.
        shapeRenderer.setAutoShapeType(true);
        polyBatch = new PolygonSpriteBatch();
        polyBatch.setProjectionMatrix(gui.stage.getCamera().combined);

    }

    /**
     * Builds the static parts: an empty Image whose minimum size makes the inner table fill the
     * screen less outerPadding, plus the fill texture and the grid colour. The table stays hidden
     * until showInfo.
     */
    public void createComponents(UIFactory uiFactory) {

        Table table = new Table();
        table.setBackground(uiFactory.getDrawable("dialog_bg"));
        table.add(new Image())
                .minWidth(guiWidth - outerPadding * 2)
                .minHeight(guiHeight - outerPadding * 2);

        graphTexture = uiFactory.getTextureRegion("area_button_3");
        gridLineColor = new Color(0.921f, 0.921f, 0.921f, 1);

        // add everything
        add(table);
        setTouchable(Touchable.enabled);
        setVisible(false);
    }

    /**
     * Caches the line and rebuilds every derived list from it; drawHeightCurve has nothing to draw
     * until this has run.
     */
    public void showInfo(UIFactory uiFactory, Line line) {
        currentLine = line;

        // Get Min/Max for distances/elevation
        distMin = 0;
        distMax = line.getLength();

        // Picks the distance grid step from the length. For example, 12000 gives a step of 2500,
        // so lines fall at 0, 2500, 5000, 7500 and 10000, plus a final one at 12000.
        if (distMax > 20000) {
            distStep = 5000;
        } else if (distMax > 10000) {
            distStep = 2500;
        } else if (distMax > 4000) {
            distStep = 1000;
        } else {
            distStep = 500;
        }


        // Rounds the elevation range outward to whole steps. For example, a bottom of 1234 and a
        // top of 1780 become 1000 and 2000, so horizontal lines fall at 1000, 1500 and 2000.
        elevMin = (float) (Math.floor(line.getBottomElevation() / elevStep) * elevStep);
        elevMax = (float) (Math.ceil(line.getTopElevation() / elevStep) * elevStep);

        // updatePosition uses positionLabel, which createGridLinesAndLabels creates, so it must
        // come after it.
        createHeightCurve();
        createGridLinesAndLabels(uiFactory);
        updatePosition();
        setVisible(true);
    }

    /**
     * Create polygons from points
     */
    private void createHeightCurve() {
        polygons.clear();

        List<Vector3> points = currentLine.getPath();

        float prevX = graphStartX; // start with leftmost corner
        float prevBottom = graphStartY;
        float dist = 0;
        float top;
        float newX;

        // Each iteration covers the segment from point i to point i+1 and adds one quad; a path
        // with fewer than two points yields none. dist adds the 3D distance between points, so
        // elevation change counts toward x.
        for (int i = 0; i < points.size() - 1; i++) {
            // Get the length to the next point to create complete quad
            dist += points.get(i).dst(points.get(i + 1));
            // Scale to right size
            newX = getXFromDist(dist);
            // top uses the segment's start elevation and nextTop its end, so neighbouring quads
            // share edges and the fill follows the slope.
            top = getYFromElev(points.get(i).y);

            float nextTop = getYFromElev(points.get(i + 1).y); // elevation

            // The bottom edge stays on graphStartY, so the fill reaches down to elevMin.
            float vertices[] = createVertices(prevX, prevBottom, newX, prevBottom, newX, nextTop, prevX, top);

            // A new region and sprite is made per segment; polygons is cleared first, so repeated
            // showInfo calls do not stack curves.
            PolygonRegion polyReg = new PolygonRegion(graphTexture, vertices, rectIndices);
            PolygonSprite poly = new PolygonSprite(polyReg);
            polygons.add(poly);

            prevX = newX;
        }
    }

    /**
     * Create grid lines and labels
     */
    private void createGridLinesAndLabels(UIFactory uiFactory) {
        gridLines.clear();
        graphLabels.clear();

        // VERTICAL
        float dist = distMin;
        // Only step values get a distance label; the extra line at distMax below has none.
        for (; dist <= distMax; dist += distStep) {
            gridLines.add(createVerticalLine(dist));
            graphLabels.addActor(createLabelFromDistance(dist, uiFactory));
        }
        // draw a final grid line when line does not end on a step value (the loop's last line was
        // at dist - distStep)
        if (dist - distStep != distMax) {
            gridLines.add(createVerticalLine(distMax));
        }

        // HORIZONTAL
        float elev = elevMin;
        // elevMin and elevMax are exact multiples of elevStep, so the last line of this loop lands
        // on elevMax and no extra line is needed.
        for (; elev <= elevMax; elev += elevStep) {
            gridLines.add(createHorizontalLine(elev));
            graphLabels.addActor(createLabelFromElevation(elev, uiFactory));
        }


        Label text = uiFactory.createLabel("Höjdkurva - " + currentLine.getDisplayName(), "bold_black");
        // The title is centred 40 above the graph top.
        text.setPosition(graphStartX + graphWidth * 0.5f, graphEndY + 40, Align.center);
        graphLabels.addActor(text);

        positionLabel = uiFactory.createLabel("Din position", "default_black");
        // The legend text is anchored at its bottom-right corner, 30 in from the chart frame's
        // right edge and 5 above its bottom.
        positionLabel.setPosition(chartPadding + chartWidth - 30, chartPadding + 5, Align.bottomRight);
        graphLabels.addActor(positionLabel);
        // The legend dot sits 15 left of the label's left edge, at the label's vertical middle.
        // For example, a label 100 wide in a 1680-wide chart puts the dot at x = 120 + 1680 - 145
        // = 1655.
        positionLabelCircleX = chartPadding + chartWidth - (15 + 30 + positionLabel.getPrefWidth());
        positionLabelCircleY = chartPadding + (5 + positionLabel.getPrefHeight() * 0.5f);
    }

    /**
     * Determine if we should draw the position marker and where
     */
    private void updatePosition() {
        drawPosition = false;
        if (position != null && currentLine != null) {
            // Get relative distance
            Vector3 nearestPoint = new Vector3();
            // The returned value is used as the distance along the line for x, and nearestPoint's
            // y as the elevation for the marker height.
            float dist = Picker.getNearestPointOnLine(position, currentLine, nearestPoint);

            // filter out too far points
            if (nearestPoint.dst(position) < 200) {
                positionX = getXFromDist(dist);
                positionY = getYFromElev(nearestPoint.y);
                drawPosition = true;
                positionLabel.setVisible(true);
            }
        }
        // Hides the legend whenever the marker is not drawn.
        positionLabel.setVisible(drawPosition);
    }

    private ChartLine createVerticalLine(float dist) {
        float x = getXFromDist(dist);
        return new ChartLine(gridLineColor, x, graphStartY, x, graphEndY);
    }

    private ChartLine createHorizontalLine(float elev) {
        float y = getYFromElev(elev);
        return new ChartLine(gridLineColor, graphStartX, y, graphEndX, y);
    }

    private Label createLabelFromElevation(float elev, UIFactory uiFactory) {
        // Values are rounded to whole numbers in the device locale, and each label is
        // right-aligned 10 left of the graph's left edge.
        Label text = uiFactory.createLabel(String.format(Locale.getDefault(), "%.0f", elev), "default_black");
        text.setPosition(graphStartX - 10, getYFromElev(elev), Align.right);
        return text;
    }

    private Label createLabelFromDistance(float dist, UIFactory uiFactory) {
        Label text = uiFactory.createLabel(String.format(Locale.getDefault(), "%.0f", dist), "default_black");
        // Each label is top-centred on its grid line, 10 below the graph.
        text.setPosition(getXFromDist(dist), graphStartY - 10, Align.top);
        return text;
    }

    /**
     * Maps distance to screen x linearly. For example, 6000 on a 12000 line in a 1520-wide graph
     * gives 200 + 760 = 960.
     */
    private float getXFromDist(float dist) {
        return graphStartX + graphWidth * (dist - distMin) / (distMax - distMin);
    }

    /**
     * Same mapping vertically: elevMin maps to graphStartY and elevMax to graphEndY.
     */
    private float getYFromElev(float elev) {
        return graphStartY + graphHeight * (elev - elevMin) / (elevMax - elevMin);
    }

    private float[] createVertices(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        return new float[]{x1, y1, x2, y2, x3, y3, x4, y4};
    }

    /**
     * Hide this dialog and remove it from stage
     */
    public void hide() {
        // setPosition recalculates only while the table is visible, so clearing visibility here
        // stops marker updates until showInfo runs again.
        remove();
        setVisible(false);
    }

    /**
     * The vector is stored by reference, and updatePosition also reads it on the next showInfo.
     */
    public void setPosition(Vector3 position) {
        this.position = position;
        if (isVisible()) {
            updatePosition();
        }
    }

    /**
     * Draws in stage coordinates, in layer order: white frame, grid, filled curve, marker, then
     * labels on top. The given batch must not already be begun, since this calls begin and end on
     * it.
     */
    public void drawHeightCurve(Batch batch) {
        // Draw the frame and borders
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rect(chartPadding, chartPadding, chartWidth, chartHeight);
        shapeRenderer.set(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(gridLineColor);
        for (ChartLine gridLine : gridLines) {
            shapeRenderer.line(gridLine.getStart(), gridLine.getEnd());
        }
        shapeRenderer.end();

        // Draw the filled graph
        polyBatch.begin();  // Must start batch for the poly shape!
        for (PolygonSprite poly : polygons) {
            poly.draw(polyBatch);
        }
        polyBatch.end();

        if (drawPosition) {
            drawPosition();
        }

        batch.begin();
        // graphLabels is drawn here at full alpha.
        graphLabels.draw(batch, 1f);
        batch.end();
    }

    private void drawPosition() {
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(Color.ORANGE);
        // Draws a 15-radius dot on the curve and a smaller matching dot beside the legend text.
        shapeRenderer.circle(positionX, positionY, 15);
        shapeRenderer.circle(positionLabelCircleX, positionLabelCircleY, 8);
        shapeRenderer.end();
    }

    /**
     * Releases the two renderers created in the constructor; the table cannot draw afterwards.
     */
    public void dispose() {
        shapeRenderer.dispose();
        polyBatch.dispose();
    }

}
