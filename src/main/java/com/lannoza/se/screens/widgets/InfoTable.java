/*
 * Base for side info panels. The constructor sets the background, swallows touches, calls the
 * subclass's createComponents and starts the panel hidden. showInfo then fills the panel for one
 * object of type T.
 */
package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.UIFactory;

public abstract class InfoTable<T> extends Table {

    protected WorldUI gui;

    public InfoTable(WorldUI parent) {
        super();
        this.gui = parent;
        setBackground(gui.uiFactory.getDrawable("bg_border_right"));

        setTouchable(Touchable.enabled);
        // Returning true from touchDown claims the touch, so touchUp and touchDragged for it reach
        // this listener, where stop() ends propagation.
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Eat the touch event so we won't draw text under it, return true for all touch events
                // Also eat events to the map for info tables
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                event.stop();
            }
        });

        // Runs before the subclass constructor body and field initializers, so a subclass field
        // initialized in its declaration would overwrite what createComponents set.
        createComponents(gui.uiFactory);
        hide();
    }

    public void hide() {
        setVisible(false);
    }

    public abstract void createComponents(UIFactory uiFactory);

    public abstract void showInfo(UIFactory uiFactory, T object);

}
