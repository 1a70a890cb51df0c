/*
 * Stand-in: the play screen draws with libGDX's SpriteBatch under this obfuscated name, which no
 * package serves. Each a(...) hands on to SpriteBatch.
 */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

public class i extends SpriteBatch {
    public void a(Texture texture, float x, float y) {
        draw(texture, x, y);
    }

    public void a(Texture texture, float x, float y, float width, float height) {
        draw(texture, x, y, width, height);
    }

    public void a(Color color) {
        setColor(color);
    }

    public void a(float r, float g, float b, float alpha) {
        setColor(r, g, b, alpha);
    }
}
