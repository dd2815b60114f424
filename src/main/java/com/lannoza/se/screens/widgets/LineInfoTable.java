package com.lannoza.se.screens.widgets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.lannoza.se.screens.WorldUI;
import com.lannoza.se.util.DateUtil;
import com.lannoza.se.util.RequestHandler;
import com.lannoza.se.util.UIFactory;
import com.lannoza.se.util.maputil.Coordinate;
import com.lannoza.se.util.maputil.Line;
import com.lannoza.se.util.maputil.LineComment;

import java.util.Date;
import java.util.List;

/**
 * This widget displays information about a {@link Line}. In addition, allows the user to leave a rating/difficulty vote and add a comment.
 */
public class LineInfoTable extends InfoTable<Line> {

  /**
   * Rebuilt by createComponents; sections are added to it in display order, so the row order here
   * is the on-screen order.
   */
  private Table mainWrapper;
  private Image placeHolder1, placeHolder2;
  private Label title;
  private Image typeImage;
  private Label coordinates;
  private Table ratingsTab;
  private Image ratingImage;
  private Image difficultyImage;
  private Table voteTab;
  private Image voteRatingImage;
  private Image voteDifficultyImage;
  private int voteRating;
  private int voteDifficulty;
  private Table detailsTab;
  private Image lineDetailsBase;
  private Label length;
  private Group lengthWrapper;
  private Label maxElevation;
  private Label minElevation;
  private Label verticalDrop;
  private Label maxSlope;
  private Label meanSlope;
  private Table descriptionTab;
  private Label descriptionContent;
  private Label author;
  private Table commentsTab;
  private Table lineCommentsWrapper;
  private TextField commentTitleTextField;
  private TextField commentContentTextField;

  private Line line;

  /**
   * Creates an instance of the {@link LineInfoTable} class.
   *
   * @param gui {@link WorldUI} in which the {@link LineInfoTable} is shown.
   */
  public LineInfoTable(WorldUI gui) {
    super(gui);
  }

  /**
   * Sets up all components included in the {@link LineInfoTable} widget.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   */
  @Override
  public void createComponents(final UIFactory uiFactory) {
    title = uiFactory.createLabel("", "header2");
    title.setWrap(true);
    title.setAlignment(Align.center);

    coordinates = uiFactory.createLabel("", "header4");

    typeImage = uiFactory.getImage("line_type_descent");

    ratingsTab = createRatingsTab(uiFactory);
    detailsTab = createLineDetailsTab(uiFactory);
    descriptionTab = createLineDescriptionTab(uiFactory);
    commentsTab = createLineCommentsTab(uiFactory);
    voteTab = createLineVoteTab(uiFactory);

    // These placeholders take the place of ratingsTab and voteTab when the shown line is not a descent
    placeHolder1 = new Image();
    placeHolder2 = new Image();

    mainWrapper = new Table();
    // The min height keeps the top row's height while showInfo swaps drawables of different sizes.
    mainWrapper.add(typeImage).pad(20).minHeight(typeImage.getHeight());
    mainWrapper.row();
    mainWrapper.add(title).expand().fill().padBottom(10);
    mainWrapper.row();
    mainWrapper.add(coordinates).padBottom(5);
    mainWrapper.row();
    mainWrapper.add(ratingsTab).padBottom(30);

    // Only the details section skips the 50 px side padding, so its image can span the full width.
    // sizeChanged relies on its 30 + 30 vertical padding.
    addSection(detailsTab, uiFactory, true);
    addSection(descriptionTab, uiFactory, false);
    addSection(commentsTab, uiFactory, false);
    addSection(voteTab, uiFactory, false);

    ScrollPane mainWrapperScroller = new ScrollPane(mainWrapper);
    // Only vertical scrolling. The content is sized to the widget width in sizeChanged.
    mainWrapperScroller.setScrollingDisabled(true, false);
    this.add(mainWrapperScroller).expand().fill();
  }

