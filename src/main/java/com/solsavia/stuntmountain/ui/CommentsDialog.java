/*
 * Lists a course's comments in a scrollable table and posts new ones through CourseCatalog. The
 * constructor fills the list from the catalog straight away, and show() asks CourseApi for the
 * server's comments and rebuilds the list from the catalog when that fetch reports success.
 * Posting happens in result(): blank text just closes, a non-public display name detours through
 * DisplayNames.prompt while the dialog stays open, and otherwise the comment is added before
 * closing.
 */
package com.solsavia.stuntmountain.ui;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseComment;
import com.solsavia.stuntmountain.community.DisplayNames;
import com.solsavia.stuntmountain.web.CourseApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Read and post comments on a level.
 */
public class CommentsDialog extends BaseDialog {

    private final StuntMountain game;
    /**
     * Read by fillList, so it is assigned before the constructor's first fill.
     */
    private final String courseId;
    private final Skin skin;
    private final TextField field;
    private final Table list;

    public CommentsDialog(final StuntMountain game, Skin skin, TextureAtlas atlas,
            float scaleFactor, String courseId) {
        super("Comments", skin, atlas, scaleFactor);
        this.game = game;
        this.courseId = courseId;
        this.skin = skin;

        this.list = new Table(skin);
        // The first fill shows whatever the catalog already holds; the server's comments replace
        // it once the fetch started in show() succeeds.
        fillList();

        final ScrollPane scroll = new ScrollPane(list, skin);
        scroll.setFadeScrollBars(false);
        // Tapping the list dismisses the keyboard.
        scroll.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideKeyboard();
            }
        });
        // The 460-wide viewport leaves room around the 420-wide comment labels that fillList lays
        // out inside it.
        getContentTable().add(scroll).width(460f * scaleFactor).height(220f * scaleFactor).pad(8);
        getContentTable().row();

        field = new TextField("", skin);
        field.setMessageText("Write a comment...");
        getContentTable().add(field).width(420f * scaleFactor).pad(8);
        getContentTable().row();

        TextButton post = new TextButton("Post", skin);
        // The "post" object selects the posting branch in result(); Close passes null, which only
        // reaches the keyboard and backdrop cleanup at the end.
        button(post, "post");
        TextButton close = new TextButton("Close", skin);
        button(close, null);
    }

    private void fillList() {
        // Clearing first makes refills idempotent: a second call after the fetch replaces rows
        // rather than appending duplicates.
        list.clear();
        ArrayList<CourseComment> comments = CourseCatalog.get().getComments(courseId);
        if (comments.isEmpty()) {
            list.add(createLabel("No comments yet. Be the first.", skin)).pad(8);
            list.row();
            return;
        }
        // Each createdAt is passed to Date as epoch milliseconds and shown as abbreviated month,
        // day and 24-hour time in the device locale.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM d HH:mm", Locale.getDefault());
        for (CourseComment c : comments) {
            // One label per comment: author, two spaces, time, then the text on the next line;
            // wrapping needs the fixed width set below.
            Label line = new Label(c.author + "  " + fmt.format(new Date(c.createdAt)) + "\n" + c.text, skin);
            line.setWrap(true);
            list.add(line).width(420f * scaleFactor).left().pad(6);
            list.row();
        }
    }

    /**
     * Show the dialog and pull this course's comments from the server, refilling the
     * list once they arrive.
     */
    @Override
    public Dialog show(Stage stage) {
        super.show(stage);
        CourseApi.fetchComments(courseId, new CourseApi.Callback() {
            @Override public void done(boolean ok, String message) {
                // A failed fetch leaves the current list untouched.
                if (ok) fillList();
            }
        });
        return this;
    }

    @Override
    protected void result(Object object) {
        if ("post".equals(object)) {
            final String text = field.getText();
            // Whitespace-only text counts as empty: nothing is posted and the dialog closes after
            // the usual cleanup.
            if (text == null || text.trim().length() == 0) {
                hideKeyboard();
                removeBackdrop();
                return;
            }
            if (!DisplayNames.isPublic(DisplayNames.get(game))) {
                // Keep the dialog open while the player picks a public name; the comment
                // is posted once the name prompt completes.
                cancel();
                // The callback reads the display name again, so the comment carries the name just
                // chosen; it calls hide() itself because cancel() stopped the normal close.
                DisplayNames.prompt(game, getStage(), getSkin(), new Runnable() {
                    @Override public void run() {
                        CourseCatalog.get().addComment(courseId, DisplayNames.get(game), text);
                        hideKeyboard();
                        removeBackdrop();
                        hide();
                    }
                }, null);
                return;
            }
            // With a public name the comment is added and control falls through to the cleanup,
            // after which the dialog closes.
            CourseCatalog.get().addComment(courseId, DisplayNames.get(game), text);
        }
        hideKeyboard();
        removeBackdrop();
    }

    @Override
    public Dialog button(Button button, Object object) {
        getButtonTable().add(button).size(200f * scaleFactor, 80f * scaleFactor).space(10f);
        setObject(button, object);
        return this;
    }
}
