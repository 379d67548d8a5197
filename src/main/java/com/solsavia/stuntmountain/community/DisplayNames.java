/*
 * Keeps the player's board name in preferences under "displayName" and asks for one when none is
 * set. isPublic decides whether a name counts, save stores only names that pass (an empty string
 * otherwise), and get reads the value back trimmed. prompt shows a libGDX dialog only when the
 * stored name fails isPublic. Save sends the name to CourseApi.claimName, stores it only after the
 * server says yes, then runs the named callback; Skip runs the skipped callback.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.web.CourseApi;

public final class DisplayNames {
    private DisplayNames () {}

    /**
     * Blank or whitespace-only names fail, and so does "Skier" in any case. That is the
     * placeholder LocalPodium and PodiumView use for entries without a name, so a chosen name
     * never looks unnamed.
     */
    public static boolean isPublic (String s) {
        if (s == null) {
            return false;
        }
        String trimmed = s.trim();
        return trimmed.length() > 0 && !trimmed.equalsIgnoreCase("Skier");
    }

    public static String get (Preferences p) {
        if (p == null) {
            return "";
        }
        // A missing key reads as the empty default, and the value is trimmed so stray spaces never
        // reach isPublic or the server.
        String v = p.getString("displayName", "");
        return v == null ? "" : v.trim();
    }

    public static String get (StuntMountain game) {
        return game == null ? "" : get(game.preferences);
    }

    public static void save (Preferences p, String name) {
        if (p == null) {
            return;
        }
        // Invalid names are stored as an empty string, so a later get plus isPublic reports no
        // name and prompt asks again. flush writes the preferences out at once.
        String clean = name == null ? "" : name.trim();
        if (!isPublic(clean)) {
            clean = "";
        }
        p.putString("displayName", clean);
        p.flush();
    }

    public static void prompt (final StuntMountain game, final Stage stage, final Skin skin,
                               final Runnable named, final Runnable skipped) {
        // Without a game, stage or skin no dialog can be built, so the caller is told the step was
        // skipped rather than left waiting.
        if (game == null || stage == null || skin == null) {
            if (skipped != null) {
                skipped.run();
            }
            return;
        }
        // Already named: no dialog is shown and the named callback runs at once.
        if (isPublic(get(game))) {
            if (named != null) {
                named.run();
            }
            return;
        }
        final float sf = game.scaleFactor;
        final TextField field = new TextField("", skin);
        field.setMaxLength(24);
        field.setMessageText("Your name");
        TextField.TextFieldStyle fs = new TextField.TextFieldStyle(skin.get(TextField.TextFieldStyle.class));
        fs.font = skin.getFont("button");
        field.setStyle(fs);
        field.setFocusTraversal(false);
        final Label status = new Label("", new Label.LabelStyle(skin.getFont("button"), skin.getColor("black")));
        // One-element array so the dialog's callback can reach the dialog, which is only assigned
        // once the constructor returns.
        final Dialog[] self = new Dialog[1];
        // Set while a claim is out, so neither button acts again until its answer comes.
        final boolean[] checking = new boolean[1];
        self[0] = new Dialog("Your name", skin) {
            @Override
            protected void result (Object object) {
                // In libGDX, result hides the dialog on return unless cancel is called, so each
                // cancel here keeps the dialog open.
                if (checking[0]) {
                    cancel();
                    return;
                }
                if ("ok".equals(String.valueOf(object))) {
                    final String name = field.getText();
                    if (!DisplayNames.isPublic(name)) {
                        cancel();
                        status.setText("Pick a name.");
                        stage.setKeyboardFocus(field);
                        Gdx.input.setOnscreenKeyboardVisible(true);
                        return;
                    }
                    cancel();
                    status.setText("Checking name...");
                    checking[0] = true;
                    // The currently stored name goes along as the second argument. The dialog
                    // stays open with the checking status until done is called.
                    CourseApi.claimName(name, DisplayNames.get(game), new CourseApi.Callback() {
                        @Override
                        public void done (boolean ok, String message) {
                            checking[0] = false;
                            if (!ok) {
                                // A failed claim with no message falls back to "Name is taken.",
                                // and focus and the keyboard return to the field for another try.
                                status.setText(message == null || message.length() == 0 ? "Name is taken." : message);
                                stage.setKeyboardFocus(field);
                                Gdx.input.setOnscreenKeyboardVisible(true);
                                return;
                            }
                            // The name is stored only after the server accepts it, so this dialog
                            // never keeps an unclaimed name locally.
                            DisplayNames.save(game.preferences, name);
                            Gdx.input.setOnscreenKeyboardVisible(false);
                            if (self[0] != null) {
                                self[0].hide();
                            }
                            if (named != null) {
                                named.run();
                            }
                        }
                    });
                } else {
                    // Skip, or any result other than "ok": result returns without cancel, so the
                    // dialog hides itself.
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    if (skipped != null) {
                        skipped.run();
                    }
                }
            }
        };
        final Dialog dialog = self[0];
        Label.LabelStyle ts = new Label.LabelStyle(dialog.getTitleLabel().getStyle());
        ts.font = skin.getFont("button");
        dialog.getTitleLabel().setStyle(ts);
        Label intro = new Label("Name for the board. Unique, and it stays yours.", new Label.LabelStyle(skin.getFont("button"), skin.getColor("black")));
        intro.setFontScale(1.15f);
        intro.setWrap(true);
        dialog.getContentTable().add(intro).width(420 * sf).pad(10 * sf);
        dialog.getContentTable().row();
        dialog.getContentTable().add(field).size(420 * sf, 64 * sf).pad(10 * sf);
        dialog.getContentTable().row();
        dialog.getContentTable().add(status).width(420 * sf).pad(4 * sf);
        TextButton ok = new TextButton("Save", skin);
        TextButton skip = new TextButton("Skip", skin);
        dialog.getButtonTable().add(ok).size(180 * sf, 72 * sf).pad(8 * sf);
        dialog.getButtonTable().add(skip).size(180 * sf, 72 * sf).pad(8 * sf);
        dialog.setObject(ok, "ok");
        dialog.setObject(skip, "skip");
        // Enter on either keyboard acts like Save and goes through the same checks.
        dialog.key(Input.Keys.ENTER, "ok");
        dialog.key(Input.Keys.NUMPAD_ENTER, "ok");
        dialog.show(stage);
        // pack after show sizes the dialog to its content. It is then centred horizontally with
        // its top 28·sf below the stage top; stage height 1080, dialog height 400 and sf 1 give y
        // = 652.
        dialog.pack();
        float top = 28 * sf;
        dialog.setPosition(Math.round((stage.getWidth() - dialog.getWidth()) / 2f), stage.getHeight() - dialog.getHeight() - top);
        stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
    }
}
