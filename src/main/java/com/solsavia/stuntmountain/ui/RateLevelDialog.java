/*
 * Rating prompt for a cleared course: it shows the course's current star average when the catalog
 * has a record, then a StarRow picker seeded with the player's earlier vote. Each pick updates the
 * picked field, rebuilds the picker so it redraws at the new value, and sends the vote to
 * CourseCatalog at once, so closing the dialog needs no save step. A null level or course id still
 * shows the prompt, but then no average is shown and no vote is sent.
 */
package com.solsavia.stuntmountain.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.level.Level;

/**
 * The rating prompt shown after clearing a course. Displays the course's current
 * average and accepts the player's own star pick in half-star steps.
 */
public class RateLevelDialog extends BaseDialog {

    private Level level;
    private AssetManager assets;
    /**
     * The player's current pick in half-star steps; 0 means no pick, and the picker draws anything
     * under 0.25 as empty.
     */
    private float picked;
    private Table starsSlot;

    public RateLevelDialog(Skin skin, Level level, TextureAtlas atlas, float scaleFactor, AssetManager assets) {
        super("You cleared it", skin, atlas, scaleFactor);
        this.level = level;
        this.assets = assets;
        this.picked = (level != null && level.courseId != null) ? CourseCatalog.get().myVote(level.courseId) : 0;

        setModal(true);
        setMovable(false);

        getContentTable().add(createLabel(level != null ? level.name : "Course", skin)).pad(12);
        getContentTable().row();

        // Course's current score, if it is in the catalog.
        CourseRecord current = (level != null && level.courseId != null)
                ? CourseCatalog.get().find(level.courseId) : null;
        // Courses missing from the catalog simply skip the average row.
        if (current != null) {
            getContentTable().add(StarRow.display(assets, 36f * scaleFactor, current.starAverage())).pad(8);
            getContentTable().row();
        }

        getContentTable().add(createLabel("Tap along the stars.", skin)).pad(8);
        getContentTable().row();

        starsSlot = new Table();
        refreshPicker();
        getContentTable().add(starsSlot).padBottom(16);
    }

    /**
     * Replaces the picker with a fresh one drawn at picked; the old row's listener is discarded
     * with it.
     */
    private void refreshPicker() {
        starsSlot.clear();
        starsSlot.add(StarRow.picker(assets, 48f * scaleFactor, picked, new StarRow.Pick() {
            @Override public void picked(float stars) {
                RateLevelDialog.this.picked = stars;
                refreshPicker();
                // Every completed touch sends a vote, so dragging to 3.5 and releasing records 3.5
                // immediately, and a later tap overwrites it.
                if (level != null && level.courseId != null) {
                    CourseCatalog.get().vote(level.courseId, stars);
                }
            }
        }));
    }

    @Override
    protected void result(Object object) {
        // Closing only hides the dialog; votes were already saved as they were picked.
        hideKeyboard();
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
