/*
 * Builds the course browsing screen in one of two modes: the public course listing in a chosen
 * sort order and direction, or the player's own drafts. show() reads course records from
 * CourseCatalog, loads their playable levels into one shared list for play sessions, and lays out
 * one card per record with a rendered terrain preview, title, stars, stats and action controls.
 * Each sort, direction, refresh, publish or delete action swaps in a fresh instance of this screen
 * instead of editing widgets in place. Preview textures made while building cards are tracked and
 * released in dispose.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CommunityLevelList;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.community.DevMode;
import com.solsavia.stuntmountain.community.DifficultyIcons;
import com.solsavia.stuntmountain.community.DisplayNames;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.PolyLine;
import com.solsavia.stuntmountain.level.Prop;
import com.solsavia.stuntmountain.level.Tree;
import com.solsavia.stuntmountain.ui.CommentsDialog;
import com.solsavia.stuntmountain.ui.PodiumDialog;
import com.solsavia.stuntmountain.ui.StarRow;
import com.solsavia.stuntmountain.web.CourseApi;

import java.util.ArrayList;

public class CourseWorldScreen extends AbstractScreen
{
  /**
   * Draft mode when true; it picks the data source, the header, the card layout and which actions
   * each card offers.
   */
  private boolean showDrafts;
  private int sort;
  private boolean sortDesc;
  /**
   * Static, so the last public sort choice outlives each screen instance. It is written only by
   * non-draft constructions and read by the one- and three-argument constructors.
   */
  private static int lastSort = CourseCatalog.SORT_HOT;
  private static boolean lastSortDesc = true;
  /**
   * Owns every texture made by minimap for this screen's cards; dispose frees them.
   */
  private final ArrayList<Texture> previewTextures = new ArrayList<Texture>();

  public CourseWorldScreen(final StuntMountain game, int sort, boolean showDrafts, boolean sortDesc)
  {
    super(game);
    this.sort = sort;
    this.showDrafts = showDrafts;
    this.sortDesc = sortDesc;
    // Draft screens leave the remembered public sort untouched, so returning to the listing
    // restores the player's last public choice.
    if (!showDrafts)
    {
      lastSort = sort;
      lastSortDesc = sortDesc;
    }
    // The atlas is taken from the asset manager only when it is not already set. AssetManager.get
    // throws if the asset was never loaded, so the atlas must be loaded before this screen is
    // built.
    if (uiAtlas == null)
      uiAtlas = game.assetManager.get("assets/packedimages/ui.atlas", TextureAtlas.class);
  }

  /**
   * Opens the public listing with the remembered sort and direction.
   */
  public CourseWorldScreen(final StuntMountain game)
  {
    this(game, lastSort, false, lastSortDesc);
  }

  /**
   * Uses the given sort and mode but keeps the remembered direction.
   */
  public CourseWorldScreen(final StuntMountain game, int sort, boolean showDrafts)
  {
    this(game, sort, showDrafts, lastSortDesc);
  }

  @Override
  public void show()
  {
    super.show();
    Skin skin = getSkin();
    Table root = new Table(skin);
    root.setFillParent(true);
    root.top();

    // The header image tells the two modes apart.
    String wordPath = showDrafts
      ? "assets/overworld/word-create.png"
      : "assets/overworld/word-world.png";
    Image wordmark = new Image(new TextureRegionDrawable(game.assetManager.get(wordPath, Texture.class)));
    wordmark.setScaling(Scaling.fit);
    // The header width is capped at the smaller of 42% of the stage width and 380 scaled units.
    // For example, an 800-wide stage with scaleFactor 1 gives min(336, 380) = 336.
    root.add(wordmark).width(Math.min(stage.getWidth() * 0.42f, game.scaleFactor * 380)).padTop(game.scaleFactor * 8).padBottom(game.scaleFactor * 6);
    root.row();

    Table tabs = new Table(skin);
    if (showDrafts)
    {
      tabs.add(toolButton("New Course", false, new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          game.setScreen(new LegacyEditorScreen(game));
        }
      })).pad(3);
      tabs.add(toolButton("Refresh", false, refreshListener())).pad(3);
    }
    else
    {
      // Sort marks are 62% of a button's height. Each cell's width multiplier suits its word
      // image, so with a button height of 60 the "hot" cell is 37.2 tall and about 76.3 wide.
      float word = getButtonHeight() * 0.62f;
      Table sortTabs = new Table();
      sortTabs.add(sortMark("assets/overworld/word-sort-hot.png", CourseCatalog.SORT_HOT, word)).size(word * 2.05f, word).pad(3);
      sortTabs.add(sortMark("assets/overworld/word-sort-new.png", CourseCatalog.SORT_NEWEST, word)).size(word * 2.15f, word).pad(3);
      sortTabs.add(sortMark("assets/overworld/word-sort-top.png", CourseCatalog.SORT_TOP_RATED, word)).size(word * 2f, word).pad(3);
      sortTabs.add(sortMark("assets/overworld/word-sort-plays.png", CourseCatalog.SORT_PLAYS, word)).size(word * 2.7f, word).pad(3);
      sortTabs.add(sortMark("assets/overworld/word-sort-clearpct.png", CourseCatalog.SORT_CLEARS, word)).size(word * 3.4f, word).pad(3);
      tabs.add(sortTabs).expandX().left();
      // Up and down arrows pick ascending or descending order for the current sort.
      float dir = getButtonHeight() * 0.55f;
      Table dirs = new Table();
      dirs.add(sortDir(false)).size(dir, dir).pad(2);
      dirs.add(sortDir(true)).size(dir, dir).pad(2);
      tabs.add(dirs).right().padRight(6);
      tabs.add(toolButton("Refresh", false, refreshListener())).padLeft(4);
    }
    root.add(tabs).padBottom(game.scaleFactor * 4);
    root.row();

    // Drafts ignore sort; the public list is ordered by the current sort and direction.
    ArrayList<CourseRecord> courses = showDrafts
      ? CourseCatalog.get().drafts()
      : CourseCatalog.get().published(sort, sortDesc);

    Table grid = new Table(skin);
    if (courses.isEmpty())
    {
      Label empty = new Label(showDrafts
        ? "No saved courses yet. Tap New Course, then Save and name it."
        : "No posted courses yet. Make one in Create, finish it, then Post.",
        skin, "dark");
      empty.setWrap(true);
      empty.setAlignment(Align.center);
      grid.add(empty).width(stage.getWidth() * 0.8f).pad(24);
    }
    else
    {
      // A course whose level fails to load is left out of this list but still gets its own card
      // below.
      ArrayList<Level> levels = new ArrayList<Level>();
      for (CourseRecord course : courses)
      {
        Level level = CourseCatalog.get().loadPlayable(course.id);
        if (level != null) levels.add(level);
      }
      final CommunityLevelList levelList = new CommunityLevelList(levels);
      // Cards fill two columns in the public listing and one in drafts. A row break follows every
      // columns-th card, so 5 public cards form rows of 2, 2 and 1.
      int columns = showDrafts ? 1 : 2;
      float cardWidth = showDrafts
        ? stage.getWidth() * 0.92f
        : stage.getWidth() * 0.46f;
      int index = 0;
      for (final CourseRecord course : courses)
      {
        grid.add(createCard(course, levelList)).width(cardWidth).pad(game.scaleFactor * 5);
        index++;
        if (index % columns == 0) grid.row();
      }
    }
    // Scrolling is vertical only, and the bars stay visible rather than fading out.
    ScrollPane scroll = new ScrollPane(grid, skin);
    scroll.setFadeScrollBars(false);
    scroll.setScrollingDisabled(true, false);
    root.add(scroll).expand().fill().width(stage.getWidth());

    stage.addActor(root);
    // The back button exists only after createBackButton, so its listener must be added
    // afterwards.
    createBackButton();
    backButton.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        game.setScreen(new MenuScreen(game));
      }
    });
  }

  /**
   * Pulls the course catalog from the server, then rebuilds this screen with the same mode, sort
   * and direction. It rebuilds whether or not the pull succeeded, and the message is not shown.
   */
  private ClickListener refreshListener()
  {
    return new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        CourseApi.pullCatalog(new CourseApi.Callback()
        {
          @Override
          public void done(boolean ok, String message)
          {
            game.setScreen(new CourseWorldScreen(game, sort, showDrafts, sortDesc));
          }
        });
      }
    };
  }

  /**
   * A text button whose initial checked state comes from selected, with the given click listener
   * attached.
   */
  private TextButton toolButton(String text, boolean selected, ClickListener listener)
  {
    TextButton button = new TextButton(text, getSkin());
    button.setChecked(selected);
    button.addListener(listener);
    return button;
  }

  /**
   * An image from an already loaded texture, scaled to fit its cell, with the given click
   * listener.
   */
  private Image graffitiIcon(String path, ClickListener listener)
  {
    Image icon = new Image(new TextureRegionDrawable(game.assetManager.get(path, Texture.class)));
    icon.setScaling(Scaling.fit);
    icon.addListener(listener);
    return icon;
  }

  /**
   * A clickable sort word. Sorts other than the current one are drawn at 42% opacity, and clicking
   * opens the public listing with that sort while keeping the current direction.
   */
  private Image sortMark(String wordmark, final int value, float height)
  {
    Texture texture = game.assetManager.get(wordmark, Texture.class);
    Image icon = new Image(new TextureRegionDrawable(texture));
    icon.setScaling(Scaling.fit);
    if (sort != value) icon.setColor(1f, 1f, 1f, 0.42f);
    icon.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        game.setScreen(new CourseWorldScreen(game, value, false, sortDesc));
      }
    });
    // The aspect ratio falls back to 2.4 for a zero-height texture and is capped at 3.1. A 400x100
    // image (ratio 4) is capped to 3.1, so at height 37.2 it is sized about 115.3 wide.
    float aspect = texture.getHeight() > 0 ? (float) texture.getWidth() / texture.getHeight() : 2.4f;
    if (aspect > 3.1f) aspect = 3.1f;
    icon.setSize(height * aspect, height);
    return icon;
  }

  /**
   * A direction arrow. The arrow for the active direction stays opaque, the other is dimmed to
   * 38%, and clicking opens the public listing in that direction with the current sort.
   */
  private Image sortDir(final boolean descending)
  {
    Image icon = graffitiIcon(descending
      ? "assets/overworld/icon-sort-down.png"
      : "assets/overworld/icon-sort-up.png", new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        game.setScreen(new CourseWorldScreen(game, sort, false, descending));
      }
    });
    if (sortDesc != descending) icon.setColor(1f, 1f, 1f, 0.38f);
    return icon;
  }

  /**
   * Builds one course card: preview, title with difficulty icon, author, stars, stats and
   * mode-specific actions. In drafts, or with DevMode on, a delete icon is laid over the corner.
   */
  private Table createCard(final CourseRecord course, final CommunityLevelList levelList)
  {
    Skin skin = getSkin();
    Table card = new Table(skin);
    card.setBackground(skin.get(Window.WindowStyle.class).background);
    // The level is loaded again here for the preview. A null result is handled in drawPlayPreview,
    // which then leaves only the sky.
    Level level = CourseCatalog.get().loadPlayable(course.id);
    final Image map = minimap(level);
    // The preview height is at least 96 scaled units, or 42% of the image width if larger. With an
    // 800-wide stage, a public card and scaleFactor 1, that is maxW 368, imgW 352 and imgH max(96,
    // 147.84) = 147.84.
    float maxW = showDrafts ? stage.getWidth() * 0.92f : stage.getWidth() * 0.46f;
    float imgW = maxW - game.scaleFactor * 16;
    float imgH = Math.max(game.scaleFactor * 96, imgW * 0.42f);
    card.add(map).growX().height(imgH).pad(game.scaleFactor * 6);
    card.row();

    Table titleRow = new Table(skin);
    Label title = new Label(clearMark(course) + course.name, skin, "fun");
    title.setWrap(true);
    title.setAlignment(Align.left);
    titleRow.add(title).growX().left();
    float iconSize = getButtonHeight() * 0.55f;
    // New listings get an icon cell 2.1 times as wide as it is tall; others get a square cell.
    if (course.isNewListing())
    {
      titleRow.add(difficultyIcon(course)).size(iconSize * 2.1f, iconSize).padLeft(6);
    }
    else
    {
      titleRow.add(difficultyIcon(course)).size(iconSize, iconSize).padLeft(6);
    }
    card.add(titleRow).growX().padLeft(game.scaleFactor * 10).padRight(game.scaleFactor * 10);
    card.row();
    Label by = new Label("by " + course.author, skin, "fun");
    card.add(by).left().padLeft(game.scaleFactor * 10).padTop(2);
    card.row();
    card.add(ratingBadges(course)).left().padLeft(game.scaleFactor * 10).padTop(2);
    card.row();
    Label stats = new Label(rowStats(course), skin, "fun");
    stats.setWrap(true);
    card.add(stats).growX().left().pad(game.scaleFactor * 8);
    card.row();

    Table actions = new Table(skin);
    if (showDrafts)
    {
      // Edit opens the draft in the editor, or an error screen if the draft cannot be loaded.
      final TextButton editButton = new TextButton("Edit", skin);
      editButton.addListener(new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          // Resets the toggle that a click on a TextButton flips.
          editButton.setChecked(false);
          EditorDocument doc = CourseCatalog.get().loadDraft(course.id);
          if (doc == null) game.setScreen(new ErrorScreen(game, "Could not open that draft."));
          else game.setScreen(new LegacyEditorScreen(game, doc));
        }
      });
      actions.add(editButton).height(getButtonHeight() * 0.72f).pad(4).growX();
      // Unpublished drafts get a second button. It reads "Clear Check" until the creator has
      // cleared the course, then "Post".
      if (!course.published)
      {
        TextButton publishButton = new TextButton(
          course.creatorCleared ? "Post" : "Clear Check", skin);
        publishButton.addListener(new ClickListener()
        {
          @Override
          public void clicked(InputEvent event, float x, float y)
          {
            // Before the creator has cleared the course, this button only opens it in the editor
            // so the clear check can be done; nothing is published.
            if (!course.creatorCleared)
            {
              EditorDocument doc = CourseCatalog.get().loadDraft(course.id);
              if (doc == null) game.setScreen(new ErrorScreen(game, "Could not open that course."));
              else game.setScreen(new LegacyEditorScreen(game, doc));
              return;
            }
            // Publishing needs a public display name. When the current name is not public, the
            // player is prompted first and publishing runs in the prompt's callback.
            if (!DisplayNames.isPublic(DisplayNames.get(game)))
            {
              DisplayNames.prompt(game, stage, getSkin(), new Runnable()
              {
                @Override
                public void run()
                {
                  String err = CourseCatalog.get().publish(course.id);
                  if (err != null) game.setScreen(new ErrorScreen(game, err));
                  else game.setScreen(new CourseWorldScreen(game, sort, false));
                }
              }, null);
              return;
            }
            // publish returns an error message, or null on success. On success the public listing
            // opens with the current sort and the remembered direction.
            String err = CourseCatalog.get().publish(course.id);
            if (err != null) game.setScreen(new ErrorScreen(game, err));
            else game.setScreen(new CourseWorldScreen(game, sort, false));
          }
        });
        actions.add(publishButton).height(getButtonHeight() * 0.72f).pad(4).growX();
      }
    }
    else
    {
      // Public cards offer play, a leaderboard dialog and a comments dialog, all for this course's
      // id.
      final Image playMark = graffitiIcon("assets/overworld/icon-play.png", new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          playCourse(course, levelList);
        }
      });
      final Image podiumMark = graffitiIcon("assets/overworld/icon-podium.png", new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          new PodiumDialog(game, getSkin(), uiAtlas, game.scaleFactor, course.id,
            DisplayNames.get(game)).show(stage);
        }
      });
      final Image commentsMark = graffitiIcon("assets/overworld/icon-talk.png", new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          new CommentsDialog(game, getSkin(), uiAtlas, game.scaleFactor, course.id).show(stage);
        }
      });
      float size = getButtonHeight() * 0.9f;
      actions.add(playMark).size(size, size).pad(4).expandX();
      actions.add(podiumMark).size(size, size).pad(4).expandX();
      actions.add(commentsMark).size(size, size).pad(4).expandX();
    }
    card.add(actions).growX().padBottom(game.scaleFactor * 8).padLeft(6).padRight(6);
    // The trash icon appears for drafts, or for any card in dev mode.
    if (showDrafts || DevMode.isOn())
    {
      // delete button layered over the card's top-right corner
      Table overlay = new Table();
      overlay.setFillParent(true);
      overlay.top().right();
      Image trash = graffitiIcon("assets/overworld/icon-trash.png", new ClickListener()
      {
        @Override
        public void clicked(InputEvent event, float x, float y)
        {
          confirmDelete(course);
        }
      });
      float trashSize = getButtonHeight() * 0.7f;
      overlay.add(trash).size(trashSize, trashSize).pad(game.scaleFactor * 6);
      // The Stack draws the overlay over the card, so the icon sits in the card's top-right
      // corner. The wrapper table lets the grid size the stack like a plain card.
      Stack stack = new Stack();
      stack.add(card);
      stack.add(overlay);
      Table wrapper = new Table();
      wrapper.add(stack).grow();
      return wrapper;
    }
    return card;
  }

  /**
   * Asks before deleting. Dialog.result receives the object passed to button(), so only "Delete"
   * (TRUE) acts and Cancel just closes the dialog.
   */
  private void confirmDelete(final CourseRecord course)
  {
    Dialog dialog = new Dialog("", getSkin())
    {
      @Override
      protected void result(Object object)
      {
        if (Boolean.TRUE.equals(object))
        {
          // A published course is also reported to the server before the local copy is removed.
          // The screen is then rebuilt in the same mode to drop the card.
          if (course.published) CourseApi.reportDelete(course.id);
          CourseCatalog.get().deleteCourse(course.id);
          game.setScreen(new CourseWorldScreen(game, sort, showDrafts, sortDesc));
        }
      }
    };
    dialog.text(course.published
      ? "Delete this course from Course World? It will be gone for everyone."
      : "Are you sure you want to delete this course?");
    dialog.button("Delete", true);
    dialog.button("Cancel", false);
    dialog.show(stage);
  }

  /**
   * Loads the course fresh and starts a level screen that also gets the shared community level
   * list. If the load fails, an error screen opens instead.
   */
  private void playCourse(CourseRecord course, CommunityLevelList levelList)
  {
    Level level = CourseCatalog.get().loadPlayable(course.id);
    if (level == null)
    {
      game.setScreen(new ErrorScreen(game, "Could not load that course."));
      return;
    }
    LevelScreen levelScreen = new LevelScreen(game);
    levelScreen.setLevel(level);
    levelScreen.setLevelList(levelList);
    game.setScreen(levelScreen);
  }

  /**
   * The texture path comes from DifficultyIcons for this course, and the texture must already be
   * loaded.
   */
  private Actor difficultyIcon(CourseRecord course)
  {
    Image icon = new Image(new TextureRegionDrawable(
      game.assetManager.get(DifficultyIcons.pathFor(course), Texture.class)));
    icon.setScaling(Scaling.fit);
    return icon;
  }

  /**
   * Renders a 640x360 preview. Blending None makes each setColor write replace pixels outright,
   * alpha included.
   */
  private Image minimap(Level level)
  {
    int width = 640;
    int height = 360;
    Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
    pixmap.setBlending(Pixmap.Blending.None);
    // vertical sky gradient
    for (int y = 0; y < height; y++)
    {
      // Pixmap rows count downward, so the top row (t = 0) is (0.42, 0.66, 0.88) and the bottom
      // row (t = 1) is (0.54, 0.76, 0.82).
      float t = y / (float) (height - 1);
      pixmap.setColor(0.42f + t * 0.12f, 0.66f + t * 0.10f, 0.88f - t * 0.06f, 1f);
      pixmap.drawLine(0, y, width - 1, y);
    }
    drawPlayPreview(pixmap, level);
    // The texture takes the pixel data at creation, so the pixmap can be disposed right after. The
    // texture itself stays alive until dispose.
    Texture texture = new Texture(pixmap);
    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    previewTextures.add(texture);
    pixmap.dispose();
    Image image = new Image(new TextureRegionDrawable(new TextureRegion(texture)));
    image.setScaling(Scaling.stretch);
    return image;
  }

  // Fits the level's terrain, trees and props into the pixmap and draws them.
  private void drawPlayPreview(Pixmap pixmap, Level level)
  {
    // Without terrain lines nothing is drawn, even if the level has trees or props, and only the
    // sky remains.
    if (level == null || level.polyLines == null || level.polyLines.length == 0) return;

    // The bounding box covers every terrain point, the full height of each tree and prop, and
    // their side extents.
    float minX = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE;
    float minY = Float.MAX_VALUE;
    float maxY = -Float.MAX_VALUE;
    boolean hasContent = false;
    for (int i = 0; i < level.polyLines.length; i++)
    {
      PolyLine line = level.polyLines[i];
      if (line == null || line.points == null) continue;
      for (int p = 0; p < line.points.length; p++)
      {
        Point point = line.points[p];
        if (point == null) continue;
        hasContent = true;
        minX = Math.min(minX, point.x);
        maxX = Math.max(maxX, point.x);
        minY = Math.min(minY, point.y);
        maxY = Math.max(maxY, point.y);
      }
    }
    if (level.trees != null)
    {
      for (int t = 0; t < level.trees.length; t++)
      {
        Tree tree = level.trees[t];
        if (tree == null || tree.location == null) continue;
        hasContent = true;
        // Trees with no height count as 5 units tall and 2 units to each side.
        float h = tree.height > 0 ? tree.height : 5f;
        minX = Math.min(minX, tree.location.x - 2f);
        maxX = Math.max(maxX, tree.location.x + 2f);
        minY = Math.min(minY, tree.location.y);
        maxY = Math.max(maxY, tree.location.y + h);
      }
    }
    if (level.props != null)
    {
      for (int p = 0; p < level.props.length; p++)
      {
        Prop prop = level.props[p];
        if (prop == null || prop.location == null) continue;
        hasContent = true;
        float hw = Prop.halfWidth(prop.kind);
        // The prop's location is its base, so the box reaches up one full height (twice the half
        // height).
        float hh = Prop.halfHeight(prop.kind) * 2f;
        minX = Math.min(minX, prop.location.x - hw);
        maxX = Math.max(maxX, prop.location.x + hw);
        minY = Math.min(minY, prop.location.y);
        maxY = Math.max(maxY, prop.location.y + hh);
      }
    }
    // Levels with no non-null point, tree or prop keep the plain sky.
    if (!hasContent) return;

    // A flat or single-point extent is widened by 1 to avoid dividing by zero below.
    if (maxX <= minX) maxX = minX + 1f;
    if (maxY <= minY) maxY = minY + 1f;
    float srcW = maxX - minX;
    float srcH = maxY - minY;
    // Margins add 6% on each side, 18% below and 22% above. Terrain spanning x 0..100 and y 0..50
    // becomes x -6..106 (srcW 112) and y -9..61 (srcH 70).
    float marginX = srcW * 0.06f;
    float marginYBot = srcH * 0.18f;
    float marginYTop = srcH * 0.22f;
    minX -= marginX;
    maxX += marginX;
    minY -= marginYBot;
    maxY += marginYTop;
    srcW = maxX - minX;
    srcH = maxY - minY;

    float pad = 8f;
    float scaleX = (pixmap.getWidth() - pad * 2f) / srcW;
    float scaleY = (pixmap.getHeight() - pad * 2f) / srcH;
    // One uniform scale keeps the aspect ratio, and the leftover space centers the content. For
    // the example, scaleX = 624/112 = 5.57 and scaleY = 344/70 = 4.91, so scale = 4.91, offsetX =
    // 8 + (624 - 550.4)/2 = 44.8 and offsetY = 8.
    float scale = Math.min(scaleX, scaleY);
    float offsetX = pad + (pixmap.getWidth() - pad * 2f - srcW * scale) * 0.5f;
    float offsetY = pad + (pixmap.getHeight() - pad * 2f - srcH * scale) * 0.5f;

    // The pixel row of the box's lowest edge, 352 in the example; snow fills reach down to it.
    int bottom = mapY(minY, minY, scale, offsetY, pixmap.getHeight());
    // Snow is filled first so the outline, trees and props are drawn over it.
    pixmap.setColor(0.93f, 0.95f, 0.98f, 1f);
    for (int i = 0; i < level.polyLines.length; i++)
    {
      fillChain(pixmap, level.polyLines[i], minX, minY, scale, offsetX, offsetY,
        pixmap.getHeight(), bottom);
    }

    pixmap.setColor(0.78f, 0.86f, 0.94f, 1f);
    for (int i = 0; i < level.polyLines.length; i++)
    {
      strokeChain(pixmap, level.polyLines[i], minX, minY, scale, offsetX, offsetY,
        pixmap.getHeight());
    }

    if (level.trees != null)
    {
      for (int t = 0; t < level.trees.length; t++)
      {
        Tree tree = level.trees[t];
        if (tree == null || tree.location == null) continue;
        int x = mapX(tree.location.x, minX, scale, offsetX);
        int y = mapY(tree.location.y, minY, scale, offsetY, pixmap.getHeight());
        float treeHeight = tree.height > 0 ? tree.height : 5f;
        float treeWidth = tree.width > 0 ? tree.width : 3f;
        // Trees are at least 10x8 pixels and props at least 4x4, so they stay visible on large
        // levels.
        int pxHeight = Math.max(10, (int) (treeHeight * scale));
        int pxWidth = Math.max(8, (int) (treeWidth * scale));
        drawPine(pixmap, x, y, pxWidth, pxHeight);
      }
    }

    if (level.props != null)
    {
      for (int p = 0; p < level.props.length; p++)
      {
        Prop prop = level.props[p];
        if (prop == null || prop.location == null) continue;
        int x = mapX(prop.location.x, minX, scale, offsetX);
        int y = mapY(prop.location.y, minY, scale, offsetY, pixmap.getHeight());
        float hw = Prop.halfWidth(prop.kind);
        float hh = Prop.halfHeight(prop.kind);
        int pxWidth = Math.max(4, (int) (hw * 2f * scale));
        int pxHeight = Math.max(4, (int) (hh * 2f * scale));
        drawPreviewProp(pixmap, prop.kind, x, y, pxWidth, pxHeight);
      }
    }
  }

  /**
   * Draws a prop standing on (x, y), where y is its base row. Ball, barrel and tire are circles
   * one half height above the base, a cone is a triangle with its apex at the top, and any other
   * kind is a rectangle.
   */
  private void drawPreviewProp(Pixmap pixmap, String kind, int x, int y, int width, int height)
  {
    String id = Prop.normalize(kind);
    if (Prop.BALL.equals(id))
    {
      pixmap.setColor(0.92f, 0.18f, 0.28f, 1f);
      pixmap.fillCircle(x, y - height / 2, Math.max(2, width / 2));
      return;
    }
    if (Prop.BARREL.equals(id))
    {
      pixmap.setColor(0.62f, 0.38f, 0.16f, 1f);
      pixmap.fillCircle(x, y - height / 2, Math.max(2, width / 2));
      return;
    }
    if (Prop.TIRE.equals(id))
    {
      pixmap.setColor(0.12f, 0.12f, 0.14f, 1f);
      pixmap.fillCircle(x, y - height / 2, Math.max(2, width / 2));
      return;
    }
    if (Prop.CONE.equals(id))
    {
      pixmap.setColor(0.96f, 0.42f, 0.12f, 1f);
      pixmap.fillTriangle(x, y - height, x - width / 2, y, x + width / 2, y);
      return;
    }
    pixmap.setColor(0.72f, 0.48f, 0.22f, 1f);
    pixmap.fillRectangle(x - width / 2, y - height, Math.max(2, width), Math.max(2, height));
  }

  // Fills the snow below each segment down to the bottom of the preview.
  private void fillChain(Pixmap pixmap, PolyLine line, float minX, float minY, float scale,
                         float offsetX, float offsetY, int height, int bottom)
  {
    if (line == null || line.points == null || line.points.length < 2) return;
    for (int i = 1; i < line.points.length; i++)
    {
      Point a = line.points[i - 1];
      Point b = line.points[i];
      if (a == null || b == null) continue;
      // A vertical segment encloses no area under it, so it is skipped.
      if (a.x == b.x) continue;
      Point left = a.x <= b.x ? a : b;
      Point right = a.x <= b.x ? b : a;
      int x1 = mapX(left.x, minX, scale, offsetX);
      int y1 = mapY(left.y, minY, scale, offsetY, height);
      int x2 = mapX(right.x, minX, scale, offsetX);
      int y2 = mapY(right.y, minY, scale, offsetY, height);
      // The triangle fills the wedge between the segment and the level of its lower endpoint,
      // which has the larger pixel y. For left (10,100) and right (50,80), the third corner is
      // (50,100), and the rectangle then fills from row 100 down to bottom.
      int thirdX = y2 >= y1 ? x1 : x2;
      int thirdY = Math.max(y1, y2);
      pixmap.fillTriangle(x1, y1, x2, y2, thirdX, thirdY);
      int fillTop = Math.max(y1, y2);
      int left2 = Math.min(x1, x2);
      int right2 = Math.max(x1, x2);
      // The rectangle is at least 1 pixel wide.
      if (bottom > fillTop) pixmap.fillRectangle(left2, fillTop,
        Math.max(1, right2 - left2), bottom - fillTop);
    }
  }

  /**
   * Draws each segment three times, one pixel apart vertically, for a 3-pixel-thick terrain
   * outline. Vertical segments are drawn too.
   */
  private void strokeChain(Pixmap pixmap, PolyLine line, float minX, float minY, float scale,
                           float offsetX, float offsetY, int height)
  {
    if (line == null || line.points == null || line.points.length < 2) return;
    for (int i = 1; i < line.points.length; i++)
    {
      Point a = line.points[i - 1];
      Point b = line.points[i];
      if (a == null || b == null) continue;
      int x1 = mapX(a.x, minX, scale, offsetX);
      int y1 = mapY(a.y, minY, scale, offsetY, height);
      int x2 = mapX(b.x, minX, scale, offsetX);
      int y2 = mapY(b.y, minY, scale, offsetY, height);
      pixmap.drawLine(x1, y1, x2, y2);
      pixmap.drawLine(x1, y1 - 1, x2, y2 - 1);
      pixmap.drawLine(x1, y1 + 1, x2, y2 + 1);
    }
  }

  /**
   * Draws a pine standing on (x, y): a trunk at least 3x2 pixels, then four triangles. Tier bases
   * rise at 62% of the rate of tier tops, so the tiers overlap, and widths shrink from full to
   * 58.75%. With height 40 and width 24, the trunk is 6 by 3, tier 0 spans rows y-6 to y-14 at
   * width 24, and tier 3 spans rows y-21 to y-40 at width 14.
   */
  private void drawPine(Pixmap pixmap, int x, int y, int width, int height)
  {
    int trunkHeight = Math.max(3, height / 6);
    int trunkWidth = Math.max(2, width / 8);
    pixmap.setColor(0.36f, 0.12f, 0.12f, 1f);
    pixmap.fillRectangle(x - trunkWidth / 2, y - trunkHeight, trunkWidth, trunkHeight);
    int tiers = 4;
    for (int i = 0; i < tiers; i++)
    {
      float t = i / (float) tiers;
      int tierBase = y - trunkHeight - (int) (((height - trunkHeight) * t) * 0.62f);
      int tierTop = y - trunkHeight - (int) (((height - trunkHeight) * ((i + 1f) / tiers)));
      int tierWidth = (int) (width * (1f - 0.55f * t));
      pixmap.setColor(0.13f, 0.42f, 0.01f, 1f);
      pixmap.fillTriangle(x, tierTop, x - tierWidth / 2, tierBase, x + tierWidth / 2, tierBase);
    }
  }

  /**
   * Converts world x to a pixel column; minX maps to offsetX.
   */
  private int mapX(float x, float minX, float scale, float offsetX)
  {
    return (int) (offsetX + (x - minX) * scale);
  }

  /**
   * Flips the axis, since world y grows upward and pixel rows grow downward; minY maps to row
   * height - offsetY.
   */
  private int mapY(float y, float minY, float scale, float offsetY, int height)
  {
    return (int) (height - offsetY - (y - minY) * scale);
  }

  /**
   * Unpublished drafts show their clear-check status; everything else shows play and clear counts.
   */
  private String rowStats(CourseRecord course)
  {
    if (showDrafts && !course.published)
      return course.creatorCleared ? "Clear Check done" : "Needs Clear Check";
    return course.plays + " plays   " + course.clears + " clears";
  }

  /**
   * Shows whichever is higher, the course's average or the player's own vote from CourseCatalog.
   */
  private Table ratingBadges(CourseRecord course)
  {
    float stars = course.starAverage();
    float myVote = CourseCatalog.get().myVote(course.id);
    if (myVote > stars) stars = myVote;
    float starSize = getButtonHeight() * 0.32f;
    return StarRow.display(game.assetManager, starSize, stars);
  }

  /**
   * Published or creator-cleared courses get a check-mark prefix on the title.
   */
  private String clearMark(CourseRecord course)
  {
    return course.published || course.creatorCleared ? "\u2713  " : "";
  }

  /**
   * Frees every preview texture made by this instance and empties the list before the base
   * cleanup.
   */
  @Override
  public void dispose()
  {
    for (int i = 0; i < previewTextures.size(); i++)
      previewTextures.get(i).dispose();
    previewTextures.clear();
    super.dispose();
  }

  /**
   * Back or Enter returns to the menu and consumes the key; other keys go to the base handler.
   */
  @Override
  public boolean keyUp(int keycode)
  {
    if (keycode == Keys.BACK || keycode == Keys.ENTER)
    {
      game.setScreen(new MenuScreen(game));
      return true;
    }
    return super.keyUp(keycode);
  }
}
