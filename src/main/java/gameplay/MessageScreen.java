package gameplay;

import core.Game;
import core.Main;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

/**
 * Screen 0, the menu, where a touch starts play; screen 3, the saved score and the best; screen 4,
 * the round over with nothing saved. A touch on 3 or 4 goes back to the menu.
 */
public class MessageScreen extends Screen {
    private final int index;
    private Game game;

    public MessageScreen(Main main, int index) {
        super(main);
        this.index = index;
    }

    @Override
    public void init(Game game) {
        this.game = game;
        game.overlay.refresh = true;
    }

    @Override
    public void draw(SpriteBatch batch) {
        String text;

        if (index == 0) {
            text = "Touch to play";
        } else if (index == 3) {
            text = "Score " + game.scores.last + "\nBest " + game.scores.best;
        } else {
            text = "Round over";
        }

        game.font.draw(batch, text, 0, 420, 480, Align.center, false);
    }

    @Override
    public void touchDown(float x, float y) {
        Screen.show(index == 0 ? 1 : 0);
    }
}
