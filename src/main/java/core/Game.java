package core;

import model.Rect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

/**
 * What the screens share: images, button places, the font, sounds, music, scores and the
 * background colour (fadeRed, fadeGreen, fadeBlue).
 */
public class Game {
    /** The sound effects that the screens play, each in sounds/<id>.wav. */
    private static final int[] SOUND_IDS = {0, 1, 2, 5, 6, 7, 13};

    public final Textures textures = new Textures();
    public final Layout layout = new Layout();
    public final BitmapFont font = new BitmapFont();
    public final Overlay overlay = new Overlay();
    public final Stages stages = new Stages();
    public final Scores scores = new Scores();

    public final float fadeRedStart = 0.12f;
    public final float fadeGreenStart = 0.16f;
    public final float fadeBlueStart = 0.3f;
    public float fadeRed = fadeRedStart;
    public float fadeGreen = fadeGreenStart;
    public float fadeBlue = fadeBlueStart;

    private final Sound[] sounds = new Sound[14];

    public Game() {
        for (int id : SOUND_IDS) {
            sounds[id] = Gdx.audio.newSound(Gdx.files.internal("sounds/" + id + ".wav"));
        }
    }

    public void play(int id) {
        sounds[id].play();
    }

    /**
     * Draws the button image over the rect moved by (dx, dy), with its name on it when label is set.
     */
    public void drawButton(SpriteBatch batch, Rect button, int dx, int dy, boolean label) {
        batch.draw(textures.button, button.x + dx, button.y + dy, button.width, button.height);

        if (label) {
            font.draw(batch, button.name, button.x + dx, button.y + dy + (button.height + font.getCapHeight()) / 2,
                    button.width, Align.center, false);
        }
    }
}
