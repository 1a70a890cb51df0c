package core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

/**
 * The stage a round has reached, 0 to 3, each with its own looping track in music/stage<level>.wav.
 */
public class Stages {
    public int level;

    private final Music[] tracks = new Music[4];

    public Stages() {
        for (int stage = 0; stage < tracks.length; stage++) {
            tracks[stage] = Gdx.audio.newMusic(Gdx.files.internal("music/stage" + stage + ".wav"));
            tracks[stage].setLooping(true);
        }
    }

    public void start() {
        reset();
        begin();
    }

    /**
     * Plays the level's track from its start.
     */
    public void begin() {
        tracks[level].stop();
        tracks[level].play();
    }

    public void next() {
        tracks[level].stop();
        level++;
        begin();
    }

    public void reset() {
        tracks[level].stop();
        level = 0;
    }
}
