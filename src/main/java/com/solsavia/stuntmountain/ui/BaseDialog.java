/*
 * Builds a scene2d dialog drawn on the atlas's "background" nine-patch, with its title in the
 * skin's "button" font in white. A second image of the same patch, tinted black at 45% alpha, is
 * the backdrop. The show method stretches the backdrop over the whole stage and adds it just
 * before the dialog, so it draws behind it. Only removeBackdrop takes it off the stage again.
 */
package com.solsavia.stuntmountain.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * A dialog on the atlas's background nine-patch, with a dimming backdrop behind it while shown.
 */
public class BaseDialog extends Dialog {

    protected final float scaleFactor;
    private final Image backdrop;

    public BaseDialog(String title, Skin skin, TextureAtlas atlas, float scaleFactor) {
        super(title, skin);
        this.scaleFactor = scaleFactor;
        NinePatchDrawable background = new NinePatchDrawable(atlas.createPatch("background"));
        setBackground(background);
        getTitleLabel().setStyle(new Label.LabelStyle(skin.getFont("button"), Color.WHITE));
        // tint returns a new drawable, so the dialog's own background stays untinted.
        backdrop = new Image(background.tint(new Color(0f, 0f, 0f, 0.45f)));
    }

    public Label createLabel(String text, Skin skin) {
        return new Label(text, skin);
    }

    public void hideKeyboard() {
        // Dropping stage focus stops a text field from still taking key events once the on-screen
        // keyboard is gone. The null check covers a dialog that is not on a stage.
        if (getStage() != null) getStage().setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    public void removeBackdrop() {
        backdrop.remove();
    }

    @Override
    public Dialog show(Stage stage) {
        // The backdrop is sized on each show, so it fills the stage at its current size. It is
        // added before super.show adds the dialog, which keeps it underneath.
        backdrop.setBounds(0f, 0f, stage.getWidth(), stage.getHeight());
        stage.addActor(backdrop);
        return super.show(stage);
    }
}
