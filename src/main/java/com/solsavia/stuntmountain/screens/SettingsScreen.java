package com.solsavia.stuntmountain.screens;

import com.solsavia.stuntmountain.StuntMountain;

public class SettingsScreen extends AbstractScreen {
    public SettingsScreen(StuntMountain game) {
        super(game);
    }
}
