/*
 * Plays the whole game through a player's jobs: starting from the menu, dragging blocks into runs,
 * special blocks, stage speed, pause, restart, the menu button and a round's end. Every test gets
 * a freshly created Main from GameTest. Most call start to reach a still board and lay rows with
 * row. They then assert on PlayScreen's private fields, read by reflection, and on the sound and
 * track names recorded in played. Tests that wait use playUntil, which runs real frames for up to
 * five seconds.
 */
package gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.Game;
import core.Main;
import model.Block;
import model.Panel;
import model.Stats;

import com.badlogic.gdx.Gdx;

import java.util.List;

import org.junit.Test;

/**
 * One test for each job a player does.
 */
public class JobsTest extends GameTest {
    @Test
    public void startsOnTheMenu() {
        assertSame(Screen.screens[0], Screen.current);
    }

    @Test
    public void aTouchOnTheMenuStartsPlayAndFillsThreeRows() throws InterruptedException {
        // Unlike start, this leaves lastTickTime alone, so the board fills by itself.
        Screen.current.touchDown(240, 400);
        play = (PlayScreen) Screen.current;
        grid = (Block[][]) get("grid");

        playUntil(this::threeRowsSettled);

        // get returns the field boxed, so the expected value is compared as the Integer 670.
        assertEquals(670, get("floorY"));
        assertTrue(threeRowsSettled());
    }

