package com.solsavia.stuntmountain.ui;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

/**
 * A row of five stars in half-star steps. The same row serves two roles: it shows a
 * level's score (display), and the rating prompt (picker).
 *
 * <p>{@link #snap} rounds a value to the nearest half so both roles agree. Half stars
 * are drawn from the left half of the {@code icon-star} sprite.</p>
 */
public class StarRow {

    public interface Pick {
        /** Called with a value in half-star steps from 0 to 5. */
        void picked(float stars);
    }

    /** Round a 0..5 score to the nearest half star, or zero below the first half. */
    public static float snap(float stars) {
        // Anything up to 0.24 counts as no rating; above that at least half a star shows, so a low
        // but real average is visible.
        if (stars <= 0.24f) return 0f;
        // Clamped to 0.5..5; e.g. 3.3 -> round(6.6)=7 -> 3.5, and 7.2 -> 5.
        return Math.max(0.5f, Math.min(5f, Math.round(stars * 2f) / 2f));
    }

    /** A read-only row showing {@code average} out of five. */
    public static Table display(AssetManager assets, float size, float average) {
        return build(assets, size, snap(average), null);
    }

    /** A tappable row. {@code selected} is the current pick, 0 while nothing is. */
    public static Table picker(AssetManager assets, float size, float selected, Pick pick) {
        // Below a quarter star the picker starts empty instead of being raised to half a star by
        // snap.
        return build(assets, size, selected < 0.25f ? 0f : snap(selected), pick);
    }

    private static Table build(AssetManager assets, float size, float filled, final Pick pick) {
        final Table row = new Table();
        // The row alone takes touches; every star layer is disabled so events land on the row with
        // x in row coordinates.
        row.setTouchable(Touchable.enabled);
        // A one-slot array lets the listener's anonymous methods update the value shown.
        final float[] live = new float[] { filled };

        Texture full = assets.get("assets/overworld/icon-star.png", Texture.class);
        Texture empty = assets.get("assets/overworld/icon-star-empty.png", Texture.class);
        // The half star is the left half of the full texture, at least one pixel wide so a tiny
        // texture still yields a region.
        TextureRegion leftHalf = new TextureRegion(full, 0, 0, Math.max(1, full.getWidth() / 2), full.getHeight());

        // Three layers per star, z-ordered: empty, then the gold half over it, then the
        // gold full on top. showFill toggles which of them are visible.
        final Image[] emptyStar = new Image[5];
        final Image[] halfStar = new Image[5];
        final Image[] fullStar = new Image[5];
        for (int i = 0; i < 5; i++) {
            emptyStar[i] = starImage(empty, true);
            halfStar[i] = starImage(leftHalf, false);
            fullStar[i] = starImage(full, true);

            Stack star = new Stack();
            star.setTouchable(Touchable.disabled);
            star.add(emptyStar[i]);
            Table leftColumn = new Table();
            leftColumn.setTouchable(Touchable.disabled);
            // The half image fills only the left half of its cell, top aligned; the empty cell
            // after it takes the rest.
            leftColumn.add(halfStar[i]).size(size * 0.5f, size).left().top();
            leftColumn.add().expandX();
            leftColumn.align(Align.left);
            star.add(leftColumn);
            star.add(fullStar[i]);
            row.add(star).size(size, size).pad(2);
        }
        showFill(emptyStar, halfStar, fullStar, live[0]);

        if (pick != null) {
            row.addListener(new InputListener() {
                @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // The width is at least five star sizes, so an unlaid-out row of width 0 still
                    // maps taps.
                    live[0] = valueFromX(x, Math.max(row.getWidth(), size * 5f), size);
                    showFill(emptyStar, halfStar, fullStar, live[0]);
                    // Stopping the event keeps the dialog behind from treating the tap as its own.
                    event.stop();
                    return true;
                }
                @Override public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    live[0] = valueFromX(x, Math.max(row.getWidth(), size * 5f), size);
                    showFill(emptyStar, halfStar, fullStar, live[0]);
                }
                @Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    live[0] = valueFromX(x, Math.max(row.getWidth(), size * 5f), size);
                    showFill(emptyStar, halfStar, fullStar, live[0]);
                    // Only touch up reports a pick; down and drag only preview it.
                    pick.picked(live[0]);
                }
            });
        }
        return row;
    }

    private static Image starImage(Texture texture, boolean scaled) {
        Image image = new Image(new TextureRegionDrawable(texture));
        image.setScaling(scaled ? Scaling.fit : Scaling.stretch);
        image.setTouchable(Touchable.disabled);
        return image;
    }

    private static Image starImage(TextureRegion region, boolean scaled) {
        Image image = new Image(new TextureRegionDrawable(region));
        image.setScaling(scaled ? Scaling.fit : Scaling.stretch);
        image.setTouchable(Touchable.disabled);
        return image;
    }

    private static void showFill(Image[] emptyStar,
            Image[] halfStar,
            Image[] fullStar, float filled) {
        for (int i = 0; i < 5; i++) {
            // fill is this star's share: e.g. filled 3.5 gives star 3 a fill of 0.5, so it shows
            // half.
            float fill = filled - i;
            emptyStar[i].setVisible(true);
            // The tolerances absorb float error; whole and half are never both true.
            boolean whole = fill >= 0.999f;
            boolean half = !whole && fill >= 0.4f;
            halfStar[i].setVisible(half);
            fullStar[i].setVisible(whole);
        }
    }

    private static float valueFromX(float x, float width, float size) {
        float trackW = Math.max(width, size * 5f);
        // A tap on the first 18% of one star's width counts as clearing the rating to 0.
        if (x <= size * 0.18f) return 0f;
        float raw = x / trackW;
        if (raw < 0f) raw = 0f;
        if (raw > 1f) raw = 1f;
        // e.g. trackW 250 and x 130: 0.52*5=2.6, snapped to 2.5.
        return snap(raw * 5f);
    }

}
