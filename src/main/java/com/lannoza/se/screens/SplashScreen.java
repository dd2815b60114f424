/*
 * Shows a logo while assets load, then advances in steps across frames. Once queued assets finish,
 * it loads the skin; once that finishes, it hands the skin to the UI factory and either starts
 * loading area data or switches to the login screen. The two flags record which step has started,
 * so that each step begins only once.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.loaders.AreaDataLoader;
import com.lannoza.se.util.platform.Result;

/**
 * Screen hosting the splash screen.
 * Screen loads assets and area data.
 */
public class SplashScreen extends BaseScreen {

    private boolean loadingData, loadingSkin;

    public SplashScreen(LannoZa context) {
        super(context);
    }

    /**
     * Build the screen and display the logo.
     */
    @Override
    protected void init() {
        Gdx.input.setInputProcessor(stage);

        Table all = new Table();
        all.setFillParent(true);

        Image logo = uiFactory.getLogo();
        // Caps the logo's width at the screen width less 100 and its height by the aspect ratio.
        // For example, width 480 gives a maxWidth of 380, and a 200 by 100 logo (ratio 2) gets a
        // maxHeight of 190.
        float maxLogoWidth = width - 100;
        float logoAR = logo.getWidth()/logo.getHeight();

        all.add(logo).expand().maxWidth(maxLogoWidth).maxHeight(maxLogoWidth/logoAR);

        stage.addActor(uiFactory.getBackground(width, height));
        stage.addActor(all);
    }

    /**
     * Loads resources and initiates the skin in several steps.
     */
    @Override
    protected void update(float delta) {
        // Polled every frame; no step advances until assets.update() reports true.
        if(assets.update()) {
            // Load area data once assets are ready
            if(!loadingData) {
                // Load depending on current step.
                if(!loadingSkin) {
                    // The next step runs on a later frame, once assets.update() again reports
                    // true.
                    assets.loadSkin();
                    loadingSkin = true;
                }
                else {
                    uiFactory.setUiSkin(assets.getSkin());

                    // Area data loads only for logged-in users or when settings skip login, and
                    // setting loadingData stops any further steps.
                    if(context.isLoggedIn() || context.getSettings().skipLogin())  {
                        AreaDataLoader dataLoader = new AreaDataLoader(context);
                        dataLoader.loadData();
                        loadingData = true;
                    }
                    else {
                        context.switchToScreen(new LoginScreen(context));
                    }
                }
            }
        }
    }

    @Override
    protected void draw() {
        stage.draw();
    }

    @Override
    public void dispose() {
        stage.dispose();
    }

    @Override
    public String getPreferredOrientation() {
        return PORTRAIT;
    }


    @Override
    protected void locationUpdated(TrackRecording recording) {

    }

    @Override
    protected void startLocationUpdated(Result res) {

    }
}