    private boolean threeRowsSettled() {
        for (Block[] column : grid) {
            for (int row = 1; row <= 3; row++) {
                // A cell counts only once it is filled and no longer moving.
                if (column[row] == null || column[row].fallSpeed != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    @Test
    public void aDragMakesARunThatClearsLiftsExplodesAndScores() throws InterruptedException {
        start();
        row(1, "RRY");
        row(2, "BGR");

        // The Y at column 2, row 1 moves up 20 px and swaps with the R above it. Row 1 becomes R R
        // R, so column 0 is cleared and the block over the run lifts at 950.
        drag(grid[2][1], 20);

        assertNull(grid[0][1].color);
        assertEquals(950f, grid[2][2].fallSpeed, 0f);

        // The cleared run shows a moment before it lifts.
        play.update(0.016f);
        assertEquals(0f, grid[0][1].y, 0f);

        // A three-block run scores 6. The sounds expected are 1 and 2, then six plays of 0.
        playUntil(() -> score() == 6);

        assertEquals(6, score());
        assertNull(grid[2][1]);
        assertEquals(List.of("1", "2", "0", "0", "0", "0", "0", "0"), played);
    }

    @Test
    public void aRunInALiftingGroupSpeedsTheGroupUp() {
        start();
        row(1, "RRY");
        row(2, "BBR");
        row(3, "..B");

        drag(grid[2][1], 20);
        // The first drag clears R R R in row 1. The second swaps column 2's rows 2 and 3, making B
        // B B in row 2 while the group above the first run is lifting. That is expected to raise
        // the group's speed to 3000 and play sound 13.
        drag(grid[2][2], 20);

        assertNull(grid[0][2].color);
        assertEquals(3000f, grid[0][1].fallSpeed, 0f);
        assertEquals(3000f, grid[2][3].fallSpeed, 0f);
        assertTrue(played.contains("13"));
    }

    @Test
    public void aDraggedSpecialBlockFlashesTheBoard() throws InterruptedException {
        start();
        row(1, "RYBG");
        Block special = grid[1][1];
        special.special = true;

        // Moving only 4 px sets off the special block without a swap. It plays just sound 7 and
        // starts flash3 on the row's blocks.
        drag(special, 4);

        assertEquals(false, special.special);
        assertNotEquals(Long.MAX_VALUE, grid[3][1].flash3);
        assertEquals(List.of("7"), played);

        // Each flash time returns to Long.MAX_VALUE, the unset value, once the flash is over.
        playUntil(() -> grid[3][1].flash3 == Long.MAX_VALUE);

        for (int column = 0; column < 4; column++) {
            assertEquals(Long.MAX_VALUE, grid[column][1].flash1);
            assertEquals(Long.MAX_VALUE, grid[column][1].flash2);
            assertEquals(Long.MAX_VALUE, grid[column][1].flash3);
        }
    }

    @Test
    public void scoreGainsLowerTheSpeedAndEveryFourthStepAdvancesTheStage() {
        start();
        set("stageTicks", 3);
        Game game = main.game;

        for (int step = 1; step <= 4; step++) {
            set("score", score() + 16);
            // Four gains of 16 points, each with one update, are expected to leave speed at 0.88,
            // a drop time set, stage 1, and the stage1 track played last.
            play.update(0.016f);
        }

        assertEquals(0.88, PlayScreen.speed, 1e-9);
        assertNotEquals(Long.MAX_VALUE, get("nextDropTime"));
        assertEquals(1, game.stages.level);
        assertEquals("stage1", played.get(played.size() - 1));
    }

    @Test
    public void thePauseButtonStopsPlayUntilResume() {
        start();
        // scrollUp puts a block in column 0, row 1, at y 800. It must stay there while paused and
        // fall after resume.
        play.scrollUp();
        Game game = main.game;

        touch(game.layout.pauseButton);
        play.update(0.1f);

        assertTrue(PlayScreen.paused);
        assertEquals(800f, grid[0][1].y, 0f);

        touch(game.layout.resumeButton);
        play.update(0.1f);

        assertTrue(grid[0][1].y < 800f);
    }

    @Test
    public void restartGivesAFreshBoardAndScore() throws InterruptedException {
        start();
        row(1, "R");
        row(2, "Y");
        drag(grid[0][1], 20);
        set("score", 12);
        Game game = main.game;

        // Also once the round has ended and the board is emptying.
        stackColumnZero();
        playUntil(() -> !(Boolean) get("rising"));
        // The round has already ended here, and pause then restart must still give a full reset.
        touch(game.layout.pauseButton);
        touch(game.layout.restartButton);

        grid = (Block[][]) get("grid");
        assertEquals(0, score());
        assertNull(grid[0][1]);
        // Row 0 holds the uncoloured, inert bottom blocks again.
        assertNull(grid[0][0].color);
        assertTrue(played.contains("5"));
        assertTrue((Boolean) get("rising"));
        assertEquals(732f, ((Panel) get("board")).y, 0f);
        assertEquals(0, ((Stats) get("stats")).swaps);
    }

    @Test
    public void theMenuButtonGoesBackToTheMenu() {
        start();
        Game game = main.game;
        // Moving to stage 1 first shows that the menu button resets the stage to 0.
        game.stages.next();

        touch(game.layout.pauseButton);
        touch(game.layout.menuButton);

        assertSame(Screen.screens[0], Screen.current);
        assertEquals(0, game.stages.level);
    }

    @Test
    public void aRoundEndSavesTheScoreAndShowsIt() throws InterruptedException {
        start();
        set("score", 7);

        endRound();

        assertSame(Screen.screens[3], Screen.current);
        assertEquals(7, main.game.scores.last);
        assertTrue(main.game.scores.best >= 7);
        assertTrue(played.contains("6"));
    }

    @Test
    public void withScoresDisabledARoundRunsAtSpeedPointFourAndEndsUnsaved() throws InterruptedException {
        // Scores reads this flag when it is built, so create runs again. Removing the flag in
        // finally keeps it out of later tests.
        Gdx.app.getPreferences("falling-blocks").putBoolean("enabled", false);
        try {
            create();
            start();
        } finally {
            Gdx.app.getPreferences("falling-blocks").remove("enabled");
        }
        int last = main.game.scores.last;
        set("score", last + 1);

        assertEquals(0.4, PlayScreen.speed, 1e-9);

        endRound();

        assertSame(Screen.screens[4], Screen.current);
        // Nothing is saved, so last keeps its old value even though the score is higher.
        assertEquals(last, main.game.scores.last);
    }

    private void endRound() throws InterruptedException {
        stackColumnZero();
        playUntil(() -> !(Screen.current instanceof PlayScreen));
    }

    /**
     * Stacks column 0 to row 10 and drops a block on it.
     */
    private void stackColumnZero() {
        // Alternating B and R means no three of a kind stand in a column.
        for (int row = 1; row <= 10; row++) {
            row(row, row % 2 == 0 ? "R" : "B");
        }

        // One more block drops onto the ten-high stack, which the tests expect to end the round.
        play.scrollUp();
    }
}
