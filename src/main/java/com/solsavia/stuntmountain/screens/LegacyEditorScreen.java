/*
 * Runs an interactive course editor over one EditorDocument: terrain polylines, three-point
 * curves, trees and a finish x position, drawn in world units with a ShapeRenderer under a scene2d
 * HUD. A world touch goes from touchDown to the current tool, which creates or erases objects or
 * starts a drag, pan or pinch; touchDragged then moves the picked object or the camera, and
 * touchUp clears that state. Before an edit changes the document, a JSON snapshot of the whole
 * document goes onto the undo stack. Undo and redo replace the document with one rebuilt from
 * JSON, so objects held from before an undo belong to a document no longer shown. Saving, export
 * and playtest all go through CourseCatalog.saveDraft first.
 */
package com.solsavia.stuntmountain.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Json;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.Level;
import com.solsavia.stuntmountain.level.Point;
import com.solsavia.stuntmountain.level.Tree;
import com.solsavia.stuntmountain.sim.TerrainShape;
import com.solsavia.stuntmountain.web.CourseApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy touch editor: line terrain, 3-point curves, trees, finish, draft undo/redo.
 * Point {@code x/y} are world coordinates.
 */
public class LegacyEditorScreen extends AbstractScreen {
    /**
     * Chooses what a touch on the world does; LINE is active when the screen opens.
     */
    private enum Tool { SELECT, LINE, CURVE, TREE, FINISH, ERASE, PAN }

    private static final String LOG = "LegacyEditorScreen";
    /**
     * Cap on stored undo snapshots, enforced in pushUndoSilent.
     */
    private static final int UNDO_LIMIT = 40;
    /**
     * Snap step in world units, so snapped coordinates land on whole numbers.
     */
    private static final float GRID = 1f;
    /**
     * Radius of the handle circles; hitPoint picks within 2.2 times this, so 0.616 world units.
     */
    private static final float HANDLE = 0.28f;

    /**
     * Replaced by a new instance on undo and redo, so any field that holds a part of it is only
     * valid until the next undo or redo.
     */
    private EditorDocument document;
    /**
     * Line being extended by LINE taps; only used while drawing is true.
     */
    private EditorDocument.EditorPolyLine activeLine;
    /**
     * Curve receiving its points; cleared once it has three.
     */
    private EditorDocument.EditorCurve activeCurve;

    private Tool tool = Tool.LINE;
    private boolean drawing;
    /**
     * Drag targets set by beginDrag in SELECT; touchDragged uses the first non-null one and
     * touchUp clears all three.
     */
    private Point draggedPoint;
    private Tree draggedTree;
    private boolean draggingFinish;
    private boolean panning;
    /**
     * Pinch state: the finger gap and camera zoom when the second finger landed; later zoom is
     * scaled from these, not from the previous frame.
     */
    private boolean pinchZooming;
    private float startPinchDistance;
    private float startZoom;

    /**
     * Shared scratch vector that worldPoint fills; read it right after calling worldPoint, as the
     * next call overwrites it.
     */
    private final Vector3 unproject = new Vector3();
    /**
     * World point under the finger at touch down; panning moves the camera so this point stays
     * under the finger.
     */
    private final Vector2 lastPan = new Vector2();

    private int activePointer = -1;
    private OrthographicCamera camera;
    private ShapeRenderer shapes;

    private Label hintLabel;
    private Table toastTable;
    private float toastTimer;
    /**
     * Set when a HUD button is pressed, so the screen's own touchDown lets that touch go through
     * to the UI instead of editing the world.
     */
    private boolean uiTouched;

    /**
     * Grid snap toggle used by snap(); the Snap button flips it.
     */
    private boolean snap = true;
    /**
     * Both stacks hold whole-document JSON strings, newest at the last position.
     */
    private final ArrayDeque<String> undoStack = new ArrayDeque<>();
    private final ArrayDeque<String> redoStack = new ArrayDeque<>();
    private final Json json = new Json();

    public LegacyEditorScreen(StuntMountain game) {
        this(game, null);
    }

    public LegacyEditorScreen(StuntMountain game, EditorDocument document) {
        super(game);
        // Ignoring unknown fields lets older snapshots and drafts load; disabling prototypes
        // writes every field, even default values, so a snapshot restores the full state.
        json.setIgnoreUnknownFields(true);
        json.setUsePrototypes(false);
        // A null document is allowed here; show creates a fresh draft in that case.
        this.document = document;
        shapes = new ShapeRenderer();
    }

