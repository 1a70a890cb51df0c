package core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Fades a new view in: setting refresh lays a black sheet over the world that clears in half a second.
 */
public class Overlay {
    public boolean refresh;

    private final Texture sheet;
    private float alpha;

    public Overlay() {
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        sheet = new Texture(pixel);
        pixel.dispose();
    }

    public void draw(SpriteBatch batch, float dt) {
        if (refresh) {
            alpha = 1f;
            refresh = false;
        }

        if (alpha > 0) {
            batch.setColor(0f, 0f, 0f, alpha);
            batch.draw(sheet, 0, 0, 480, 800);
            batch.setColor(1f, 1f, 1f, 1f);
            alpha -= 2 * dt;
        }
    }
}
