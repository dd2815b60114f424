/*
 * Shows a timed message in a panel that slides down from the top edge of its parent while fading
 * in, holds, then slides back up while fading out. The outer table fills the parent and ignores
 * touches, so input reaches the actors beneath it. The constructor starts the first message at
 * once, and calling showTempMessage again restarts the animation with new text.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.util.UIFactory;

public class TempMessageDialog extends Table {
    private Table innerTable; // Used for animation and position
    private Label content;
    private final float MOVEMENT = 80;

    public TempMessageDialog(UIFactory factory, String title, float duration) {
        setFillParent(true);
        setTouchable(Touchable.disabled);
        content = factory.createLabel("", "header5");
        content.setWrap(true);
        content.setAlignment(Align.center);
        innerTable = new Table();
        innerTable.setBackground(factory.getDrawable("bg_top_panel"));
        innerTable.add(content).expand().width(450);
        // Negative padding of MOVEMENT places the panel just above the top edge, which is where
        // each slide starts.
        add(innerTable).expand().top().padTop(-MOVEMENT);
        showTempMessage(title, duration);
    }

    public void showTempMessage(String title, float displayTime) {
        content.setText(title);
        // Old actions are dropped so that two messages never animate at the same time, and the
        // next layout puts the panel back above the top edge, where the new slide starts.
        innerTable.clearActions();
        invalidate();
        // The two sequences run side by side on the panel, so movement and fade stay in step: 0.8
        // s in, displayTime held, 0.8 s out, for displayTime plus 1.6 s in all.
        SequenceAction fadeAndMovement = new SequenceAction();
        SequenceAction fade = new SequenceAction();
        fadeAndMovement.addAction(Actions.moveBy(0, -MOVEMENT, 0.8f));
        fadeAndMovement.addAction(Actions.delay(displayTime));
        fadeAndMovement.addAction(Actions.moveBy(0, MOVEMENT, 0.8f));
        fade.addAction(Actions.alpha(1f, 0.8f));
        fade.addAction(Actions.delay(displayTime));
        fade.addAction(Actions.alpha(0, 0.8f));
        innerTable.addAction(fadeAndMovement);
        innerTable.addAction(fade);
        setVisible(true);
    }

}
