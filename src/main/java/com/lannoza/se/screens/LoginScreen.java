/*
 * Shows the login form and sends the entered email and password as a LOGIN request. It then reads
 * the JSON reply: on success it stores the user and starts area data loading, and on failure it
 * shows the returned reason. A skip label sets the skip-login setting and starts the same data
 * loading without logging in. Tapping the form outside the text fields hides the on-screen
 * keyboard and clears focus.
 */
package com.lannoza.se.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.lannoza.se.LannoZa;
import com.lannoza.se.util.RequestHandler;
import com.lannoza.se.util.TrackRecording;
import com.lannoza.se.util.loaders.AreaDataLoader;
import com.lannoza.se.util.platform.Result;

public class LoginScreen extends BaseScreen {

	private TextField email;
	private TextField password;

	public LoginScreen(LannoZa context) {
		super(context);
	}

	@Override
	protected void init() {
		// The stage must receive input, or none of the fields or labels can be tapped.
		Gdx.input.setInputProcessor(stage);

		Table parent = new Table();
		parent.setFillParent(true);

		Table form = new Table();
		form.setFillParent(true);

		Image logo = new Image(uiFactory.getUiSkin().get("logo_white", Texture.class));
		logo.setAlign(Align.top);

		// Stops the event so the form's click listener further down sees it as stopped and keeps
		// keyboard focus on the field.
		ClickListener consumeClick = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);

				event.stop();
			}
		};

		email = uiFactory.createTextInput("Email");
		email.addListener(consumeClick);
		password = uiFactory.createTextInput("Lösenord");
		password.setPasswordCharacter('*');
		password.setPasswordMode(true);
		password.addListener(consumeClick);

		// Tab only hides the keyboard. Enter or return also hides it and submits, the same as the
		// login button.
		password.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				if (key == '\t') {
					Gdx.input.setOnscreenKeyboardVisible(false);
				}
				if (key == '\r' || key == '\n') {
					Gdx.input.setOnscreenKeyboardVisible(false);
					doLogin();
				}
			}
		});

		TextButton loginButton = uiFactory.createTextButton("Logga in", new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				doLogin();
			}
		});

		Label createAccount = uiFactory.createLabel("Skapa konto", "bold");
		createAccount.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				platform.openUrl("https://app-site.example/login/?reg=true");
			}
		});

		Label forgotPassword = uiFactory.createLabel("Glömt lösenordet?", "bold");
		forgotPassword.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				platform.openUrl("https://app-site.example/login/?rr=true");
			}
		});

		// A logged-in user is offered to continue under their current name; anyone else is offered
		// to go straight to the maps.
		String skipText = (context.isLoggedIn()) ? "Fortsätt som " + user.getName() : "Gå direkt till kartorna!";

		Label skipLabel = uiFactory.createLabel(skipText, "header1");
		skipLabel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Stores the choice to skip login in the settings before area data loading starts.
				context.getSettings().setSkipLogin(true);
				showMessage("Hämtar data...", null);
				AreaDataLoader loader = new AreaDataLoader(context);
				loader.loadData();
			}
		});


		form.add(email).width(500).height(80).pad(20);
		form.row();
		form.add(password).width(500).height(80).pad(20);
		form.row();
		form.add(loginButton).pad(20).padTop(40);
		form.row();
		form.add(createAccount).pad(10).padTop(40);
		form.row();
		form.add(forgotPassword).pad(10);
		form.row();
		form.add(skipLabel).pad(10).padTop(50);

		// Enabled so taps on empty parts of the fill-parent form reach its listener.
		form.setTouchable(Touchable.enabled);
		form.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);

				// Clicks inside a text field were stopped by consumeClick, so only taps elsewhere
				// dismiss the keyboard.
				if(!event.isStopped()) {
					Gdx.input.setOnscreenKeyboardVisible(false);
					stage.unfocusAll();
				}
			}
		});


		// The logo sits in its own fill-parent table, so it stays pinned to the top while the form
		// is laid out separately.
		parent.add(logo).expand().top().padTop(80);

		stage.addActor(uiFactory.getBackground(width, height));
		stage.addActor(parent);
		stage.addActor(form);
	}

	private void doLogin() {
		// Clears any earlier error dialog before checking the fields again.
		hideDialog();

		// Input made only of whitespace counts as missing, and the trimmed values are what get
		// sent.
		if (email.getText().trim().isEmpty()) {
			showError("Email saknas");
			return;
		}
		if (password.getText().trim().isEmpty()) {
			showError("Lösenord saknas");
			return;
		}

		showMessage("Loggar in...", null);

		final RequestHandler requestHandler = new RequestHandler(context);
		requestHandler.setParams(email.getText().trim(), password.getText().trim());
		// The callback receives the same handler, so it can read the response body.
		requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.LOGIN, false, false,
			new Runnable() {
				@Override
				public void run() {
					handleLoginResponse(requestHandler);
				}
			});
	}

	/**
	 * Expects a "logged_in" boolean. On success it reads "user_ID", "user_name" and "user_group"
	 * and passes them to context.updateUser(); on failure it shows "reason" in an error dialog,
	 * which replaces the "Loggar in..." dialog.
	 */
	private void handleLoginResponse(RequestHandler requestHandler) {
		JsonReader reader = new JsonReader();
		JsonValue jsonValue = reader.parse(requestHandler.getResponse());

		if(jsonValue.getBoolean("logged_in")) {
			int userId = jsonValue.getInt("user_ID");
			String userName = jsonValue.getString("user_name");
			int userGroup = jsonValue.getInt("user_group");

			context.updateUser(userId, userName, userGroup);
			AreaDataLoader loader = new AreaDataLoader(context);
			loader.loadData();
		} else {
			String reason = jsonValue.getString("reason");
			showError(reason);
		}
	}

	@Override
	protected void update(float delta) {

	}

	@Override
	protected void draw() {
		stage.draw();
	}

	@Override
	public String getPreferredOrientation() {
		return PORTRAIT;
	}

	@Override
	protected void locationUpdated(TrackRecording trackRecording) {}

	@Override
	protected void startLocationUpdated(Result result) {}
}
