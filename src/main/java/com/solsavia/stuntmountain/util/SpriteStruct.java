/*
 * Holds a Box2D body together with the sprite and rectangle that belong to it, so all three can be
 * passed around as one object.
 */
package com.solsavia.stuntmountain.util;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.Body;

public class SpriteStruct {

    public Body body;
    public Sprite sprite;
    public Rectangle rect;

    public SpriteStruct(Body body, Sprite sprite, Rectangle rect) {
        this.body = body;
        this.sprite = sprite;
        this.rect = rect;
    }

}
