package gameplay;

import core.Main;
import model.Block;
import model.Rect;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Builds the game as the launcher does, on a headless libGDX with a fake GL, and plays it through
 * the screens' own touch, update and draw.
 */
public abstract class GameTest {
    /** The names of the sound and music files played, in order. */
    protected static final List<String> played = new ArrayList<>();

    protected Main main;
    protected PlayScreen play;
    protected Block[][] grid;
    private SpriteBatch batch;

    @BeforeClass
    public static void headless() {
        if (Gdx.app == null) {
            // Preferences go under target/, away from the player's own.
            System.setProperty("user.home", new File("target").getAbsolutePath());
            new HeadlessApplication(new ApplicationAdapter() {
            });
        }

        Gdx.gl = (GL20) fake(GL20.class, null);
        Gdx.gl20 = Gdx.gl;
        Gdx.audio = (Audio) fake(Audio.class, null);
    }

    /**
     * A proxy that answers 1 for ints and "" for strings, reports shaders compiled and linked, and
     * makes sounds and tracks that record their file's name in played when played.
     */
    private static Object fake(Class<?> type, String file) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> result = method.getReturnType();

            if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                ((IntBuffer) args[2]).put(0, 1);
            } else if (name.equals("newSound") || name.equals("newMusic")) {
                return fake(result, ((FileHandle) args[0]).nameWithoutExtension());
            } else if (name.equals("play") && file != null) {
                played.add(file);
            }

            return result == int.class ? 1 : result == long.class ? 1L : result == float.class ? 0f
                    : result == boolean.class ? false : result == String.class ? "" : null;
        });
    }

    @Before
    public void create() {
        main = new Main();
        main.create();
        batch = new SpriteBatch();
    }

    /**
     * Touches the menu and plays until the floor has slid in. The scroll-up ticks are held off, so
     * the board stays as a test lays it.
     */
    protected void start() {
        Screen.current.touchDown(240, 400);
        play = (PlayScreen) Screen.current;
        set("lastTickTime", Long.MAX_VALUE);

        while (!(Boolean) get("rising")) {
            play.update(0.016f);
        }

        grid = (Block[][]) get("grid");
        played.clear();
    }

    /**
     * Lays settled blocks from column 0, as a landed spawn leaves them: R, Y, B and G are the four
     * styles, . leaves the cell.
     */
    protected void row(int row, String styles) {
        for (int column = 0; column < styles.length(); column++) {
            int style = "RYBG".indexOf(styles.charAt(column));

            if (style >= 0) {
                Block block = new Block(true);
                block.setStyle(style < 2, style % 2 == 1);
                block.row = row;
                block.column = column;
                block.x = 69 * column;
                block.y = 68 * (row - 1);
                block.width = 68;
                block.height = 68;
                block.group = -1;
                block.flash1 = Long.MAX_VALUE;
                block.flash2 = Long.MAX_VALUE;
                block.flash3 = Long.MAX_VALUE;
                block.removeAt = Long.MAX_VALUE;
                grid[column][row] = block;
            }
        }
    }

    /**
     * Touches the block's centre, moves 4 px up, then on by dy, and lets go.
     */
    protected void drag(Block block, float dy) {
        float x = block.x + 34;
        float y = block.y + 34;

        play.touchDown(x, y);
        play.touchDragged(x, y + 4);
        play.touchDragged(x, y + dy);
        PlayScreen.clearSelection((int) x, (int) (y + dy));
    }

    /**
     * Plays frames of 16 ms, in real time, until done holds or five seconds pass.
     */
    protected void playUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;

        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Screen.current.update(0.016f);
            batch.begin();
            Screen.current.draw(batch);
            batch.end();
            Thread.sleep(16);
        }
    }

    protected void touch(Rect button) {
        play.touchDown(button.x + button.width / 2, button.y + button.height / 2);
    }

    protected Object get(String field) {
        try {
            return field(field).get(play);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void set(String field, Object value) {
        try {
            field(field).set(play, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = PlayScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected int score() {
        return (Integer) get("score");
    }
}
