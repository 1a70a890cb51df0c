package core;

import model.Rect;

/**
 * Where the buttons sit: pause in the score bar, the pause menu's three in the middle.
 */
public class Layout {
    public final Rect pauseButton = new Rect(412, 753, 56, 40, "Pause");
    public final Rect resumeButton = new Rect(140, 480, 200, 60, "Resume");
    public final Rect restartButton = new Rect(140, 380, 200, 60, "Restart");
    public final Rect menuButton = new Rect(140, 280, 200, 60, "Menu");
}
