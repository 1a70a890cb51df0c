/*
 * Checks the single rules beneath the player's jobs: which drags swap nothing, which blocks can
 * match, spawning into a full column, closing a column over a removed block, lift speed by run
 * length, pause holding the clocks, the one-time restyle of a standing cleared block, and keeping
 * the best score. Most tests call PlayScreen's methods directly on a board laid by row.
 */
package gameplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.Scores;
import model.Block;
import model.Stats;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends GameTest {
    @Test
    public void dragsThatSwapNothing() {
        start();
        row(1, "RYBG");
        row(2, "YBGR");
        row(3, "BGRY");
        // Row 12 is the top row; one R stands there in column 0.
        row(12, "R");

        // 8 px or less, then 12 px on a block above the one held before.
        play.touchDown(34, 34);
        play.touchDragged(34, 42);
        play.touchDown(34, 102);
        play.touchDragged(34, 114);
        // A fresh block, a cleared one, and one dragged down into the floor row.
        grid[1][1].fresh = true;
        drag(grid[1][1], 20);
        grid[2][1].color = null;
        drag(grid[2][1], 20);
        drag(grid[3][1], -60);
        // And one dragged up from the top row.
        drag(grid[0][12], 40);

        // None of the six attempts swaps. Row 1 keeps R at column 0 (color TRUE) and G at column 3
        // (color FALSE).
        assertEquals(0, ((Stats) get("stats")).swaps);
        assertEquals(Boolean.TRUE, grid[0][1].color);
        assertEquals(Boolean.FALSE, grid[3][1].color);
    }

    @Test
    public void specialAndClearedBlocksNeverMatch() {
        start();
        Block block = new Block(true);
        Block other = new Block(true);

        // Two new blocks are both color TRUE and unflipped, so they match.
        assertTrue(play.sameBlock(block, other));
        other.special = true;
        assertFalse(play.sameBlock(block, other));
        assertFalse(play.sameBlock(other, block));
        block.color = null;
        // A cleared block, color null, does not match even itself.
        assertFalse(play.sameBlock(block, block));
    }

    @Test
    public void aFullColumnSpawnsNothing() {
        start();
        for (int row = 1; row <= 12; row++) {
            row(row, row % 2 == 0 ? "R" : "B");
        }
        // clone copies the column's references, and Block has no equals, so the check below needs
        // the very same blocks in the same cells.
        Block[] column = grid[0].clone();

        play.scrollUp();

        assertArrayEquals(column, grid[0]);
        // Other columns still get a new block.
        assertNotNull(grid[1][1]);
    }

    @Test
    public void theColumnClosesUpOverARemovedBlock() {
        start();
        row(1, "R");
        row(2, "Y");
        row(3, "B");

        // With the R gone, Y closes down into row 1 and B into row 2, which leaves row 3 empty.
        play.removeBlock(grid[0][1]);

        assertEquals(Boolean.TRUE, grid[0][1].color);
        assertEquals(2, grid[0][2].row);
        assertNull(grid[0][3]);
    }

    @Test
    public void aLongerRunAcrossLiftsFaster() {
        start();
        row(1, "RRRY");
        row(2, "...R");

        // After the swap, row 1 reads R R R R. This four-block run is expected to lift at 1075,
        // against the 950 JobsTest expects for a run of three.
        drag(grid[3][1], 20);

        assertEquals(1075f, grid[0][1].fallSpeed, 0f);
    }

    @Test
    public void pauseHoldsTheClocks() {
        start();
        row(1, "RRY");
        row(2, "..R");
        drag(grid[2][1], 20);
        Block cleared = grid[0][1];
        long matchTime = cleared.matchTime;
        long clearTime = cleared.clearTime;

        touch(main.game.layout.pauseButton);
        // One paused update of 0.1 s is expected to move matchTime and clearTime on by 300 ms and
        // leave the block at y 0.
        play.update(0.1f);

        assertEquals(matchTime + 300, cleared.matchTime);
        assertEquals(clearTime + 300, cleared.clearTime);
        assertEquals(0f, cleared.y, 0f);
    }

    @Test
    public void aClearedBlockLeftStandingTakesAStyleOnce() {
        start();
        row(1, "RY");
        Block standing = grid[0][1];
        standing.color = null;
        // It was cleared 2000 ms ago, past Block's 1000 ms lock time, and has fallSpeed 0, so
        // isLocked holds.
        standing.clearTime = System.currentTimeMillis() - 2000;
        // This block keeps clearTime at Long.MAX_VALUE from the constructor. now minus that is
        // negative and never passes the lock time, so it stays uncoloured.
        grid[1][1].color = null;

        play.update(0.016f);

        assertNotNull(standing.color);
        assertNull(grid[1][1].color);

        // As the round's end empties it: it stays empty.
        standing.color = null;
        // The first restyle set clearTime back to Long.MAX_VALUE inside isLocked, so the old clear
        // no longer counts.
        play.update(0.016f);

        assertNull(standing.color);
    }

    @Test
    public void theBestScoreIsKept() {
        Scores scores = main.game.scores;
        int best = scores.best;

        // A higher score is saved, then a lower one. last follows the latest and best keeps the
        // higher, and a new Scores reads that best back from the flushed preferences.
        scores.save(best + 10, new Stats());
        scores.save(best + 5, new Stats());

        assertEquals(best + 5, scores.last);
        assertEquals(best + 10, scores.best);
        assertEquals(best + 10, new Scores().best);
    }
}
