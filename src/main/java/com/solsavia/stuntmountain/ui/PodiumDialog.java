package com.solsavia.stuntmountain.ui;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.LocalPodium;
import com.solsavia.stuntmountain.community.PodiumBoard;
import com.solsavia.stuntmountain.community.PodiumView;
import com.solsavia.stuntmountain.web.CourseApi;

/**
 * Shows a course's podium: the locally saved board first, replaced by the server's
 * board once it arrives. {@link PodiumView} builds the layout; this dialog only
 * supplies the window treatment.
 */
public class PodiumDialog extends BaseDialog {

    public PodiumDialog(StuntMountain game, Skin skin, TextureAtlas atlas, float scaleFactor,
            String courseId, String playerName) {
        // -1 for time and points means this dialog has no fresh run of the player's to show.
        this(game, skin, atlas, scaleFactor, courseId, playerName, -1, -1);
    }

    public PodiumDialog(final StuntMountain game, Skin skin, TextureAtlas atlas, float scaleFactor,
            final String courseId, final String playerName, int playerTimeMs, int playerPoints) {
        super("Podium", skin, atlas, scaleFactor);
        // The title is cleared; PodiumView supplies its own heading.
        getTitleLabel().setText("");

        // The view is rebuilt in place when the server's board comes back, so it lives
        // in a slot the async callback can repaint.
        final Table slot = new Table(skin);
        // The local board may be missing for this course; PodiumView is then given null.
        PodiumBoard board = LocalPodium.get().boards.get(courseId);
        slot.add(PodiumView.build(game, skin, board, playerName, scaleFactor, playerTimeMs, playerPoints));
        getContentTable().add(slot).pad(8);

        TextButton close = new TextButton("Close", skin);
        button(close, null);

        // Swap in the server's board when it arrives.
        CourseApi.fetchPodium(courseId, playerName, new CourseApi.BoardCallback() {
            @Override public void done(boolean ok, PodiumBoard serverBoard) {
                // A failed or empty reply keeps the local board; ok is not checked, so any
                // non-null board replaces it.
                if (serverBoard == null) return;
                slot.clear();
                // The player's time and points are passed again so the rebuilt view still shows
                // this run.
                slot.add(PodiumView.build(game, skin, serverBoard, playerName, scaleFactor, playerTimeMs, playerPoints));
                // The new board changes the dialog's size: lay it out again, centred on its stage.
                pack();
                if (getStage() != null) {
                    setPosition(Math.round((getStage().getWidth() - getWidth()) / 2),
                        Math.round((getStage().getHeight() - getHeight()) / 2));
                }
            }
        });
    }

    @Override
    protected void result(Object object) {
        // Hiding rather than removing leaves the dialog on the stage; the backdrop goes first.
        removeBackdrop();
        setVisible(false);
    }

    @Override
    public Dialog button(Button button, Object object) {
        getButtonTable().add(button).size(200f * scaleFactor, 80f * scaleFactor).space(10f);
        this.setObject(button, object);
        return this;
    }
}
