package core;

import model.Stats;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * The last score, the best and the last round's stats, kept in the "falling-blocks" preferences.
 * Setting enabled false there stops rounds from being saved.
 */
public class Scores {
    private final Preferences prefs = Gdx.app.getPreferences("falling-blocks");

    public final boolean enabled = prefs.getBoolean("enabled", true);
    public int last = prefs.getInteger("last");
    public int best = prefs.getInteger("best");

    public void save(int score, Stats stats) {
        last = score;
        best = Math.max(best, score);

        prefs.putInteger("last", last);
        prefs.putInteger("best", best);
        prefs.putFloat("pausedTime", stats.pausedTime);
        prefs.putFloat("rise", stats.rise);
        prefs.putInteger("clears", stats.clears);
        prefs.putInteger("swaps", stats.swaps);
        prefs.flush();
    }
}
