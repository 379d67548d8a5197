/*
 * Builds a form of text fields, sliders and check boxes, seeded from the game's preferences and
 * from DevMode, and writes through on every change. One ChangeListener is shared by all six
 * widgets. The developer box only toggles DevMode, while any other widget rewrites all five
 * preference values at once, flushes them and has the playlist apply them. Leaving is by the back
 * button, or by Back or Escape anywhere on the stage; there is no separate save step.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.DevMode;
import com.solsavia.stuntmountain.web.CourseApi;

/**
 * The values the game reads and the player sets: hub URL and password, volumes, mute and
 * developer mode. Each is written and flushed as it changes.
 */
public class SettingsScreen extends AbstractScreen {

    /**
     * Package-visible widgets, created in show; the shared listener reads all of them on each
     * change.
     */
    TextField urlField;
    TextField keyField;
    Slider musicSlider;
    Slider fxSlider;
    CheckBox muteBox;
    CheckBox devBox;

    public SettingsScreen(StuntMountain game) {
        super(game);
    }

    @Override
    public void show() {
        super.show();
        Skin skin = getSkin();
        float sf = game.scaleFactor;
        float width = 520 * sf;

        // Stored under CourseApi.PREF_KEY, empty when unset; the message text set below only shows
        // while the field is empty and is never saved.
        urlField = new TextField(game.preferences.getString(CourseApi.PREF_KEY, ""), skin);
        urlField.setMessageText("http://127.0.0.1:8765");
        keyField = new TextField(game.preferences.getString("hubKey", ""), skin);
        // The character first: password mode fills the shown text with the character set then.
        keyField.setPasswordCharacter('*');
        keyField.setPasswordMode(true);
        // Both sliders run from 0 to 1 in steps of 0.05; unset preferences give 0.45 for music and
        // 1 for effects.
        musicSlider = new Slider(0f, 1f, 0.05f, false, skin);
        musicSlider.setValue(game.preferences.getFloat("musicVolume", 0.45f));
        fxSlider = new Slider(0f, 1f, 0.05f, false, skin);
        fxSlider.setValue(game.preferences.getFloat("fxVolume", 1f));
        muteBox = new CheckBox(" Mute", skin);
        muteBox.setChecked(game.preferences.getBoolean("mute", false));
        devBox = new CheckBox(" Developer mode", skin);
        // Developer mode is read from DevMode rather than from these preferences.
        devBox.setChecked(DevMode.isOn());

        // Added only after every widget has its starting value, so the ChangeEvents that setValue
        // and setChecked fire while seeding do not write anything back.
        ChangeListener write = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The developer box returns early, so toggling it rewrites no preference.
                if (actor == devBox) {
                    DevMode.set(devBox.isChecked());
                    return;
                }
                // Text is trimmed before it is stored: " abc " is saved as "abc", while the field
                // keeps showing the spaces.
                game.preferences.putString(CourseApi.PREF_KEY, urlField.getText().trim());
                game.preferences.putString("hubKey", keyField.getText().trim());
                game.preferences.putFloat("musicVolume", musicSlider.getValue());
                game.preferences.putFloat("fxVolume", fxSlider.getValue());
                game.preferences.putBoolean("mute", muteBox.isChecked());
                // Flushed on every change, so each edit persists immediately.
                game.preferences.flush();
                // Lets the playlist pick up the new volume and mute values right away, as
                // StuntMountain.resume also does.
                game.playlist.apply();
            }
        };
        // Every widget shares the one listener, so one change writes every value, not only the one
        // that changed.
        for (Actor actor : new Actor[] {urlField, keyField, musicSlider, fxSlider, muteBox, devBox}) {
            actor.addListener(write);
        }

        Table root = new Table(skin);
        root.setFillParent(true);
        root.add(createTitleLabel("Settings")).colspan(2).padBottom(16 * sf);
        root.row();
        root.add(createButtonLabel("Phone API URL")).right().pad(8 * sf);
        root.add(urlField).width(width).pad(8 * sf);
        root.row();
        root.add(createButtonLabel("Hub password")).right().pad(8 * sf);
        root.add(keyField).width(width).pad(8 * sf);
        root.row();
        root.add(createButtonLabel("Music volume")).right().pad(8 * sf);
        root.add(musicSlider).width(width).pad(8 * sf);
        root.row();
        root.add(createButtonLabel("Effects volume")).right().pad(8 * sf);
        root.add(fxSlider).width(width).pad(8 * sf);
        root.row();
        root.add(muteBox).left().colspan(2).pad(8 * sf);
        root.row();
        root.add(devBox).left().colspan(2).pad(8 * sf);
        stage.addActor(root);

        createBackButton();
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new MenuScreen(game));
            }
        });
        // On the stage, so back and Escape leave even while a text field has the keyboard.
        stage.addListener(new InputListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (keycode != Input.Keys.BACK && keycode != Input.Keys.ESCAPE) return false;
                game.setScreen(new MenuScreen(game));
                return true;
            }
        });
    }
}
