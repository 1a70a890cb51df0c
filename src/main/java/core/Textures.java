/*
 * Loads every image once, as images/<name>.png, when Textures is built. The eight explosion
 * frames, explode0 to explode7, load in the constructor.
 */
package core;

import com.badlogic.gdx.graphics.Texture;

/**
 * The game's images, from images/ on the classpath.
 */
public class Textures {
    public final Texture special = load("special");
    /**
     * Filled only in the constructor, which runs after the field initializers, so it holds nulls
     * until then.
     */
    public final Texture[] explode = new Texture[8];
    public final Texture selector = load("selector");
    public final Texture floor = load("floor");
    public final Texture panel = load("panel");
    public final Texture empty = load("empty");
    public final Texture emptyHover = load("emptyHover");
    public final Texture blockA = load("blockA");
    public final Texture blockAFlip = load("blockAFlip");
    public final Texture blockB = load("blockB");
    public final Texture blockBFlip = load("blockBFlip");
    public final Texture button = load("button");

    public Textures() {
        for (int frame = 0; frame < explode.length; frame++) {
            explode[frame] = load("explode" + frame);
        }
    }

    /**
     * Each call makes a new GL texture, so build Textures only once a GL context exists.
     */
    private static Texture load(String name) {
        return new Texture("images/" + name + ".png");
    }
}
