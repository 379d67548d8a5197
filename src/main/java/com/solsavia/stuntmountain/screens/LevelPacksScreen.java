package com.solsavia.stuntmountain.screens;

import com.solsavia.stuntmountain.StuntMountain;

public class LevelPacksScreen extends AbstractScreen {
    public LevelPacksScreen(StuntMountain game) {
        super(game);
    }
}
