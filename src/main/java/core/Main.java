/*
 * Builds the shared Game and the screen table on create. Each frame it updates the current screen,
 * clears to the game's fade colour, and draws the screen with the overlay on top. Touches are
 * unprojected into 480 by 800 world coordinates before use. Down and drag go to the current
 * screen, while a release always goes to PlayScreen's static clearSelection. The screen table
 * lives in Screen's statics, so create must finish before any input or render.
 */
package core;

import gameplay.MessageScreen;
import gameplay.PlayScreen;
import gameplay.Screen;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * The application: it builds the game and its screens, runs the current screen each frame and hands
 * it the player's touches in world coordinates.
 */
public class Main extends ApplicationAdapter {
    /**
     * Copied from the scores preference at create, so a change to the stored flag counts only from
     * the next create.
     */
    public static boolean submitScores;

    public Game game;

    private SpriteBatch batch;
    private OrthographicCamera camera;
    private final Vector3 touch = new Vector3();

    @Override
    public void create() {
        batch = new SpriteBatch();
        camera = new OrthographicCamera();
        camera.setToOrtho(false, 480, 800);
        batch.setProjectionMatrix(camera.combined);
        game = new Game();
        submitScores = game.scores.enabled;

        // Slots by index: 0 menu, 1 play, 3 saved score, 4 unsaved end. Slot 2 stays null, and the
        // loop below skips it.
        Screen.screens = new Screen[] {new MessageScreen(this, 0), new PlayScreen(this), null,
                new MessageScreen(this, 3), new MessageScreen(this, 4)};

        for (Screen screen : Screen.screens) {
            if (screen != null) {
                screen.prepare();
            }
        }

        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                unproject(screenX, screenY);
                Screen.current.touchDown(touch.x, touch.y);
                return true;
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                unproject(screenX, screenY);
                Screen.current.touchDragged(touch.x, touch.y);
                return true;
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                unproject(screenX, screenY);
                PlayScreen.clearSelection((int) touch.x, (int) touch.y);
                return true;
            }
        });

        Screen.show(0);
    }

    @Override
    public void render() {
        float dt = Gdx.graphics.getDeltaTime();

        Screen.current.update(dt);

        // The overlay is drawn after the screen, so its black sheet covers everything the screen
        // drew.
        ScreenUtils.clear(game.fadeRed, game.fadeGreen, game.fadeBlue, 1f);
        batch.begin();
        Screen.current.draw(batch);
        game.overlay.draw(batch, dt);
        batch.end();
    }

    private void unproject(int screenX, int screenY) {
        // Turns window coordinates, y down, into camera coordinates with y growing upward from the
        // bottom-left.
        camera.unproject(touch.set(screenX, screenY, 0));
    }
}
