/*
 * Builds a scene2d table that shows a course board as two side-by-side columns, TIME and SCORE.
 * The podium icon sits on top when that texture is already loaded. Each column lists up to ten
 * entries in the order given, formatted by PodiumBoard. Rows whose author matches the viewer's
 * name are drawn in gold, the rest in navy.
 */
package com.solsavia.stuntmountain.community;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.solsavia.stuntmountain.StuntMountain;

import java.util.ArrayList;

public class PodiumView {
    private static final Color GOLD = new Color(0.96f, 0.82f, 0.00f, 1f);
    private static final Color NAVY = new Color(0.03f, 0.11f, 0.27f, 1f);

    public static Table build(StuntMountain game, Skin skin, PodiumBoard board, String me, float sf) {
        return build(game, skin, board, me, sf, -1, -1);
    }

    public static Table build(StuntMountain game, Skin skin, PodiumBoard board, String me, float sf, int myMs) {
        return build(game, skin, board, me, sf, myMs, -1);
    }

    public static Table build(StuntMountain game, Skin skin, PodiumBoard board, String me, float sf, int myMs, int myPoints) {
        Table root = new Table(skin);

        // The icon is used only if the asset manager already holds it, so a texture that is not
        // loaded just leaves it out. colspan 2 spans both columns.
        if (game.assetManager.isLoaded("assets/overworld/icon-podium.png", Texture.class)) {
            Image icon = new Image(new TextureRegionDrawable(game.assetManager.get("assets/overworld/icon-podium.png", Texture.class)));
            icon.setScaling(Scaling.fit);
            root.add(icon).size(48 * sf).colspan(2).padTop(4 * sf).padBottom(2 * sf);
            root.row();
        }

        ArrayList<PodiumEntry> times = board == null ? null : board.times;
        ArrayList<PodiumEntry> scores = board == null ? null : board.scores;
        // A null board leaves both columns empty. With no score entries, the score column falls
        // back to the time list and shows those entries in time order with their points.
        if (scores == null || scores.size() == 0) {
            scores = times;
        }

        Table timeCol = column(skin, times, me, sf, true);
        Table scoreCol = column(skin, scores, me, sf, false);

        root.add(timeCol).top().expandX().fillX().padRight(10 * sf).padBottom(8 * sf);
        root.add(scoreCol).top().expandX().fillX().padBottom(8 * sf);
        return root;
    }

    private static Table column(Skin skin, ArrayList<PodiumEntry> rows, String me, float sf, boolean timed) {
        Table col = new Table(skin);
        Label head = new Label(timed ? "TIME" : "SCORE", skin, "fun");
        head.setColor(GOLD);
        head.setAlignment(Align.center);
        col.add(head).center().padBottom(4 * sf);
        col.row();

        // An empty or null list shows a single dash, so the column keeps its header and shape.
        if (rows == null || rows.size() == 0) {
            Label empty = new Label("\u2014", skin, "fun");
            empty.setColor(NAVY);
            col.add(empty).center();
            return col;
        }

        int top = Math.min(10, rows.size());
        for (int i = 0; i < top; i++) {
            PodiumEntry e = rows.get(i);
            if (e == null) continue;
            // Matching ignores case but not surrounding spaces and needs a non-empty viewer name.
            // Every entry under that name is highlighted, not only the newest.
            boolean mine = me != null && me.length() > 0 && e.author != null && me.equalsIgnoreCase(e.author);
            String value = timed ? PodiumBoard.formatTime(e.timeMs) : PodiumBoard.formatScore(e.points);
            String name = e.author == null || e.author.length() == 0 ? "Skier" : e.author;

            Table row = new Table(skin);
            // The number shown is the list position plus one, so tied entries get different
            // numbers here, unlike the shared ranks LocalPodium reports.
            Label rank = new Label(String.valueOf(i + 1), skin, "fun");
            Label who = new Label(name, skin, "fun");
            Label amount = new Label(value, skin, "fun");
            Color rowColor = mine ? GOLD : NAVY;
            rank.setColor(rowColor);
            who.setColor(rowColor);
            amount.setColor(rowColor);

            // A fixed rank width keeps names lined up across rows; the name takes the spare width
            // and the value sits at the right.
            row.add(rank).width(28 * sf).left();
            row.add(who).expandX().left().padRight(8 * sf);
            row.add(amount).right();
            col.add(row).growX().padBottom(2 * sf);
            col.row();
        }
        return col;
    }
}