  /**
   * Adds the specific section to the {@link LineInfoTable} widget. The specified section is added with a separating line between itself and the above component
   *
   * @param section          {@link Table} to add to the widget
   * @param uiFactory        {@link UIFactory} to use for creating UI components
   * @param isDetailsSection {@code true} if this section displays the details about the {@link Line}, {@code false} otherwise.
   */
  private void addSection(final Table section, final UIFactory uiFactory, final boolean isDetailsSection) {
    Image separatingLine = uiFactory.getImage("border");
    mainWrapper.row();
    mainWrapper.add(separatingLine).fillX().height(2);
    mainWrapper.row();
    if (isDetailsSection) {
      mainWrapper.add(section).fillX().padTop(30).padBottom(30);
    } else {
      mainWrapper.add(section).fillX().pad(50).padTop(20).padBottom(30);
    }
  }

  /**
   * Creates the ratings tab for displaying the ratings and difficulty of the {@link Line}.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return A table containing the ratings tab
   */
  private Table createRatingsTab(UIFactory uiFactory) {
    ratingImage = uiFactory.getImage("line_rating_0");
    difficultyImage = uiFactory.getImage("line_difficulty_0");

    Table ratingWrapper = new Table();
    ratingWrapper.add(ratingImage).pad(5).minHeight(ratingImage.getHeight());
    ratingWrapper.add(difficultyImage).fillY().pad(5).align(Align.center);

    return ratingWrapper;
  }

  /**
   * Creates the statistics tab for displaying the details of the {@link Line}.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return A table containing the details tab.
   */
  private Table createLineDetailsTab(final UIFactory uiFactory) {
    // Set up elements displaying details
    Label detailsHeader = uiFactory.createLabel("Statistik", "header3");
    lineDetailsBase = uiFactory.getImage("line_details_base");
    length = uiFactory.createLabel();
    maxElevation = uiFactory.createLabel();
    minElevation = uiFactory.createLabel();
    verticalDrop = uiFactory.createLabel("", "p_small");
    maxSlope = uiFactory.createLabel("", "p_small");
    meanSlope = uiFactory.createLabel("", "p_small");

    // Create a group and rotate length label
    lengthWrapper = new Group();
    lengthWrapper.addActor(length);
    // The label sits inside a Group that carries the rotation, because a Label on its own is drawn
    // unrotated. The pivot is set in repositionDetails.
    lengthWrapper.setRotation(-47);

    WidgetGroup detailsWrapper = new WidgetGroup();
    detailsWrapper.addActor(lineDetailsBase);
    detailsWrapper.addActor(lengthWrapper);
    detailsWrapper.addActor(maxElevation);
    detailsWrapper.addActor(minElevation);
    detailsWrapper.addActor(verticalDrop);
    detailsWrapper.addActor(maxSlope);
    detailsWrapper.addActor(meanSlope);

    // Create detailsTab and add those elements
    Table detailsTab = new Table();
    detailsTab.add(detailsHeader).padLeft(50).align(Align.left);
    detailsTab.add(createHeightCurveButton(uiFactory)).align(Align.center).padRight(10);
    detailsTab.row().padTop(15);
    detailsTab.add(detailsWrapper).colspan(2).expand().fill();

    return detailsTab;
  }

