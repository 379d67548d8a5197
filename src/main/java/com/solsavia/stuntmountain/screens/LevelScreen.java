package com.solsavia.stuntmountain.screens;

import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.ILevelList;
import com.solsavia.stuntmountain.level.Level;

public class LevelScreen extends AbstractScreen {
    public LevelScreen(StuntMountain game) {
        super(game);
    }
    public void setLevel(Level level) {}
    public void setLevelList(ILevelList list) {}
    public void setEditorPlaytest(EditorDocument doc) {}
}
