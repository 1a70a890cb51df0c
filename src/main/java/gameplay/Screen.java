package gameplay;

import core.Game;
import core.Main;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A view of the game. Main fills screens by index and input goes to the current one.
 */
public abstract class Screen {
    public static boolean dragging;
    public static Screen[] screens;
    public static Screen current;

    protected final Main main;

    public Screen(Main main) {
        this.main = main;
    }

    /**
     * Runs once, when Main creates the screens.
     */
    public void prepare() {
    }

    /**
     * Runs each time the screen is shown.
     */
    public abstract void init(Game game);

    public void update(float dt) {
    }

    public abstract void draw(SpriteBatch batch);

    public abstract void touchDown(float x, float y);

    public void touchDragged(float x, float y) {
    }

    public static void show(int index) {
        current = screens[index];
        current.init(current.main.game);
    }
}
