/*
 * Builds the libGDX scene2d widgets for the app's screens, all styled from one Skin, plus a
 * cover-scaled background image and a logo taken from two textures. Callers get a ready widget
 * with their listener attached. The image-button overloads and the two-message dialog all lead
 * into shared private or lower-level builders. Dialogs and the input panel are full-screen wrapper
 * tables that swallow or filter clicks; closing them is left to the given BaseScreen through
 * hideDialog or hideInputPanel. Every builder reads the skin, so setUiSkin must be called before
 * any of them.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.BaseScreen;
import com.lannoza.se.screens.widgets.DualSlider;
import com.lannoza.se.screens.widgets.LayerButton;
import com.lannoza.se.screens.widgets.ProgressBarOverload;
import com.lannoza.se.screens.widgets.SingleSlider;

public class UIFactory {

	private Texture background;
	private Texture logo;
	/**
	 * Not set by the constructor; it stays null until setUiSkin is called.
	 */
	private Skin uiSkin;

	public UIFactory(Texture background, Texture logo) {
		this.background = background;
		this.logo = logo;
	}

	/**
	 * Scales the texture to cover the whole width-by-height area while keeping its aspect ratio.
	 */
	public Image getBackground(int width, int height) {
		Image background = new Image(this.background);
		float imageRatio = (float)this.background.getWidth() / (float)this.background.getHeight();
		float widthHeightRatio = (float)width / (float)height;
		float x, w, h;
		// A screen wider than the image fills the width and overflows in height. Example: a
		// 1920x1080 texture (ratio 1.78) on 2000x800 gives 2000x1125 at x=0. Otherwise it fills
		// the height and is centred: on 1000x1000 it gives about 1778x1000 at x=-389.
		if (widthHeightRatio > imageRatio) {
			w = width;
			h = width / imageRatio;
			x = 0;
		} else {
			w = height * imageRatio;
			h = height;
			x = (width - w) / 2;
		}
		background.setSize(w, h);
		// y is always 0, so any extra height sticks out past the top and the bottom edge stays
		// aligned.
		background.setPosition(x, 0);
		return background;
	}

	public Image getLogo() {
		return new Image(logo);
	}

	public  TextButton createTextButton(String text, ChangeListener listener) {
		return createTextButton(text, "default", listener);
	}

	public  TextButton createTextToggleButton(String text, ChangeListener listener) {
		return createTextButton(text, "toggle", listener);
	}

	/**
	 * The style name is looked up in the skin, and the listener is called when the button is
	 * clicked.
	 */
	public  TextButton createTextButton(String text, String style, ChangeListener listener) {
		TextButton textButton = new TextButton(text, uiSkin, style);
		textButton.addListener(listener);
		return textButton;
	}

	public  LayerButton createLayerButton(String styleName, String text, ClickListener clickListener) {
		// The LayerButton gets this factory, so it can build its own parts from the same skin.
		return new LayerButton(this, styleName, text, clickListener);
	}

	public  ProgressBar createProgressbar() {
		return new ProgressBarOverload(uiSkin);
	}

	public  ImageButton createImageButton(String icon, ChangeListener listener) {
		return doCreateImageButton(icon, null, listener, false);
	}

	public  ImageButton createImageButton(String icon, String background, ChangeListener listener) {
		return doCreateImageButton(icon, background, listener, false);
	}

	public  ImageButton createToggleButton(String icon, ChangeListener listener) {
		return doCreateImageButton(icon, null, listener, true);
	}

	public  ImageButton createToggleButton(String icon, String background, ChangeListener listener) {
		return doCreateImageButton(icon, background, listener, true);
	}

	/**
	 * Without a background, the icon drawable is itself the button face for both up and down. With
	 * a background, the background is the face and the icon is drawn as an image on top. For
	 * toggles, the checked look uses the drawable named icon plus "_active".
	 */
	private  ImageButton doCreateImageButton(String icon, String background, ChangeListener listener, boolean toggle) {
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		if(background == null) {
			style.up = uiSkin.getDrawable(icon);
			style.down = uiSkin.getDrawable(icon);
			if (toggle) style.checked = uiSkin.getDrawable(icon + "_active");
		} else {
			style.up = uiSkin.getDrawable(background);
			style.down = uiSkin.getDrawable(background);
			style.imageUp = uiSkin.getDrawable(icon);
			if (toggle) style.imageChecked = uiSkin.getDrawable(icon + "_active");
			// The unpressed, pressed and checked offsets are all the same (-2, 2), so the icon
			// sits shifted slightly left and up and does not move when pressed or checked.
			style.unpressedOffsetY = 2;
			style.unpressedOffsetX = -2;
			style.pressedOffsetY = 2;
			style.pressedOffsetX = -2;
			style.checkedOffsetY = 2;
			style.checkedOffsetX = -2;
		}
		ImageButton button = new ImageButton(style);
		button.addListener(listener);
		return button;
	}

	/**
	 * The icon plus "_active" shows only while the button is held down; checked looks like up. It
	 * takes an InputListener rather than a ChangeListener, so the caller can react to touch down
	 * and touch up separately.
	 */
	public  ImageButton createHoldButton(String icon, InputListener listener) {
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = uiSkin.getDrawable(icon);
		style.down = uiSkin.getDrawable(icon + "_active");
		style.checked = uiSkin.getDrawable(icon);
		ImageButton button = new ImageButton(style);
		button.addListener(listener);
		return button;
	}

	public  Image getImage(String name) {
		return new Image(getDrawable(name));
	}

	public  Drawable getDrawable(String name) {
		return uiSkin.getDrawable(name);
	}

	public  TextureRegion getTextureRegion(String name) {
		return uiSkin.getRegion(name);
	}

	public  Label createLabel() {
		return createLabel(null);
	}

	public  Label createLabel(String text) {
		return new Label(text, uiSkin);
	}

	public  Label createLabel(String text, String style) {
		return new Label(text, uiSkin, style);
	}

	public  CheckBox createCheckbox(String text, ChangeListener listener) {
		CheckBox checkBox = new CheckBox(text, uiSkin);
		checkBox.addListener(listener);
		// Puts 10 px between the box and its text and aligns the text to the left of its cell.
		checkBox.getImageCell().padRight(10f);
		checkBox.getLabelCell().align(Align.left);
		return checkBox;
	}

	public  SingleSlider createSlider(float min, float max, ChangeListener listener) {
		SingleSlider slider = new SingleSlider(min, max, false, uiSkin);
		slider.addListener(listener);
		return slider;
	}

	public  DualSlider createDualSlider(float min, float max, String type, ChangeListener listener) {
		// Each dual slider gets two new labels of its own.
		DualSlider slider = new DualSlider(min, max, createLabel(), createLabel(), type, true, uiSkin);
		slider.addListener(listener);
		return slider;
	}

	public  TextField createTextInput(String hintText) {
		TextField input = new TextField("", uiSkin);
		// This changes the cursor drawable of the style taken from the skin, so other text fields
		// sharing that style get the same 2 px minimum cursor width.
		input.getStyle().cursor.setMinWidth(2);
		input.setMessageText(hintText);
		return input;
	}

	/**
	 * With a null clickListener this is an info dialog: an info icon, no buttons, and a click
	 * outside the content closes it. With a listener, both buttons close the dialog and only "yes"
	 * also passes the change to the listener.
	 */
	public  Table createDialog(String title, String message, String yesText, String noText, ChangeListener clickListener, BaseScreen baseScreen) {

		Table content = new Table();
		content.setTouchable(Touchable.enabled);
		// Stopping clicks inside the content keeps the wrapper's close-on-click handler from
		// firing when the user clicks within the dialog.
		content.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.stop();
			}
		});
		if (clickListener == null) {
			content.add(getImage("info")).colspan(2).padTop(40);
			content.row();
		}
		content.add(createLabel(title, "header1")).colspan(2).padTop(40).padBottom(40);
		content.row();
		if (message != null) {
			Label description = createLabel(message);
			// Messages over 50 characters are left-aligned for readability when wrapped; shorter
			// ones are centred. The text wraps within the screen width minus 200.
			if (message.length() > 50) {
				description.setAlignment(Align.left);
			} else {
				description.setAlignment(Align.center);
			}
			description.setWrap(true);
			content.add(description).colspan(2).width(baseScreen.width - 200).padBottom(40);
		}
		if (clickListener != null) {
			ChangeListener listener = new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					baseScreen.hideDialog();
				}
			};
			TextButton yes = createTextButton(yesText, listener);
			TextButton no = createTextButton(noText, listener);
			// Added after the hide listener, so the dialog is hidden before the caller's listener
			// runs.
			yes.addListener(clickListener);
			content.row().padBottom(40);
			content.add(no).padRight(20).align(Align.right);
			// "no" is in the left column and "yes" in the right one, each pushed toward the
			// centre.
			content.add(yes).padLeft(20).align(Align.left);
		}
		return createDialog(content, clickListener == null, baseScreen);
	}

	/**
	 * Wraps the content in a scroll pane on a dialog background, centred on a full-screen wrapper
	 * with 40 px margins.
	 */
	public  Table createDialog(Table content, boolean closeDialogOnClick, BaseScreen baseScreen) {
		Table wrapper = new Table();
		wrapper.setFillParent(true);
		wrapper.setBackground(uiSkin.getDrawable("dialog_wrapper"));

		Table background = new Table();
		background.setBackground(uiSkin.getDrawable("dialog_bg"));
		if (closeDialogOnClick) {
			wrapper.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Clicks stopped by the content are ignored, so only clicks on the wrapper
					// area around the dialog close it.
					if(!event.isStopped()) baseScreen.hideDialog();
				}
			});
		}

		ScrollPane scrollPane = new ScrollPane(content);
		// Only vertical scrolling is allowed, so long content scrolls instead of growing the
		// dialog past the screen.
		scrollPane.setScrollingDisabled(true, false);
		background.add(scrollPane).expand().fill().pad(15);

		wrapper.setTouchable(Touchable.enabled);
		wrapper.add(background).expand().pad(40);
		return wrapper;
	}

	/**
	 * Edits go to hiddenField. Only pressing OK, or typing tab, CR or LF, copies its text into
	 * textField, hides the on-screen keyboard and closes the panel through baseScreen. The label
	 * is textField's hint text followed by a colon.
	 */
	public  Table createInputPanel(final TextField textField, final TextField hiddenField, final BaseScreen baseScreen) {
		Table wrapper = new Table();
		wrapper.setFillParent(true);
		wrapper.setBackground(uiSkin.getDrawable("dialog_wrapper"));

		Table content = new Table();
		content.setBackground(uiSkin.getDrawable("bg_border_bottom"));
		Label titleLabel = createLabel(textField.getMessageText() + ":", "header3");
		TextButton confirm = createTextButton("OK", new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				Gdx.input.setOnscreenKeyboardVisible(false);
				baseScreen.hideInputPanel();
				textField.setText(hiddenField.getText());
			}
		});
		hiddenField.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField field, char c) {
				if (c == '\t' || c == '\r' || c == '\n') {
					Gdx.input.setOnscreenKeyboardVisible(false);
					baseScreen.hideInputPanel();
					textField.setText(hiddenField.getText());
				}
			}
		});
		content.add(titleLabel).pad(15);
		content.add(hiddenField).pad(15).width(600);
		content.add(confirm).padLeft(15);

		wrapper.setTouchable(Touchable.enabled);
		wrapper.addListener(new EventListener() {
			@Override
			public boolean handle(Event event) {
				// Every event that reaches the wrapper is stopped and marked handled, so it does
				// not travel up to parent actors.
				event.stop();
				return true;
			}
		});

		// The panel spans the width along the top of the screen.
		wrapper.add(content).expand().fillX().top();
		return wrapper;
	}

	public void setBackground(Texture background) {
		// Only later getBackground calls use the new texture; images already built keep the old
		// one.
		this.background = background;
	}

	public Skin getUiSkin() {
		return uiSkin;
	}

	public void setUiSkin(Skin uiSkin) {
		this.uiSkin = uiSkin;
	}
}