  /**
   * Creates the height curve show button
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return {@link com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup} containing the button
   */
  private HorizontalGroup createHeightCurveButton(UIFactory uiFactory) {
    HorizontalGroup heightCurveWrapper = new HorizontalGroup();
    heightCurveWrapper.space(10);
    ImageButton showHeightCurveBtn = uiFactory.createImageButton("chart", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.showHeightCurve(line);
      }
    });

    heightCurveWrapper.addActor(uiFactory.createTextButton("Höjdkurva", "plain", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        gui.showHeightCurve(line);
      }
    }));
    heightCurveWrapper.addActor(showHeightCurveBtn);

    return heightCurveWrapper;
  }

  /**
   * Creates the line description tab for displaying the description and author of the {@link Line}
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return A table containing the description tab
   */
  private Table createLineDescriptionTab(UIFactory uiFactory) {
    Label descriptionHeader = uiFactory.createLabel("Beskrivning", "header3");
    descriptionContent = uiFactory.createLabel();
    descriptionContent.setWrap(true);
    author = uiFactory.createLabel("", "p_small");

    Table descriptionTab = new Table();
    descriptionTab.add(descriptionHeader).padBottom(5).align(Align.left);
    descriptionTab.row();
    descriptionTab.add(descriptionContent).expand().fill().align(Align.topLeft);
    descriptionTab.row();
    descriptionTab.add(author).padTop(10).align(Align.right);

    return descriptionTab;
  }

  /**
   * Creates the comment tab used for displaying existing comments and adding new.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return A table containing the comment tab
   */
  private Table createLineCommentsTab(UIFactory uiFactory) {
    lineCommentsWrapper = new Table();
    Label commentHeader1 = uiFactory.createLabel("Kommentarer", "header3");
    Label commentHeader2 = uiFactory.createLabel("Kommentera", "header3");
    commentTitleTextField = uiFactory.createTextInput("Rubrik");
    commentContentTextField = uiFactory.createTextInput("Kommentar");
    // The fields are disabled so that a tap does not start typing in place. The click listener
    // below still fires and opens the input panel instead.
    commentTitleTextField.setDisabled(true);
    commentContentTextField.setDisabled(true);

    final ClickListener textFieldClickListener = new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        super.clicked(event, x, y);
        // The cast assumes the click target is the text field itself. event.stop() keeps the click
        // from reaching the actors behind it.
        gui.showInputPanel((TextField) event.getTarget());
        event.stop();
      }
    };

    commentTitleTextField.addListener(textFieldClickListener);
    commentContentTextField.addListener(textFieldClickListener);

    TextButton sendCommentBtn = uiFactory.createTextButton("Skicka", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        sendComment();
      }
    });

    Table commentTab = new Table();
    commentTab.add(commentHeader1).align(Align.left).padBottom(15);
    commentTab.row();
    commentTab.add(lineCommentsWrapper).padBottom(20).expand().fillX();
    commentTab.row();
    commentTab.add(commentHeader2).align(Align.left).padBottom(20);
    commentTab.row();
    commentTab.add(commentTitleTextField).expand().padBottom(20).fillX();
    commentTab.row();
    commentTab.add(commentContentTextField).expand().padBottom(30).fillX();
    commentTab.row();
    commentTab.add(sendCommentBtn).expand().align(Align.left);

    return commentTab;
  }

  /**
   * Creates the tab used for adding a vote for rating and difficulty of the {@link Line}.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components
   * @return A table containing the vote tab
   */
  private Table createLineVoteTab(final UIFactory uiFactory) {
    Label voteHeader1 = uiFactory.createLabel("Ge din bedömning", "header3");
    Label voteHeader2 = uiFactory.createLabel("Betyg", "header3");
    Label voteHeader3 = uiFactory.createLabel("Svårighetsgrad", "header3");

    voteRatingImage = uiFactory.getImage("line_rating_0");
    voteDifficultyImage = uiFactory.getImage("line_difficulty_0");

    final ClickListener imageClickListener = new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        Image targetImage = (Image) event.getTarget();
        // Maps the tap position across the image to a score starting at 1. For example, with width
        // 200 and x = 130: 5 * 130 / 200 = 3.25, truncated to 3, so the score is 4. For x in [0,
        // width) the score is 1 to 5. That score also selects the drawable name.
        int score = 1 + (int) (5.0 * x / targetImage.getWidth());
        if (targetImage == voteRatingImage) {
          voteRating = score;
          voteRatingImage.setDrawable(uiFactory.getDrawable("line_rating_" + score));
        } else if (targetImage == voteDifficultyImage) {
          voteDifficulty = score;
          voteDifficultyImage.setDrawable(uiFactory.getDrawable("line_difficulty_" + score));
        }
      }
    };

    voteRatingImage.addListener(imageClickListener);
    voteDifficultyImage.addListener(imageClickListener);

    TextButton sendVoteBtn = uiFactory.createTextButton("Skicka", new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        sendVote();
      }
    });

    // Add the vote elements
    Table voteTab = new Table();
    voteTab.add(voteHeader1).align(Align.left).colspan(2).pad(5);
    voteTab.row().pad(5);
    voteTab.add(voteHeader2).expand().align(Align.left);
    voteTab.add(voteHeader3).expand().align(Align.left);
    voteTab.row().pad(5).padBottom(30);
    voteTab.add(voteRatingImage).expand().align(Align.left);
    voteTab.add(voteDifficultyImage).expand().align(Align.left);
    voteTab.row();
    voteTab.add(sendVoteBtn).expand().align(Align.left).colspan(2).pad(5);

    return voteTab;
  }

  /**
   * Sends the entered comment to the server.
   */
  private void sendComment() {
    // The text is trimmed, so input that is only whitespace fails the empty checks below.
    final String title = commentTitleTextField.getText().trim();
    final String content = commentContentTextField.getText().trim();
    // Validate title and content
    if (title.isEmpty()) {
      gui.showMessageDialog("", "Rubrik måste anges");
      return;
    }
    if (content.isEmpty()) {
      gui.showMessageDialog("", "Kommentar måste anges");
      return;
    }

    // A new handler is created per request so that the callback reads the response of this request
    // only.
    final RequestHandler requestHandler = new RequestHandler(gui.getContext());
    requestHandler.setParams(gui.getCurrentUser().getId(), line.getLineId(), title, content);
    requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.SAVE_COMMENT, true, true, new Runnable() {
      @Override
      public void run() {
        handleSendCommentResponse(requestHandler, title, content);
      }
    });
  }

  /**
   * Handles the response when sending the comment.
   *
   * @param requestHandler {@link RequestHandler}
   * @param title          comment title
   * @param content        comment content
   */
  private void handleSendCommentResponse(RequestHandler requestHandler, String title, String content) {
    String response = requestHandler.getResponse();

    // The new comment id is taken from the text after the first ':' in the response, e.g. "…:42"
    // gives 42. A response without a numeric second part throws here. Name, user id and date come
    // from the client, not the server.
    LineComment newComment = new LineComment(Integer.parseInt(response.split(":")[1]), title, content, gui.getCurrentUser().getName(), gui.getCurrentUser().getId(), line.getLineId(), new Date());

    // The comment is added to the line's own list, so it is still there if the same Line is shown
    // again.
    line.getComments().add(newComment);
    setLineComments(line.getComments(), gui.uiFactory);

    // Clear title and content fields
    commentTitleTextField.setText("");
    commentContentTextField.setText("");
  }

  /**
   * Sends the entered vote to the server.
   */
  private void sendVote() {
    // Validate
    if (voteRating == 0) {
      gui.showMessageDialog("", "Betyg måste anges");
      return;
    }
    if (voteDifficulty == 0) {
      gui.showMessageDialog("", "Svårighetsgrad måste anges");
      return;
    }

    final RequestHandler requestHandler = new RequestHandler(gui.getContext());
    requestHandler.setParams(gui.getCurrentUser().getId(), line.getLineId(), voteRating, voteDifficulty);
    requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.SAVE_VOTE, true, true, new Runnable() {
      @Override
      public void run() {
        handleSendVoteResponse(requestHandler);
      }
    });
  }

  /**
   * Handles the response when sending the vote.
   *
   * @param requestHandler {@link RequestHandler}
   */
  private void handleSendVoteResponse(RequestHandler requestHandler) {
    String response = requestHandler.getResponse();
    // Update line rating and difficulty from the response and refresh the shown info
    int updatedRating = Integer.parseInt(response.split(":")[1]);
    int updatedDifficulty = Integer.parseInt(response.split(":")[2]);
    line.setRating(updatedRating);
    line.setDifficulty(updatedDifficulty);
    // showInfo redraws the rating images. It also clears the vote selection and resets the star
    // images.
    showInfo(gui.uiFactory, line);

    // Show a dialog which informs the user that the vote has been added or updated
    if (response.contains("updated")) {
      gui.showMessageDialog("Bedömning uppdaterad", "Din bedömning har uppdaterats, tack för din bedömning!");
    } else {
      gui.showMessageDialog("Bedömning skickad", "Tack för din bedömning!");
    }
  }

  /**
   * Shows the line information.
   *
   * @param uiFactory {@link UIFactory} to use for creating UI components.
   * @param line      The line to show the information about.
   */
  @Override
  public void showInfo(final UIFactory uiFactory, Line line) {
    this.line = line;
    // Votes are reset per line so that a selection made on a previous line is never sent for this
    // one.
    this.voteRating = 0;
    this.voteDifficulty = 0;
    // Update line type, rating and difficulty
    typeImage.setDrawable(uiFactory.getDrawable("line_type_" + line.getType()));
    // If the line is for descent, display rating-, difficulty- and vote tab
    if (line.isDescent()) {
      ratingImage.setDrawable(uiFactory.getDrawable("line_rating_" + line.getRating()));
      difficultyImage.setDrawable(uiFactory.getDrawable("line_difficulty_" + line.getDifficulty()));
      // Each swap runs only if the cell still holds the actor being replaced; getCell returns null
      // otherwise. This makes repeated calls for lines of the same kind do nothing. The ratings
      // row gets padTop 5 back; its placeholder row has padTop 0.
      if (mainWrapper.getCell(placeHolder1) != null)
        mainWrapper.getCell(placeHolder1).setActor(ratingsTab).padTop(5);
      if (mainWrapper.getCell(placeHolder2) != null)
        mainWrapper.getCell(placeHolder2).setActor(voteTab);
    } else {
      if (mainWrapper.getCell(ratingsTab) != null)
        mainWrapper.getCell(ratingsTab).setActor(placeHolder1).padTop(0);
      if (mainWrapper.getCell(voteTab) != null)
        mainWrapper.getCell(voteTab).setActor(placeHolder2);
    }
    // Update stars in voteTab
    voteRatingImage.setDrawable(uiFactory.getDrawable("line_rating_0"));
    voteDifficultyImage.setDrawable(uiFactory.getDrawable("line_difficulty_0"));
    // Update coordinates
    Coordinate firstCoordinate = line.getFirstCoordinate();
    coordinates.setText(DateUtil.formatCoordinate(firstCoordinate.latitude) + "° N | " + DateUtil.formatCoordinate(firstCoordinate.longitude) + "° E");
    // Update details
    maxElevation.setText(Math.round(line.getTopElevation()) + " m");
    verticalDrop.setText(Math.round(line.getVerticalDrop()) + " m");
    minElevation.setText(Math.round(line.getBottomElevation()) + " m");
    // Treats the length as metres and keeps one decimal in km. For example, 2345 / 100 = 23.45,
    // rounded to 23, then / 10 gives "2.3 km".
    length.setText(Math.round(line.getLength() / 100d) / 10d + " km");
    maxSlope.setText("Max " + Math.round(line.getMaxSlope()) + "°");
    meanSlope.setText("Medel " + Math.round(line.getMeanSlope()) + "°");
    // Set existing comments
    setLineComments(line.getComments(), uiFactory);
    // Set the positions for details
    repositionDetails();
    // Update title and description
    title.setText(line.getDisplayName());
    descriptionContent.setText(line.getDescription());
    // Update author
    author.setText("Tillagd av: " + line.getAuthor());
    // Show the widget
    setVisible(true);
  }

  /**
   * Adds the given comments to the line.
   *
   * @param comments  {@link List} of {@link LineComment} to show
   * @param uiFactory {@link UIFactory} to use for creating UI components.
   */
  private void setLineComments(List<LineComment> comments, final UIFactory uiFactory) {
    // The wrapper is cleared first, because this method runs again after every add or delete and
    // would otherwise duplicate rows.
    lineCommentsWrapper.clear();
    // Create elements for each comment and arrange them in lineCommentsWrapper
    for (final LineComment lineComment : comments) {
      Label commentTitle = uiFactory.createLabel(lineComment.getTitle(), "header3");
      Label commentContent = uiFactory.createLabel(lineComment.getContent());
      commentContent.setWrap(true);
      Label commentAuthorAndDate = uiFactory.createLabel(lineComment.getUserName() + ", " + DateUtil.format(lineComment.getDateAdded(), "dd/M yyyy HH:mm"), "p_small");

      lineCommentsWrapper.add(commentTitle).align(Align.left);
      // Ownership is decided by matching the user name, not the user id. Only matching comments
      // get a delete button, in the same row as the title.
      if (lineComment.getUserName().equals(gui.getCurrentUser().getName())) { // Allow the current user to delete their own comment
        ImageButton deleteCommentBtn = uiFactory.createImageButton("line_comment_trash", new ChangeListener() {
          @Override
          public void changed(ChangeEvent event, Actor actor) {
            gui.showDialog("Ta bort kommentar", "Är du säker på att du vill ta bort kommentaren?", "Ja", "Nej", new ChangeListener() {
              @Override
              public void changed(ChangeEvent event, Actor actor) {
                // The comment id is captured from the loop variable, so each button deletes its
                // own comment. The delete request is sent only after the user confirms.
                deleteComment(lineComment.getCommentId());
              }
            });
          }
        });
        lineCommentsWrapper.add(deleteCommentBtn).align(Align.right);
      }
      lineCommentsWrapper.row();
      lineCommentsWrapper.add(commentContent).align(Align.left).expand().fillX();
      lineCommentsWrapper.row();
      lineCommentsWrapper.add(commentAuthorAndDate).padBottom(5).padTop(2).align(Align.left);
      lineCommentsWrapper.row();
    }
    // If no comments are added, show a default message
    if (comments.size() == 0) {
      final Label noCommentsLabel = uiFactory.createLabel("Bli först med att kommentera denna linje.");
      lineCommentsWrapper.add(noCommentsLabel).align(Align.left).expand().fillX();
      lineCommentsWrapper.row();
    }
  }

  /**
   * Sends a request to delete the comment with specified commentId and removes it from the {@link Line} on response.
   *
   * @param commentId {@code int} id of the comment to delete.
   */
  private void deleteComment(final int commentId) {
    RequestHandler requestHandler = new RequestHandler(gui.getContext());
    requestHandler.setParams(gui.getCurrentUser().getId(), commentId);
    // The list is updated only in the response callback, so the comment stays visible until the
    // server has answered.
    requestHandler.sendRequest(RequestHandler.REQUEST_TYPE.DELETE_COMMENT, true, true, new Runnable() {
      @Override
      public void run() {
        handleDeleteCommentResponse(commentId);
      }
    });
  }

  /**
   * Handles the response when deleting a comment.
   *
   * @param commentId {@code int} id of the deleted comment.
   */
  private void handleDeleteCommentResponse(int commentId) {
    // Remove the deleted comment from line.comments and update line comments
    for (int i = 0; i < line.getComments().size(); i++) {
      LineComment comment = line.getComments().get(i);
      if (commentId == comment.getCommentId()) {
        line.getComments().remove(comment);
      }
    }
    setLineComments(line.getComments(), gui.uiFactory);
  }

  /**
   * Updates all the position for the details labels.
   */
  private void repositionDetails() {
    positionDetails(0.954f, 0.855f, maxElevation);
    positionDetails(0.5f, 0.855f, verticalDrop);
    positionDetails(0.046f, 0.855f, minElevation);
    positionDetails(0.48f, 0.535f, length);
    positionDetails(0.335f, 0.4f, maxSlope);
    positionDetails(0.176f, 0.37f, meanSlope);

    // Must run after the length label has been positioned. The rotation then pivots at the bottom
    // centre of that label's new position.
    lengthWrapper.setOrigin(length.getX() + length.getMinWidth() / 2, length.getY());
  }

  /**
   * Updates the position for the specified label, which is displayed on top of the details base image.
   *
   * @param vPercentage fraction of the base image height, independent of its dimensions.
   * @param hPercentage fraction of the base image width, independent of its dimensions.
   * @param label       The label in the details tab to reposition
   */
  private void positionDetails(float vPercentage, float hPercentage, Label label) {
    // The fractions are relative to the base image's current size, so labels follow it when
    // sizeChanged rescales it. x is the label's centre: for width 400, hPercentage 0.5 and min
    // width 60, x = 200 - 30 = 170.
    float y = lineDetailsBase.getHeight() * vPercentage;
    label.setPosition(lineDetailsBase.getWidth() * hPercentage - label.getMinWidth() / 2, y);
  }

  /**
   * Called when this widget's size has been changed. This will reposition the details and update the minimum size of the table.
   */
  @Override
  protected void sizeChanged() {
    super.sizeChanged();

    // The width is reduced by 40 to leave a margin. The height is scaled to keep the base image's
    // aspect ratio. For example, an 800x300 image in a 440-wide widget becomes 400x150. Because
    // the current size is read each time, the ratio is kept across repeated resizes.
    float width = getWidth() - 40;
    float height = lineDetailsBase.getHeight() * width / lineDetailsBase.getWidth();
    lineDetailsBase.setSize(width, height);

    // The extra 60 covers the 30 top and 30 bottom padding given to the details section in
    // addSection.
    mainWrapper.getCell(detailsTab).minHeight(height + 60).minWidth(getWidth());
    repositionDetails();
  }
}
