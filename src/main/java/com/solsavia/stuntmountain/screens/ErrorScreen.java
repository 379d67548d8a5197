/*
 * Shows one message, wrapped and centred, then returns to a freshly built menu screen when the
 * player presses the back button, Back, Escape or Enter.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.solsavia.stuntmountain.StuntMountain;

/** Shows a message; back returns to the menu. */
public class ErrorScreen extends AbstractScreen {
    private final String message;

    public ErrorScreen(StuntMountain game, String message) {
        super(game);
        this.message = message;
    }

    @Override
    public void show() {
        super.show();
        Table root = new Table(getSkin());
        root.setFillParent(true);
        Label label = createButtonLabel(message);
        label.setWrap(true);
        label.setAlignment(Align.center);
        // The width is taken from the stage when the screen is shown, so the message wraps at 80
        // percent of that width.
        root.add(label).width(stage.getWidth() * 0.8f);
        stage.addActor(root);
        createBackButton();
        backButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new MenuScreen(game));
            }
        });
    }

    @Override
    public boolean keyUp(int keycode) {
        // Enter also dismisses this screen, unlike the back handling on the other screens; any
        // other key falls through to AbstractScreen.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER) {
            game.setScreen(new MenuScreen(game));
            return true;
        }
        return super.keyUp(keycode);
    }
}