    @Override
    public void show() {
        super.show();
        // Loaded from the asset manager only if the base screen has not set it yet.
        if (uiAtlas == null) {
            uiAtlas = game.assetManager.get("assets/packedimages/ui.atlas", TextureAtlas.class);
        }
        if (document == null) {
            // New draft is credited to the stored display name, or to the default text if none is
            // stored.
            document = CourseCatalog.get().newDraft(
                game.preferences.getString("displayName", "Skier"));
        }
        // Viewport is in pixels; the zoom turns pixels into world units, so zoom 0.05 on a 720 px
        // high screen shows 36 world units of height.
        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // A saved camera is reused only when its zoom lies strictly between 0.0005 and 0.25; other
        // values fall back to the play framing.
        if (document.hasCamera && document.cameraZoom > 0.0005f
            && document.cameraZoom < 0.25f) {
            camera.position.set(document.cameraX, document.cameraY, 0);
            camera.zoom = document.cameraZoom;
        } else {
            frameStartLikePlay();
        }
        camera.update();
        buildHud();
        // The baseline snapshot is only taken on an empty stack, so showing the same screen again
        // keeps its history.
        if (undoStack.isEmpty()) pushUndoSilent();
    }

    /**
     * Builds four full-screen overlay tables (top bar with hint, bottom tool rail, Play button top
     * right, toast layer) plus the back button; every button is made by toolButton, so each of
     * them sets uiTouched.
     */
    private void buildHud() {
        Skin skin = getSkin();
        float pad = game.scaleFactor * 6f;

        Table top = new Table(skin);
        top.setFillParent(true);
        top.top();
        Table topBar = new Table(skin);
        topBar.setBackground(new NinePatchDrawable(uiAtlas.createPatch("background")));
        topBar.add(toolButton("Undo", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { undo(); } })).pad(pad);
        topBar.add(toolButton("Redo", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { redo(); } })).pad(pad);
        topBar.add(toolButton("Save", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { saveDraft("Saved."); } })).pad(pad);
        topBar.add(toolButton("Export", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { exportJson(); } })).pad(pad);
        topBar.add(toolButton("Info", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { showInfoDialog(); } })).pad(pad);
        topBar.add(toolButton("Snap", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) {
            snap = !snap;
            toast(snap ? "Grid snap on" : "Grid snap off");
        } })).pad(pad);
        // The hint row sits under the top bar.
        top.add(topBar).padTop(game.scaleFactor * 8f);
        top.row();
        hintLabel = createButtonLabel("Line: tap to drop points. Two fingers pan/zoom.");
        top.add(hintLabel).padTop(game.scaleFactor * 4f);
        stage.addActor(top);

        Table bottom = new Table(skin);
        bottom.setFillParent(true);
        bottom.bottom();
        Table rail = new Table(skin);
        rail.setBackground(new NinePatchDrawable(uiAtlas.createPatch("background")));
        addTool(rail, "Select", Tool.SELECT, pad);
        addTool(rail, "Line", Tool.LINE, pad);
        addTool(rail, "Curve", Tool.CURVE, pad);
        addTool(rail, "Tree", Tool.TREE, pad);
        addTool(rail, "Finish", Tool.FINISH, pad);
        addTool(rail, "Erase", Tool.ERASE, pad);
        addTool(rail, "Pan", Tool.PAN, pad);
        bottom.add(rail).padBottom(game.scaleFactor * 8f);
        stage.addActor(bottom);

        Table playFab = new Table(skin);
        playFab.setFillParent(true);
        playFab.top().right();
        playFab.add(toolButton("Play", new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { playtest(); } }))
            .pad(game.scaleFactor * 10f)
            .width(game.scaleFactor * 120f)
            .height(getButtonHeight());
        stage.addActor(playFab);

        toastTable = new Table(skin);
        toastTable.setFillParent(true);
        toastTable.center();
        stage.addActor(toastTable);

        createBackButton();
        backButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                // Back saves without a toast, since the screen changes at once.
                saveDraft(null);
                LegacyEditorScreen.this.game.setScreen(new MenuScreen(LegacyEditorScreen.this.game));
            }
        });
        refreshHint();
    }

    /**
     * Adds two listeners: the caller's click action, and one that marks the touch as a UI touch
     * for the screen's touchDown check.
     */
    private TextButton toolButton(String text, ClickListener listener) {
        TextButton button = new TextButton(text, getSkin());
        button.addListener(listener);
        button.addListener(new ClickListener() {
            @Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int buttonCode) {
                uiTouched = true;
                return super.touchDown(event, x, y, pointer, buttonCode);
            }

            // The stage takes this touch's up too, so the screen's touchUp never clears the flag.
            @Override public void touchUp(InputEvent event, float x, float y, int pointer, int buttonCode) {
                uiTouched = false;
                super.touchUp(event, x, y, pointer, buttonCode);
            }
        });
        return button;
    }

    private void addTool(Table rail, String label, final Tool next, float pad) {
        // Each rail button only switches the tool; nothing is created until the next world touch.
        rail.add(toolButton(label, new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { setTool(next); }
        })).pad(pad);
    }

    /**
     * Switching tools ends any line or curve in progress; an unfinished curve stays in the
     * document with fewer than three points, and the next LINE or CURVE tap starts a new object.
     */
    private void setTool(Tool next) {
        tool = next;
        drawing = false;
        activeLine = null;
        activeCurve = null;
        refreshHint();
    }

    private void refreshHint() {
        String text;
        switch (tool) {
            case SELECT: text = "Select: drag points, trees, or the finish line."; break;
            case LINE: text = "Line: tap to add points. Tap Select when done."; break;
            case CURVE: text = "Curve: tap start, control, then end."; break;
            case TREE: text = "Tree: tap to plant."; break;
            case FINISH: text = "Finish: tap to set the clear line."; break;
            case ERASE: text = "Erase: tap a point, curve, tree, or line."; break;
            default: text = "Pan: drag to move. Pinch to zoom."; break;
        }
        // Null check covers a call made before the HUD exists.
        if (hintLabel != null) hintLabel.setText(text);
    }

    /**
     * Shows one message at a time: a new toast replaces the old one and restarts the 1.6 second
     * timer that render counts down.
     */
    private void toast(String message) {
        toastTable.clear();
        Label label = createButtonLabel(message);
        Table box = new Table(getSkin());
        box.setBackground(new NinePatchDrawable(uiAtlas.createPatch("background")));
        box.add(label).pad(game.scaleFactor * 10f);
        toastTable.add(box);
        toastTimer = 1.6f;
    }

    @Override
    public void render(float delta) {
        // Sky blue background.
        Gdx.gl.glClearColor(0.529f, 0.808f, 0.980f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (camera != null) {
            camera.update();
            drawWorld();
        }
        // Timer counts down in seconds of frame delta; the toast is removed on the frame it
        // reaches zero or below.
        if (toastTimer > 0) {
            toastTimer -= delta;
            if (toastTimer <= 0) toastTable.clear();
        }
        tickRadio();
        stage.act(delta);
        stage.draw();
    }

    /**
     * Draws in layers: grid, filled terrain, then a line pass for polylines and curves, then a
     * filled pass for trees, start marker, finish flag and handles, so the handles are drawn last
     * on top.
     */
    private void drawWorld() {
        shapes.setProjectionMatrix(camera.combined);
        drawGrid();

        // Bottom edge of the visible world, used as the floor for the terrain fill; a 720 px
        // screen at zoom 0.05 puts it 18 units below the camera.
        float snowBottom = camera.position.y - camera.viewportHeight * camera.zoom * 0.5f;
        for (List<Point> chain : document.editorChains()) {
            drawFilledTerrain(chain, snowBottom);
        }

        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(0.78f, 0.86f, 0.94f, 1f);
        for (EditorDocument.EditorPolyLine line : document.polyLines) {
            drawPoints(line.points, true);
        }
        for (EditorDocument.EditorCurve curve : document.curves) {
            // A curve with fewer than three points only shows its start to control guide, once
            // both exist.
            if (!curve.isComplete()) {
                if (curve.first != null && curve.second != null) {
                    shapes.setColor(1f, 0.7f, 0.2f, 0.55f);
                    shapes.line(curve.first.x, curve.first.y, curve.second.x, curve.second.y);
                    shapes.setColor(0.78f, 0.86f, 0.94f, 1f);
                }
                continue;
            }
            // A complete curve draws its tessellated path, then orange guides from start to
            // control to end.
            drawPoints(curve.tessellate(), true);
            shapes.setColor(1f, 0.7f, 0.2f, 0.55f);
            shapes.line(curve.first.x, curve.first.y, curve.second.x, curve.second.y);
            shapes.line(curve.second.x, curve.second.y, curve.third.x, curve.third.y);
            shapes.setColor(0.78f, 0.86f, 0.94f, 1f);
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (Tree tree : document.trees) drawPine(tree);

        // The start marker follows the game's start position, not the document.
        Point start = new Point(game.bipedSettings.startX, game.bipedSettings.startY);
        drawStartMarker(start);
        drawFinishFlag();

        for (EditorDocument.EditorPolyLine line : document.polyLines) drawHandles(line.points, Color.CYAN);
        for (EditorDocument.EditorCurve curve : document.curves) {
            if (curve.first != null) drawHandle(curve.first, Color.CYAN);
            if (curve.second != null) drawHandle(curve.second, Color.ORANGE);
            if (curve.third != null) drawHandle(curve.third, Color.CYAN);
        }
        shapes.end();
    }

    /**
     * Fills under each segment down to bottom; the ends are ordered left to right first, so
     * segments drawn leftward fill the same way. For a=(5,2) and b=(3,1) the shape gets start
     * (3,1) and end (5,2).
     */
    private void drawFilledTerrain(List<Point> points, float bottom) {
        if (points == null || points.size() < 2) return;
        for (int i = 0; i < points.size() - 1; i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            Vector2 start = new Vector2(a.x, a.y);
            Vector2 end = new Vector2(b.x, b.y);
            if (start.x > end.x) {
                Vector2 swap = start;
                start = end;
                end = swap;
            }
            new TerrainShape(start, end).draw(shapes, bottom);
        }
    }

    /**
     * Missing sizes fall back to width 3, height 5 and a trunk of 15% of the height, with at least
     * three foliage levels. With those defaults the trunk is 0.75 tall; level 0 spans base y+0.75
     * to tip about y+2.17 at width 3, and level 2 spans base about y+2.51 to tip y+5 at width 1.9.
     * Bases rise only 62% as fast as tips, so the levels overlap.
     */
    private void drawPine(Tree tree) {
        float x = tree.location.x;
        float y = tree.location.y;
        float width = tree.width > 0 ? tree.width : 3f;
        float height = tree.height > 0 ? tree.height : 5f;
        float trunkH = tree.trunkHeight > 0 ? tree.trunkHeight : height * 0.15f;
        float trunkW = Math.max(0.18f, width * 0.12f);
        int levels = Math.max(3, tree.levels);
        shapes.setColor(0.361f, 0.122f, 0.118f, 1f);
        shapes.rect(x - trunkW * 0.5f, y, trunkW, trunkH);
        shapes.setColor(0.133f, 0.424f, 0.008f, 1f);
        for (int i = 0; i < levels; i++) {
            float t = i / (float) levels;
            float baseY = y + trunkH + (height - trunkH) * t * 0.62f;
            float tipY = y + trunkH + (height - trunkH) * ((i + 1) / (float) levels);
            float levelW = width * (1f - 0.55f * t);
            shapes.triangle(x, tipY, x - levelW * 0.5f, baseY, x + levelW * 0.5f, baseY);
        }
    }

    /**
     * Base bar, body and head sit on the start position, in world units.
     */
    private void drawStartMarker(Point start) {
        shapes.setColor(0.15f, 0.15f, 0.18f, 1f);
        shapes.rect(start.x - 0.55f, start.y - 0.06f, 1.1f, 0.08f);
        shapes.setColor(0.2f, 0.45f, 0.85f, 1f);
        shapes.rect(start.x - 0.12f, start.y, 0.24f, 0.7f);
        shapes.setColor(0.95f, 0.82f, 0.62f, 1f);
        shapes.circle(start.x, start.y + 0.88f, 0.18f, 12);
    }

    /**
     * The flag stands on the terrain at endX; with no terrain under endX it stands at y 0.
     */
    private void drawFinishFlag() {
        float x = document.endX;
        float y = surfaceYAt(x);
        shapes.setColor(0.25f, 0.18f, 0.12f, 1f);
        shapes.rect(x - 0.06f, y, 0.12f, 2.4f);
        shapes.setColor(0.15f, 0.75f, 0.28f, 1f);
        shapes.triangle(x + 0.06f, y + 2.4f, x + 0.06f, y + 1.55f, x + 1.15f, y + 1.97f);
        shapes.setColor(0.05f, 0.45f, 0.18f, 1f);
        shapes.circle(x, y, 0.196f, 10);
    }

    /**
     * Lines are drawn on every whole world unit across the view plus 10% beyond each edge, so the
     * grid still reaches the borders. Blending is on only for this pass, so the 0.12 alpha lines
     * stay faint.
     */
    private void drawGrid() {
        float left = camera.position.x - camera.viewportWidth * camera.zoom * 0.55f;
        float right = camera.position.x + camera.viewportWidth * camera.zoom * 0.55f;
        float bottom = camera.position.y - camera.viewportHeight * camera.zoom * 0.55f;
        float top = camera.position.y + camera.viewportHeight * camera.zoom * 0.55f;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(1f, 1f, 1f, 0.12f);
        int x0 = (int) Math.floor(left);
        int x1 = (int) Math.ceil(right);
        int y0 = (int) Math.floor(bottom);
        int y1 = (int) Math.ceil(top);
        for (int x = x0; x <= x1; x++) shapes.line(x, bottom, x, top);
        for (int y = y0; y <= y1; y++) shapes.line(left, y, right, y);
        shapes.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Returns the first point of the first polyline that has points, else the start of the first
     * curve that has one, else null.
     */
    private Point firstTerrainPoint() {
        if (document.polyLines != null) {
            for (EditorDocument.EditorPolyLine line : document.polyLines) {
                if (line.points != null && !line.points.isEmpty()) return line.points.get(0);
            }
        }
        if (document.curves != null) {
            for (EditorDocument.EditorCurve curve : document.curves) {
                if (curve.first != null) return curve.first;
            }
        }
        return null;
    }

    /**
     * The first polyline that spans x wins, even if another one lies higher; curves are only tried
     * when no polyline spans x, and incomplete curves are skipped.
     */
    private float surfaceYAt(float x) {
        Float y = null;
        if (document.polyLines != null) {
            for (EditorDocument.EditorPolyLine line : document.polyLines) {
                Float hit = surfaceOnChain(x, line.points);
                if (hit != null) { y = hit; break; }
            }
        }
        if (y == null && document.curves != null) {
            for (EditorDocument.EditorCurve curve : document.curves) {
                if (!curve.isComplete()) continue;
                Float hit = surfaceOnChain(x, curve.tessellate());
                if (hit != null) { y = hit; break; }
            }
        }
        return y == null ? 0f : y;
    }

    /**
     * Linear interpolation on the first segment whose x range contains x; near-vertical segments
     * narrower than 0.0001 are skipped to avoid dividing by about zero. For a=(0,0), b=(4,2) and
     * x=1, t is 0.25 and the result is 0.5; t is taken from a.x, so reversed segments give the
     * same answer.
     */
    private Float surfaceOnChain(float x, List<Point> points) {
        if (points == null || points.size() < 2) return null;
        for (int i = 0; i < points.size() - 1; i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            float minX = Math.min(a.x, b.x);
            float maxX = Math.max(a.x, b.x);
            if (x < minX || x > maxX || (maxX - minX) < 0.0001f) continue;
            float t = (x - a.x) / (b.x - a.x);
            return a.y + (b.y - a.y) * t;
        }
        return null;
    }

    /**
     * Writes the view into the document so a saved draft reopens at the same place; show checks
     * the zoom range before reusing it.
     */
    private void storeCamera() {
        if (camera == null || document == null) return;
        document.cameraX = camera.position.x;
        document.cameraY = camera.position.y;
        document.cameraZoom = camera.zoom;
        document.hasCamera = true;
    }

    /**
     * Centres on the start position with the play screen's offsets; only control area type 2 adds
     * the x shift, scaled by the aspect ratio over 5:3.
     */
    private void frameStartLikePlay() {
        if (camera == null) return;
        float aspect = camera.viewportWidth / camera.viewportHeight;
        float scale = game.drawSettings.minScale;
        float xAdjust = 0f;
        if (game.preferences.getInteger("controlAreaType",
            game.levelSettings.defaultControlAreaType) == 2) {
            xAdjust = game.drawSettings.viewportOffsetX * scale * (aspect / 1.6666667f);
        }
        float yAdjust = game.drawSettings.viewportOffsetY * scale;
        camera.position.set(game.bipedSettings.startX + xAdjust, game.bipedSettings.startY - yAdjust, 0);
        camera.zoom = playZoom();
    }

    /**
     * Picks the zoom at which the visible height, viewportHeight times zoom, equals twice
     * extentsX.
     */
    private float playZoom() {
        float aspect = camera.viewportWidth / camera.viewportHeight;
        float extentsX = game.drawSettings.extentsFactor * aspect * game.drawSettings.minScale;
        return (2f * extentsX) / camera.viewportHeight;
    }

    /**
     * Keeps zoom between 0.4 and 8 times the play zoom; for a play zoom of 0.05 that is 0.02 to
     * 0.4.
     */
    private float clampZoom(float zoom) {
        float base = playZoom();
        return Math.max(base * 0.4f, Math.min(base * 8f, zoom));
    }

    /**
     * Draws nothing for an unconnected chain or for fewer than two points.
     */
    private void drawPoints(List<Point> points, boolean connected) {
        if (!connected || points.size() < 2) return;
        for (int i = 0; i < points.size() - 1; i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            shapes.line(a.x, a.y, b.x, b.y);
        }
    }

    private void drawHandles(List<Point> points, Color color) {
        for (Point point : points) drawHandle(point, color);
    }

    private void drawHandle(Point point, Color color) {
        shapes.setColor(color);
        shapes.circle(point.x, point.y, HANDLE, 12);
    }

    /**
     * Screen y is flipped to a y-up coordinate for the stage hit test. A touch on the UI clears
     * the flag and goes to the base handler.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (uiTouched || stage.hit(screenX, Gdx.graphics.getHeight() - screenY, true) != null) {
            uiTouched = false;
            return super.touchDown(screenX, screenY, pointer, button);
        }
        // Pointers 0 and 1 both down means a second finger: start a pinch and leave the world
        // alone.
        if (Gdx.input.isTouched(0) && Gdx.input.isTouched(1)) {
            pinchZooming = true;
            startPinchDistance = fingerDistance();
            startZoom = camera.zoom;
            return true;
        }
        // Created objects use snapped coordinates, while SELECT, ERASE and PAN use the raw point,
        // so picking follows the finger exactly.
        worldPoint(screenX, screenY);
        float x = snap(unproject.x);
        float y = snap(unproject.y);
        activePointer = pointer;
        lastPan.set(unproject.x, unproject.y);

        if (tool == Tool.PAN) {
            panning = true;
            return true;
        }
        if (tool == Tool.SELECT) {
            beginDrag(unproject.x, unproject.y);
            return true;
        }
        if (tool == Tool.LINE) {
            beginLine(x, y);
            return true;
        }
        if (tool == Tool.CURVE) {
            beginCurve(x, y);
            return true;
        }
        if (tool == Tool.TREE) {
            // Each tree and each finish move is its own undo step.
            pushUndo();
            Tree tree = new Tree();
            tree.location = new Point(x, y);
            document.trees.add(tree);
            return true;
        }
        if (tool == Tool.FINISH) {
            pushUndo();
            document.endX = x;
            toast("Finish set");
            return true;
        }
        if (tool == Tool.ERASE) {
            eraseAt(unproject.x, unproject.y);
            return true;
        }
        return super.touchDown(screenX, screenY, pointer, button);
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (pinchZooming && Gdx.input.isTouched(0) && Gdx.input.isTouched(1)) {
            float dist = fingerDistance();
            // The zoom follows the ratio of start gap to current gap: spreading from 200 px to 400
            // px halves the zoom, which zooms in.
            if (startPinchDistance > 0.5f) camera.zoom = clampZoom(startZoom * (startPinchDistance / dist));
            return true;
        }
        worldPoint(screenX, screenY);
        if (panning || tool == Tool.PAN) {
            // Moving the camera by the anchor minus the current point keeps the touched world spot
            // under the finger. The anchor stays, and the camera is updated so the next unproject
            // uses the moved camera.
            camera.position.add(lastPan.x - unproject.x, lastPan.y - unproject.y, 0);
            camera.update();
            return true;
        }
        // Snapped coordinates are written straight into the dragged object; the undo snapshot was
        // taken in beginDrag before the drag.
        if (draggedPoint != null) {
            draggedPoint.x = snap(unproject.x);
            draggedPoint.y = snap(unproject.y);
            return true;
        }
        if (draggedTree != null) {
            draggedTree.location.x = snap(unproject.x);
            draggedTree.location.y = snap(unproject.y);
            return true;
        }
        if (draggingFinish) {
            document.endX = snap(unproject.x);
            return true;
        }
        return super.touchDragged(screenX, screenY, pointer);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (draggedPoint != null || draggedTree != null || draggingFinish) {
            draggedPoint = null;
            draggedTree = null;
            draggingFinish = false;
        }
        panning = false;
        pinchZooming = false;
        activePointer = -1;
        uiTouched = false;
        return super.touchUp(screenX, screenY, pointer, button);
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // One scroll unit changes the zoom by 8%: amountY 1 multiplies it by 1.08, which zooms
        // out.
        camera.zoom = clampZoom(camera.zoom * (1f + amountY * 0.08f));
        return true;
    }

    @Override
    public boolean keyUp(int keycode) {
        // Back and Escape save silently and leave for the menu, like the back button.
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            saveDraft(null);
            game.setScreen(new MenuScreen(game));
            return true;
        }
        if (keycode == Input.Keys.SPACE || keycode == Input.Keys.ENTER) {
            playtest();
            return true;
        }
        if (keycode == Input.Keys.Z) {
            undo();
            return true;
        }
        if (keycode == Input.Keys.Y) {
            redo();
            return true;
        }
        return super.keyUp(keycode);
    }

    /**
     * Only the first tap of a line pushes undo, so all later taps on that line are undone
     * together.
     */
    private void beginLine(float x, float y) {
        if (!drawing || activeLine == null) {
            pushUndo();
            activeLine = new EditorDocument.EditorPolyLine();
            document.polyLines.add(activeLine);
            drawing = true;
        }
        activeLine.points.add(new Point(x, y));
    }

    /**
     * Taps fill start, control, then end; the third tap completes the curve and ends drawing, so a
     * fourth tap begins a new curve.
     */
    private void beginCurve(float x, float y) {
        if (!drawing || activeCurve == null || activeCurve.isComplete()) {
            pushUndo();
            activeCurve = new EditorDocument.EditorCurve();
            document.curves.add(activeCurve);
            drawing = true;
        }
        activeCurve.addPoint(new Point(x, y));
        if (activeCurve.isComplete()) {
            drawing = false;
            activeCurve = null;
            toast("Curve added");
        }
    }

    /**
     * Picks in order point, tree, finish line, and pushes undo only when something is picked. The
     * finish is matched on x alone, within 0.56 units, at any height.
     */
    private void beginDrag(float x, float y) {
        draggedPoint = hitPoint(x, y);
        if (draggedPoint != null) {
            pushUndo();
            return;
        }
        draggedTree = hitTree(x, y);
        if (draggedTree != null) {
            pushUndo();
            return;
        }
        if (Math.abs(x - document.endX) < 0.56f) {
            pushUndo();
            draggingFinish = true;
        }
    }

    /**
     * pushUndo runs even if nothing is hit, so a tap on nothing still clears redo.
     * Priority order is point, then tree, then a curve via its control handle.
     */
    private void eraseAt(float x, float y) {
        pushUndo();
        Point point = hitPoint(x, y);
        if (point != null) {
            // Points are detached from every polyline and curve that holds them, then lines with
            // fewer than two points and curves with no points are removed.
            for (EditorDocument.EditorPolyLine line : document.polyLines) line.points.remove(point);
            for (EditorDocument.EditorCurve curve : document.curves) {
                if (curve.first == point) curve.first = null;
                if (curve.second == point) curve.second = null;
                if (curve.third == point) curve.third = null;
            }
            pruneEmpty();
            return;
        }
        Tree tree = hitTree(x, y);
        if (tree != null) {
            document.trees.remove(tree);
            return;
        }
        EditorDocument.EditorCurve curve = hitCurve(x, y);
        if (curve != null) document.curves.remove(curve);
    }

    /**
     * Lists are rebuilt and assigned back rather than edited during iteration.
     */
    private void pruneEmpty() {
        ArrayList<EditorDocument.EditorPolyLine> keep = new ArrayList<>();
        for (EditorDocument.EditorPolyLine line : document.polyLines) {
            if (line.points.size() >= 2) keep.add(line);
        }
        document.polyLines = keep;
        ArrayList<EditorDocument.EditorCurve> keepCurves = new ArrayList<>();
        for (EditorDocument.EditorCurve curve : document.curves) {
            if (curve.pointCount() > 0) keepCurves.add(curve);
        }
        document.curves = keepCurves;
    }

    /**
     * Returns the nearest point within the pick radius across all polylines and curve points; the
     * comparison is strict, so on a tie the point found first, a polyline point before a curve
     * point, is kept.
     */
    private Point hitPoint(float x, float y) {
        float best = HANDLE * 2.2f;
        Point found = null;
        for (EditorDocument.EditorPolyLine line : document.polyLines) {
            for (Point point : line.points) {
                float d = dist(point.x, point.y, x, y);
                if (d < best) { best = d; found = point; }
            }
        }
        for (EditorDocument.EditorCurve curve : document.curves) {
            for (Point point : new Point[] { curve.first, curve.second, curve.third }) {
                if (point == null) continue;
                float d = dist(point.x, point.y, x, y);
                if (d < best) { best = d; found = point; }
            }
        }
        return found;
    }

    /**
     * Searches newest to oldest, so where trees overlap the most recently planted one within 1.6
     * units is picked.
     */
    private Tree hitTree(float x, float y) {
        for (int i = document.trees.size() - 1; i >= 0; i--) {
            Tree tree = document.trees.get(i);
            if (dist(tree.location.x, tree.location.y, x, y) < 1.6f) return tree;
        }
        return null;
    }

    /**
     * A curve is only matched through its control point, within 1.2 units.
     */
    private EditorDocument.EditorCurve hitCurve(float x, float y) {
        for (EditorDocument.EditorCurve curve : document.curves) {
            if (curve.second != null && dist(curve.second.x, curve.second.y, x, y) < 1.2f) {
                return curve;
            }
        }
        return null;
    }

    private float dist(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Rounds to the nearest multiple of GRID: 2.4 gives 2, 2.5 gives 3, and -2.5 gives -2, as
     * Math.round rounds halves upward.
     */
    private float snap(float value) {
        if (!snap) return value;
        return Math.round(value / GRID) * GRID;
    }

    /**
     * Converts y-down screen pixels to world units through the current camera.
     */
    private void worldPoint(int screenX, int screenY) {
        unproject.set(screenX, screenY, 0);
        camera.unproject(unproject);
    }

    /**
     * Finger gap in screen pixels, so pinch ratios don't depend on zoom.
     */
    private float fingerDistance() {
        float dx = Gdx.input.getX(0) - Gdx.input.getX(1);
        float dy = Gdx.input.getY(0) - Gdx.input.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * A new edit starts a new branch, so the redo history is dropped.
     */
    private void pushUndo() {
        pushUndoSilent();
        redoStack.clear();
    }

    /**
     * Stores the whole document as JSON, unless the newest entry already holds it (the baseline
     * and the first edit's state before it are one state). When the stack passes 40 entries, the
     * oldest ones are dropped from the front, so undo reaches back at most 39 steps.
     */
    private void pushUndoSilent() {
        String snapshot = json.toJson(document);
        if (snapshot.equals(undoStack.peekLast())) return;
        undoStack.addLast(snapshot);
        while (undoStack.size() > UNDO_LIMIT) undoStack.removeFirst();
    }

    /**
     * Edits push the state before them, so the current document is pushed first (unless it is on
     * top already); then at least two entries are needed to step back. The popped entry moves to
     * the redo stack and the document is rebuilt from the entry now on top.
     */
    private void undo() {
        pushUndoSilent();
        if (undoStack.size() <= 1) {
            toast("Nothing to undo");
            return;
        }
        redoStack.addLast(undoStack.removeLast());
        document = restoreSnapshot(undoStack.peekLast());
        // The active line or curve belongs to the discarded document, so drawing stops and the
        // next tap starts a fresh object.
        drawing = false;
        toast("Undo");
    }

    private void redo() {
        if (redoStack.isEmpty()) {
            toast("Nothing to redo");
            return;
        }
        // The redone state goes back on the undo stack so it can be undone again.
        String snapshot = redoStack.removeLast();
        undoStack.addLast(snapshot);
        document = restoreSnapshot(snapshot);
        toast("Redo");
    }

    /**
     * A null message saves silently.
     */
    private void saveDraft(String message) {
        CourseCatalog.get().saveDraft(document);
        if (message != null) toast(message);
    }

    /**
     * Saves, then puts the pretty-printed JSON on the clipboard and overwrites exports/<id>.json
     * in local storage before starting the upload; the upload result arrives as a toast.
     */
    private void exportJson() {
        saveDraft(null);
        String payload = json.prettyPrint(document);
        Gdx.app.getClipboard().setContents(payload);
        Gdx.files.local("exports/" + document.id + ".json").writeString(payload, false);
        toast("Copied JSON. Uploading…");
        CourseApi.upload(document, new CourseApi.Callback() {
            @Override
            public void done(boolean ok, String message) {
                toast(message);
            }
        });
    }

    private void playtest() {
        // canPlaytest gates the run; otherwise only a toast is shown.
        if (!document.canPlaytest()) {
            toast("Need terrain and a finish line.");
            return;
        }
        // The camera is stored before saving so the saved draft carries the current view.
        storeCamera();
        saveDraft(null);
        Level level = document.toPlayableLevel();
        level.editorPlaytest = true;
        LevelScreen screen = new LevelScreen(game);
        screen.setLevel(level);
        screen.setEditorPlaytest(document);
        game.setScreen(screen);
    }

    /**
     * Edits name, description and author; Save pushes undo before writing the fields. Publish only
     * appears for a known course that its creator has cleared and that is not yet published.
     */
    private void showInfoDialog() {
        final Skin skin = getSkin();
        final TextField nameField = new TextField(document.name, skin);
        final TextField descField = new TextField(document.description, skin);
        final TextField authorField = new TextField(document.author, skin);
        Dialog dialog = new Dialog("Course Info", skin) {
            @Override
            protected void result(Object object) {
                if (Boolean.TRUE.equals(object)) {
                    pushUndo();
                    document.name = nameField.getText();
                    document.description = descField.getText();
                    document.author = authorField.getText();
                    saveDraft("Details saved.");
                }
            }
        };
        dialog.getContentTable().add(createButtonLabel("Name")).left();
        dialog.getContentTable().row();
        dialog.getContentTable().add(nameField).width(game.scaleFactor * 360f).pad(6);
        dialog.getContentTable().row();
        dialog.getContentTable().add(createButtonLabel("Description")).left();
        dialog.getContentTable().row();
        dialog.getContentTable().add(descField).width(game.scaleFactor * 360f).pad(6);
        dialog.getContentTable().row();
        dialog.getContentTable().add(createButtonLabel("Author")).left();
        dialog.getContentTable().row();
        dialog.getContentTable().add(authorField).width(game.scaleFactor * 360f).pad(6);
        dialog.button("Save", true);
        dialog.button("Cancel", false);
        CourseRecord record = CourseCatalog.get().find(document.id);
        if (record != null && record.creatorCleared && !record.published) {
            TextButton publish = new TextButton("Publish", skin);
            publish.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Publish writes the fields and saves before asking the catalog; the upload
                    // after a successful publish toasts only when it succeeds.
                    document.name = nameField.getText();
                    document.description = descField.getText();
                    document.author = authorField.getText();
                    saveDraft(null);
                    String error = CourseCatalog.get().publish(document.id);
                    if (error != null) {
                        toast(error);
                    } else {
                        toast("Published to Course World.");
                        dialog.hide();
                        CourseApi.upload(document, new CourseApi.Callback() {
                            @Override
                            public void done(boolean ok, String message) {
                                if (ok) toast(message);
                            }
                        });
                    }
                }
            });
            dialog.getButtonTable().add(publish).pad(8);
        }
        dialog.show(stage);
    }

    /**
     * Camera fields from the snapshot are replaced by the live camera, so undo and redo change the
     * course but never move the view.
     */
    private EditorDocument restoreSnapshot(String snapshot) {
        float camX = camera != null ? camera.position.x : 0f;
        float camY = camera != null ? camera.position.y : 0f;
        float camZoom = camera != null ? camera.zoom : 1f;
        boolean had = document != null && document.hasCamera;
        EditorDocument restored = json.fromJson(EditorDocument.class, snapshot);
        restored.cameraX = camX;
        restored.cameraY = camY;
        restored.cameraZoom = camZoom;
        // Any positive live zoom marks the camera as set.
        restored.hasCamera = had || camZoom > 0f;
        return restored;
    }

    @Override
    public void hide() {
        // The view is stored on every hide, so leaving the screen by any route keeps it in the
        // document.
        storeCamera();
        super.hide();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The viewport tracks the window in pixels while the zoom stays, so a larger window shows
        // more of the world.
        if (camera != null && width > 0 && height > 0) {
            camera.viewportWidth = width;
            camera.viewportHeight = height;
            camera.update();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The ShapeRenderer made in the constructor is released here.
        if (shapes != null) shapes.dispose();
    }
}
