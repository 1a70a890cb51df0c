/*
 * Starts the desktop game: Main runs in one fixed 480 by 800 window.
 */
package core;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Opens the game in a 480×800 desktop window.
 */
public class Launcher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Falling blocks");
        // This is the camera's world size, so one pixel is one world unit.
        config.setWindowedMode(480, 800);
        config.setResizable(false);
        new Lwjgl3Application(new Main(), config);
    }
}
