/*
 * Runs one play session on a grid of 7 columns by 13 rows of blocks. init sets the layout and
 * clocks, update advances the clocks and drops new blocks, draw renders the grid or the pause
 * buttons, and the touch handlers let the player drag a block to swap it with the cell above or
 * below. A swap, or a falling block landing on another, calls settleBlock. settleBlock searches
 * that block's row and column for three or more matching blocks, blanks them and gives the blocks
 * above a lift speed through markBlocks or setGroupSpeed. Exploding blocks are removed and their
 * column is compacted, and each removal adds one point; the static paused, selected, dragging and
 * speed fields are shared outside the instance.
 */
package gameplay;

import core.Game;
import core.Main;
import model.Block;
import model.Panel;
import model.Rect;
import model.Stats;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.blokk.game.Shapes;

import java.util.Random;

public class PlayScreen extends Screen {
    /**
     * While true, update only shifts time stamps forward and draw shows the resume, restart and
     * menu buttons instead of the grid.
     */
    public static boolean paused;

    private Game game;

    /**
     * Counts the opening scrollUp calls, one per second, until it reaches maxStage.
     */
    private int stageTicks;
    /**
     * Time stamp of the last opening rise; init and resetGame set it 500 ms in the past, so the
     * first rise comes after 500 ms instead of a full second.
     */
    private long lastTickTime;

    /**
     * Indexed [column][row], with row 0 at the bottom holding the base blocks that fillBottomRow
     * creates; stepBlocks never moves row 0.
     */
    private Block[][] grid;

    /**
     * Block under the finger; it is set to null whenever blocks are marked, flashed or given a
     * group speed, which ends the drag.
     */
    public static Block selected;
    public static boolean dragging;
    private float cursorX;
    private float cursorY;
    /**
     * y of the touch-down point; moveSelected ignores drags that stay within 8 units of it.
     */
    private float touchY;
    /**
     * Grows by 2 for every blank block on every updateBlocks call, so blocks fall out faster and
     * faster after the round ends.
     */
    private float fallOffset;

    private boolean waiting;
    private boolean rising;
    private boolean active;
    /**
     * cellSize is 68 pixels, and halfCell (34) doubles as the number of sub-steps stepBlocks gets
     * per frame.
     */
    private int cellSize;
    private int halfCell;
    private int columns;

    /**
     * Raised on each landing and each swap, then passed on as the group id that markBlocks writes
     * into lifted blocks.
     */
    private int comboCount;
    private int score;
    /**
     * Follows board.y plus 45 while the board slides in, so the score and pause button move with
     * it.
     */
    private int scoreY;
    private int clearSpeed;
    /**
     * Set in draw to the highest resting row, then reduced by 7 and signed by shakeDir, which
     * flips every frame.
     */
    private int shakeOffset;
    private int shakeDir;
    /**
     * Fall speed given to a whole group when a run forms in a block that already belongs to a
     * group.
     */
    private int comboSpeed;
    /**
     * Points needed above scoreBaseline for a speed-up; raised once from 15 to 30 after the score
     * passes 500.
     */
    private int dropInterval;

    /**
     * Added to the 1% special chance; it grows by 0.003 with each ordinary spawn and drops to zero
     * when a special spawns.
     */
    private double spawnChance;
    private float baseSpeed;
    /**
     * Lower values mean faster drops and longer spawn gaps through the factor (2 - speed); it
     * starts at 1.0, or 0.4 when scores are disabled.
     */
    public static double speed;
    private int speedSteps;

    private int maxStage;
    /**
     * Score at the last speed-up; it is held equal to the score during the opening rises so points
     * made then don't count.
     */
    private long scoreBaseline;

    private int rows;
    /**
     * Floor texture height; it slides from 840 down to 670 during the opening, and a falling block
     * that passes it explodes.
     */
    private int floorY;
    private Panel board;
    /**
     * Board slide speed; each scrollBoard call changes it by one in the slide direction.
     */
    private int velocity;

    private long lastSpawnTime;
    private long lastMatchTime;
    /**
     * Long.MAX_VALUE means no drop is pending; once it is set, a full row drops 1.5 s later.
     */
    private long nextDropTime;

    /**
     * Scales the wait before a single random block spawns; it starts at 1.7, and only a value of
     * exactly 2.0 is ever reset to 1.0.
     */
    private double timeScale;
    /**
     * Fraction of a millisecond carried between paused frames, so whole milliseconds are added to
     * the clocks without drift.
     */
    private double heldMillis;

    private Stats stats;

    private int moves;

    private boolean ready;
    private boolean scoresEnabled;

    public PlayScreen(Main main) {
        super(main);
    }

    @Override
    public void prepare() {
    }

    /**
     * Must run before update or draw, because grid, board and stats are created here; it also sets
     * every clock and phase flag for a fresh round.
     */
    @Override
    public void init(Game game) {
        stageTicks = 0;
        lastTickTime = System.currentTimeMillis() - 500L;
        this.game = game;
        paused = false;
        this.game.overlay.refresh = true;

        cellSize = 68;
        halfCell = cellSize / 2;
        columns = 7;
        rows = 13;
        clearSpeed = 950;
        maxStage = 3;
        comboCount = 1;

        // Allocated before fillBottomRow, which writes row 0 of each column.
        grid = new Block[columns][rows];

        scoreBaseline = 0L;
        // board starts at y 800, above its resting height of 800 - cellSize (732), so the opening
        // slide in scrollBoard has room to move it.
        board = new Panel(0.0f, 800.0f, 480.0f, cellSize);
        speed = 1.0;
        spawnChance = 0.0;
        baseSpeed = 300.0f;
        floorY = 840;
        shakeDir = 1;
        rising = false;
        waiting = true;
        velocity = 300;
        fallOffset = 20.0f;
        comboSpeed = 3000;
        score = 0;
        dropInterval = 15;

        fillBottomRow();

        ready = true;
        // With MAX_VALUE, now - nextDropTime stays negative, so the drop check in update stays
        // off.
        nextDropTime = Long.MAX_VALUE;
        timeScale = 1.7;
        lastMatchTime = 0L;
        moves = 0;
        lastSpawnTime = System.currentTimeMillis();
        stats = new Stats();
        active = false;

        this.game.stages.start();

        speedSteps = 0;

        this.game.fadeRed = this.game.fadeRedStart;
        this.game.fadeGreen = this.game.fadeGreenStart;
        this.game.fadeBlue = this.game.fadeBlueStart;

        scoresEnabled = this.game.scores.enabled;

        // At 0.4 the factor 2 - speed is 1.6, so blocks fall at 480 instead of 300 and the row
        // spawn gap is 28800 ms instead of 18000.
        if (!scoresEnabled) {
            speed = 0.4;
        }
    }

    /**
     * Only one phase runs per frame: paused, rising (main play), waiting (opening slide) or the
     * end-of-round sequence. After any unpaused phase, blocks are stepped.
     */
    @Override
    public void update(float dt) {
        if (active) {
            return;
        }

        if (paused) {
            stats.pausedTime += 3f * dt;
            // Pushes clearTime and matchTime forward so timed effects don't expire during the
            // pause.
            ageBlocks(dt);
            // The spawn and tick clocks stand still too, a whole millisecond at a time.
            heldMillis += 1000.0 * dt;
            // At dt 0.0166 this adds 16.6 ms: 16 go to the clocks and 0.6 stays for the next
            // frame.
            long held = (long) heldMillis;
            heldMillis -= held;
            lastTickTime += held;
            lastSpawnTime += held;
            lastMatchTime += held;
        } else {
            if (rising) {
                stats.rise += 3f * dt;

                // Each opening rise drops a full row at speed 2500; on the last one a single
                // random block also spawns, which starts the single-block spawns below.
                if (stageTicks < maxStage) {
                    if (System.currentTimeMillis() - lastTickTime > 1000) {
                        scrollUp();
                        lastTickTime = System.currentTimeMillis();
                        stageTicks++;

                        if (stageTicks == maxStage) {
                            // 2 - speed scales the fall speed: 300 at speed 1.0, 450 at speed 0.5.
                            spawnBlock(MathUtils.random(0, 6), (float) ((1.0 - speed + 1.0) * baseSpeed));
                        }
                    }

                    scoreBaseline = score;
                }

                // A full row spawns on a timer of 15000 × (2 - speed) × 1.2 ms: 18000 ms at speed
                // 1.0.
                if (System.currentTimeMillis() - lastSpawnTime > (15000.0 * (1.0 - speed + 1.0) * 1.2)) {
                    advanceColumns((float) ((1.0 - speed + 1.0) * baseSpeed));
                    lastSpawnTime = System.currentTimeMillis();
                }

                // A drop armed by a speed-up adds one full row 1.5 s later, then disarms itself.
                if (System.currentTimeMillis() - nextDropTime > 1500) {
                    advanceColumns((float) ((1.0 - speed + 1.0) * baseSpeed));
                    nextDropTime = Long.MAX_VALUE;
                }

                // With dropInterval 15, the speed-up comes at 16 points above the baseline; it
                // arms a row drop and lowers speed.
                if (score - scoreBaseline > dropInterval) {
                    if (timeScale == 2.0) {
                        timeScale = 1.0;
                    }

                    nextDropTime = System.currentTimeMillis();

                    if (score > 500 && dropInterval == 15) {
                        dropInterval = 30;
                    }

                    scoreBaseline = score;

                    // Speed falls by 0.02 per step while above 0.15. Every fourth step takes 0.04
                    // more and moves to the next stage while the level is below 3, e.g. 1.0 →
                    // 0.98, 0.96, 0.94, 0.92 → 0.88.
                    if (speed > 0.15) {
                        speed -= 0.02;
                        speedSteps++;

                        if (speedSteps == 4 && game.stages.level < 3) {
                            speed -= 0.04;
                            speedSteps = 0;
                            game.stages.next();
                        }
                    }
                } else if (stageTicks == maxStage && System.currentTimeMillis() - lastMatchTime > (1100.0 * speed * timeScale)) {
                    spawnBlock(MathUtils.random(0, 6), (float) ((1.0 - speed + 1.0) * baseSpeed));
                }
            } else if (waiting) {
                // Direction -1 slides the board and floor in; scrollBoard sets rising once the
                // floor reaches 670.
                scrollBoard(dt, -1);
            } else {
                updateBlocks(dt);
            }

            // Splits the frame into halfCell (34) slices of dt/34 each, so landings are found
            // before a block moves far past the one below.
            for (int i = 0; i < halfCell; i++) {
                stepBlocks(dt / halfCell);
            }
        }
    }

    @Override
    public void draw(SpriteBatch batch) {
        // draw shakes in two steps: shake(true) flips the sign and zeroes the offset, the loop
        // raises it to the highest resting row, and shake(false) turns it into the drawn shift.
        shake(true);

        if (!paused) {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    Block block = grid[x][y];

                    if (block != null) {
                        if (block.row > shakeOffset && block.fallSpeed == 0) {
                            shakeOffset = block.row;
                        }

                        if (block.special && !block.exploding) {
                            batch.draw(game.textures.special, block.x, block.y);
                        }

                        if (block.exploding) {
                            batch.draw(game.textures.explode[block.frame], block.x, block.y);
                            // The frame counts up once per draw, so frames 0 to 7 show; when it
                            // passes 7 the block is removed and scores a point.
                            block.frame++;

                            if (block.frame > 7) {
                                removeBlock(block);
                            }
                        } else if (!block.special) {
                            batch.draw(textureFor(block.color, block.flipped), block.x, block.y);
                        }
                    }
                }
            }

            shake(false);

            if (dragging && selected != null && !selected.fresh) {
                // The selector is drawn 3 pixels below and left of the block so that it frames it.
                batch.draw(game.textures.selector, selected.x - 3, selected.y - 3);
            }
        } else {
            // Greys the pause buttons, then restores white so later draws are untinted.
            batch.setColor(Color.GRAY);

            game.drawButton(batch, game.layout.resumeButton, 0, 0, true);
            game.drawButton(batch, game.layout.restartButton, 0, 0, true);
            game.drawButton(batch, game.layout.menuButton, 0, 0, true);

            batch.setColor(1f, 1f, 1f, 1f);
        }

        batch.draw(game.textures.floor, 0, floorY + shakeOffset);
        batch.draw(game.textures.panel, board.x, board.y, board.width, board.height);

        String scoreText = Integer.toString(score);
        int digits = scoreText.length();
        // Moves the text 4 pixels left per digit, so the score stays roughly centred near x 230.
        game.font.draw(batch, scoreText, 230 - digits * 4, scoreY);

        // The pause button's y offset follows scoreY, so it slides in with the score line.
        game.drawButton(batch, game.layout.pauseButton, 0, scoreY - 790, false);
    }

    /**
     * Records the touched block and start height, then handles the buttons. A touch on the pause
     * button flips paused, and while paused the resume, restart and menu areas are checked in the
     * same call.
     */
    @Override
    public void touchDown(float x, float y) {
        dragging = true;
        selected = blockAt(x, y);
        touchY = y;

        if (selected != null) {
            // moveSelected measures drags against this centre line.
            cursorY = selected.y + cellSize / 2;
        }

        if (inBounds(game.layout.pauseButton, x, y)) {
            paused = !paused;
        }

        if (paused) {
            if (inBounds(game.layout.resumeButton, x, y)) {
                paused = false;
            }

            if (inBounds(game.layout.restartButton, x, y)) {
                resetGame();
            }

            if (inBounds(game.layout.menuButton, x, y)) {
                paused = false;
                game.overlay.refresh = true;
                game.stages.reset();
                Screen.dragging = false;
                Screen.show(0);
            }
        }
    }

    /**
     * Dragging a special block spends it: it loses special status and starts a board-wide flash.
     * Any other selected block moves the cursor to its centre.
     */
    @Override
    public void touchDragged(float x, float y) {
        if (!paused) {
            if (dragging) {
                moveSelected(x, y);
            }

            if (selected != null) {
                if (selected.special) {
                    selected.special = false;
                    startFlash();
                } else {
                    cursorX = selected.x + cellSize / 2;
                    cursorY = selected.y + cellSize / 2;
                }
            }
        }
    }

    /**
     * Clears the drag and gives every block of the group the same fall speed, so the group moves
     * as one.
     */
    public void setGroupSpeed(int group, int speed) {
        dragging = false;
        selected = null;

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                Block block = grid[x][y];
                if (block != null) {
                    if (block.group == group) {
                        block.fallSpeed = speed;
                    }
                }
            }
        }

        game.play(13);
    }

    /**
     * Both coordinates are ignored; this only ends any drag.
     */
    public static void clearSelection(int x, int y) {
        dragging = false;
        selected = null;
    }

    /**
     * Schedules three rerolls per block, staggered by position: for x 3, y 2 with 7 columns they
     * come 34, 68 and 102 ms from now. stepBlocks runs them one per step.
     */
    private void startFlash() {
        dragging = false;
        selected = null;

        game.play(7);

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                Block block = grid[x][y];

                if (block != null) {
                    block.flash1 = System.currentTimeMillis() + y * 2 * columns + x * 2;
                    block.flash2 = System.currentTimeMillis() + y * 2 * 2 * columns + x * 2 * 2;
                    block.flash3 = System.currentTimeMillis() + y * 3 * 2 * columns + 2 * x * 3;
                }
            }
        }
    }

    /**
     * Moves the board while it is above 732 and clamps it there once it reaches that height.
     * velocity changes by direction on every call, so it drops from 300 during the opening and
     * grows after the round ends.
     */
    private void scrollBoard(float dt, int direction) {
        velocity += direction;

        if (board.y > 800 - cellSize) {
            board.y += velocity * dt * direction;
        } else {
            board.y = 800 - cellSize;
        }

        if (direction < 0) {
            scoreY = (int) board.y + 45;

            floorY += velocity * dt * direction;

            // From 840 the floor stops at 670; reaching it ends the opening and starts the rising
            // phase.
            if (floorY < 670) {
                floorY = 670;
                rising = true;
                waiting = false;
            }
        }
    }

    /**
     * The round's end plays out here: the board slides away, the three fade colours drop by 4 per
     * second while not negative, and blocks first go blank and then fall.
     */
    private void updateBlocks(float dt) {
        scrollBoard(dt, 1);

        if (game.fadeRed >= 0) {
            game.fadeRed -= 4 * dt;
        }

        if (game.fadeGreen >= 0) {
            game.fadeGreen -= 4 * dt;
        }

        if (game.fadeBlue >= 0) {
            game.fadeBlue -= 4 * dt;
        }

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                Block block = grid[x][y];

                if (block != null) {
                    if (block.color != null) {
                        block.color = null;
                        block.flipped = false;

                        // Blanks only the first coloured block found, scanning from the bottom
                        // row, so one block goes blank per frame; blocks fall only once none are
                        // coloured.
                        return;
                    } else {
                        block.y -= fallOffset * dt;
                        fallOffset += 2;

                        // Game over comes when a block in row 11 has fallen four cells below y 0.
                        if (block.row == 11 && block.y + cellSize * 4 <= 0) {
                            gameOver();
                        }
                    }
                }
            }
        }
    }

    private void shake(boolean push) {
        if (push) {
            shakeDir *= -1;
            shakeOffset = 0;
        } else {
            // e.g. a highest resting row of 9 gives 2, shown as +2 or -2 on alternate frames; row
            // 7 or lower gives no shake.
            shakeOffset -= 7;
            if (shakeOffset < 0) {
                shakeOffset = 0;
            } else {
                shakeOffset *= shakeDir;
            }
        }
    }

    /**
     * Puts the board at its resting height and rebuilds row 0. The grid, score, speed, stats,
     * colours and clocks reset, but waiting, floorY and spawnChance keep their values.
     */
    private void resetGame() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                grid[x][y] = null;
            }
        }

        speed = 1.0;
        score = 0;
        paused = false;
        // Play again after the round's end: blocks rise, and the score bar and background return.
        rising = !waiting;
        board.y = 800 - cellSize;
        stats = new Stats();
        game.fadeRed = game.fadeRedStart;
        game.fadeGreen = game.fadeGreenStart;
        game.fadeBlue = game.fadeBlueStart;

        fillBottomRow();

        stageTicks = 0;
        lastTickTime = System.currentTimeMillis() - 500;

        game.overlay.refresh = true;

        // Resets the stages, then begins them again.
        game.stages.reset();
        game.stages.begin();

        nextDropTime = Long.MAX_VALUE;
        timeScale = 1.7;
        ready = true;
        lastMatchTime = 0L;
        moves = 0;

        lastSpawnTime = System.currentTimeMillis();

        game.play(5);
    }

    /**
     * The column is x / cellSize truncated, e.g. x 150 gives column 2. The column is then searched
     * for a coloured block whose height span holds y; blank blocks can't be picked.
     */
    public Block blockAt(float x, float y) {
        int column = (int) (x / cellSize);

        if (column < 0 || column > columns - 1) {
            return null;
        }

        for (int row = 0; row < rows; row++) {
            if (grid[column][row] != null) {
                if (grid[column][row].color != null) {
                    if (y > grid[column][row].y && y < grid[column][row].y + cellSize)  {
                        return grid[column][row];
                    }
                }
            }
        }

        return null;
    }

    /**
     * The added pixel puts board.y above 732, so scrollBoard with direction +1 passes its clamp
     * and can move the board away. update then runs updateBlocks because waiting is already false.
     */
    private void endRound() {
        rising = false;
        board.y += 1;
        game.play(6);
        game.stages.reset();
    }

    private void gameOver() {
        game.overlay.refresh = true;

        if (Main.submitScores) {
            game.scores.save(score, stats);
            // Scores are saved only when Main.submitScores is set; screen 3 follows a save and
            // screen 4 otherwise.
            Screen.show(3);
        } else {
            Screen.show(4);
        }
    }

    /**
     * Adds one block per column; spawnBlock skips columns whose top row is full.
     */
    private void advanceColumns(float speed) {
        for (int x = 0; x < columns; x++) {
            spawnBlock(x, speed);
        }
    }

    /**
     * Only the count of calls matters: the colour, flip and count arguments are ignored.
     */
    private void addScore(Boolean color, boolean flipped, int count) {
        score += 1;
    }

    private void spawnBlock(int column, float fallSpeed) {
        Block block = new Block(true);

        block.column = column;
        block.texture = textureFor(block.color, block.flipped);

        // A full column gets nothing, and this check ensures the search below finds an empty row.
        if (grid[block.column][rows - 1] != null) {
            return;
        }

        int valid = 0;

        for (int y = 0; y < rows; y++) {
            if (grid[block.column][y] != null) {
                continue;
            }

            // Takes the lowest empty row, which becomes the block's target row while it falls from
            // y 800.
            valid = y;
            break;
        }

        block.row = valid;
        block.x = (cellSize + 1) * block.column;
        block.y = 800;
        // The fall speed is stored negated, and stepBlocks passes speeds on by max() when a block
        // lands.
        block.fallSpeed = -fallSpeed;
        block.width = cellSize;
        block.height = cellSize;
        block.fresh = true;
        block.timed = false;
        block.group = 0;
        block.flash1 = Long.MAX_VALUE;
        block.flash2 = Long.MAX_VALUE;
        block.flash3 = Long.MAX_VALUE;
        block.removeAt = Long.MAX_VALUE;

        double chance = Math.random();

        block.special = false;

        // The chance of a special is 1% plus spawnChance: after 10 ordinary spawns it is 4%, and
        // it drops back to 1% after a special.
        if (chance > 0.99 - spawnChance) {
            spawnChance = 0.0;
            block.special = true;
        } else {
            spawnChance += 0.003;
        }

        grid[block.column][valid] = block;

        // Picks a style that doesn't already make a run, so new blocks don't clear on arrival when
        // any style can avoid it.
        randomizeBlock(block);

        lastMatchTime = System.currentTimeMillis();
    }

    private void checkFall(Block block) {
        // Only during play: a block moving past the floor with positive speed starts its 8-frame
        // explosion in draw.
        if (block.y > floorY && block.fallSpeed > 0 && rising) {
            block.exploding = true;
            block.frame = 0;
        }
    }

    /**
     * Blank blocks are skipped. The row is checked before the column, so a block in both runs
     * clears only the row: the blanked block no longer passes sameBlock in the vertical search.
     */
    public void settleBlock(Block block, int combo) {
        if (block == null || block.color == null) {
            return;
        }

        clearHorizontalRun(block, true, combo);
        clearVerticalRun(block, true, combo);
    }

    /**
     * Steps the blocks from the bottom row up. A moving block that reaches a distinct block below
     * takes its speed (the larger of the two), timer, group and height, then settles. Each block
     * then runs its scheduled style changes and removal.
     */
    public void stepBlocks(float dt) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                boolean matched = false;

                Block block = grid[column][row];
                if (block == null) {
                    continue;
                }

                if (block.row == 0) {
                    continue;
                }

                if (block.fallSpeed != 0 && grid[block.column][block.row - 1] != null
                        && block != grid[block.column][block.row - 1] && block.stackOn(grid[block.column][block.row - 1])) {
                    if (block.fresh) {
                        // A fresh block that lands skips its tick for this step, so it isn't moved
                        // past the block it just stacked on.
                        matched = true;
                    }

                    Block below = grid[block.column][block.row - 1];

                    block.fallSpeed = Math.max(block.fallSpeed, below.fallSpeed);
                    block.matchTime = Math.max(below.matchTime, block.matchTime);
                    block.timed = below.timed;
                    block.group = below.group;
                    block.fresh = false;

                    // Snaps the block onto the top of the one below if it went past it.
                    if (block.y < below.y + cellSize) {
                        block.y = below.y + cellSize;
                    }

                    // Row 11 at rest means the stack has reached the top, which ends the round.
                    if (block.row == 11 && block.fallSpeed == 0) {
                        endRound();
                    }

                    comboCount += 1;

                    settleBlock(block, comboCount);
                }

                if (block.isLocked()) {
                    block.color = true;
                    randomizeBlock(block);
                }

                // Armed flashes are stored as future time stamps, and disarmed ones as MAX_VALUE,
                // which keeps now - stamp negative. The else-if chain runs at most one reroll per
                // block per step.
                if (System.currentTimeMillis() - block.flash1 > 0L) {
                    randomizeBlock(block);
                    block.flash1 = Long.MAX_VALUE;
                } else if (System.currentTimeMillis() - block.flash2 > 0L) {
                    randomizeBlock(block);
                    block.flash2 = Long.MAX_VALUE;
                } else if (System.currentTimeMillis() - block.flash3 > 0L) {
                    randomizeBlock(block);
                    block.flash3 = Long.MAX_VALUE;
                }

                // A reached removeAt blanks the block instead of deleting it; it stays in the grid
                // as an empty cell.
                if (System.currentTimeMillis() - block.removeAt > 0L) {
                    block.removeAt = Long.MAX_VALUE;
                    block.color = null;
                    block.flipped = false;
                    block.special = false;
                    block.clearTime = System.currentTimeMillis();
                }

                if (!block.exploding) {
                    checkFall(block);
                }

                if (!matched) {
                    block.tick(dt);
                }
            }
        }
    }

    public void removeBlock(Block block) {
        // addScore adds one to the score for each removed block.
        addScore(grid[block.column][block.row].color, grid[block.column][block.row].flipped, 1);

        // Compacts the column after the removal. gap marks the lowest empty row, and each block
        // above is copied down into it. e.g. rows 0 to 4 full with row 2 removed: rows 3 and 4
        // move to 2 and 3, and row 4 is left empty.
        grid[block.column][block.row] = null;

        int gap = -1;

        for (int row = 0; row < rows; row++) {
            if (grid[block.column][row] == null && gap == -1) {
                gap = row;
            } else if (grid[block.column][row] != null && gap > -1) {
                Block shifted = new Block(grid[block.column][row]);

                shifted.row = gap;
                grid[block.column][gap] = shifted;
                grid[block.column][row] = null;
                gap++;
            }
        }

        game.play(0);
    }

    public void clearVerticalRun(Block block, boolean strict, int combo) {
        int column = block.column;
        // Indices 1 and 2 of the result give the run's start row and length.
        int[] result = findVerticalRun(block, strict);
        int startRow = result[1];
        int runLength = result[2];

        // Runs of three or more clear. A vertical run marks a single column at clearSpeed.
        if (runLength > 2) {
            Block runBlock = grid[column][startRow];
            runBlock.color = null;
            runBlock.flipped = false;
            runBlock.clearTime = System.currentTimeMillis();

            for (int row = startRow; row < startRow + runLength; row++) {
                Block clearBlock = grid[column][row];

                clearBlock.color = null;
                clearBlock.flipped = false;
                clearBlock.clearTime = System.currentTimeMillis();
            }

            // A block in any group other than -1 sends its whole group to comboSpeed; a group -1
            // block gives its column, from the run's start row up, the clear speed.
            if (block.group != -1) {
                setGroupSpeed(block.group, comboSpeed);
            } else {
                markBlocks(block.column, 1, startRow, clearSpeed, false, combo);
            }

            game.play(2);
        }
    }

    public void clearHorizontalRun(Block block, boolean strict, int combo) {
        int row = block.row;
        // Indices 1 and 2 of the result give the run's start column and length.
        int[] result = findHorizontalRun(block, strict);
        int startColumn = result[1];
        int runLength = result[2];

        if (runLength > 2) {
            for (int column = startColumn; column < startColumn + runLength; column++) {
                Block runBlock = grid[column][row];

                runBlock.color = null;
                runBlock.flipped = false;
                runBlock.clearTime = System.currentTimeMillis();
            }

            // Run lengths map to speeds here: 3 → 950, 4 → 1075.
            if (block.group != -1) {
                setGroupSpeed(block.group, comboSpeed);
            } else {
                // Longer runs lift faster: 3 gives 950, 5 gives 1200.
                markBlocks(startColumn, runLength, row, (runLength - 3) * 125 + clearSpeed, false, combo);
            }

            game.play(2);
        }
    }

    // Result is {found, start column, length}; all zero when no run of three or more exists
    public int[] findHorizontalRun(Block target, boolean strict) {
        int row = target.row;
        int group = target.group;
        int column = 0;
        int size;

        while (true) {
            if (column >= columns) {
                column = -1;
                size = 0;
                break;
            }

            size = 0;

            for (int x = column; x < columns; x++) {
                Block block = grid[x][row];

                // && binds first: the scan stops on a style mismatch, or on a speed mismatch only
                // in strict mode.
                if (!sameBlock(block, target) || target.fallSpeed != block.fallSpeed && strict) {
                    break;
                }

                if (strict) {
                    if (block.group == group) {
                        size += 1;
                    }
                } else {
                    size += 1;
                }
            }

            if (size >= 3) {
                break;
            }

            column++;
        }

        int[] res = new int[3];

        if (size != 0) {
            res[0] = 1;
            res[1] = column;
            res[2] = size;
        }

        return res;
    }

    // Result is {found, start row, length}; all zero when no run of three or more exists
    public int[] findVerticalRun(Block target, boolean strict) {
        int column = target.column;
        int group = target.group;
        int row = 0;
        int size;

        while (true) {
            if (row >= rows) {
                row = -1;
                size = 0;
                break;
            }

            size = 0;

            for (int y = row; y < rows; y++) {
                Block block = grid[column][y];

                if (!sameBlock(block, target) || target.fallSpeed != block.fallSpeed && strict) {
                    break;
                }

                if (strict) {
                    if (block.group == group) {
                        size += 1;
                    }
                } else {
                    size += 1;
                }
            }

            if (size >= 3) {
                break;
            }

            row++;
        }

        int[] res = new int[3];

        if (size != 0) {
            res[0] = 1;
            res[1] = row;
            res[2] = size;
        }

        return res;
    }

    /**
     * Builds row 0: blocks at rest just below y 0, 69 pixels apart, in group -1. That is the only
     * group markBlocks will lift.
     */
    public void fillBottomRow() {
        for (int x = 0; x < columns; x++) {
            Block block = new Block(false);

            block.texture = textureFor(block.color, block.flipped);
            block.row = 0;
            block.y = -cellSize;
            block.fallSpeed = 0.0f;
            block.width = cellSize;
            block.height = cellSize;
            block.timed = false;
            block.fresh = false;
            block.x = (cellSize + 1) * x;
            block.special = false;
            block.group = -1;
            grid[x][0] = block;
        }
    }

    /**
     * Counts a clear and ends the drag. In each column from start to start + length - 1, it lifts
     * every settled group -1 block from row upward. Each gets the speed, a start time and the
     * combo as its group, and blocks already in a group keep their motion.
     */
    public void markBlocks(int start, int length, int row, int speed, boolean fast, int combo) {
        stats.clears++;
        dragging = false;
        selected = null;

        for (int x = start; x < start + length; x++) {
            for (int y = row; y < rows; y++) {
                Block block = grid[x][y];
                if (block != null) {
                    if (!block.fresh) {
                        if (block.group == -1) {
                            block.fallSpeed = speed;
                            block.matchTime = System.currentTimeMillis();
                            block.timed = true;
                            block.group = combo;
                        }
                    }
                }
            }
        }
    }

    public void moveSelected(float x, float y) {
        // touch - 20 - touchY is the plain drag distance from the touch-down point.
        float touch = y + 20;

        if (selected == null) {
            return;
        }

        int column = selected.column;
        int row = selected.row;

        if (row < 0 || row > rows - 1) {
            return;
        }

        if (column < 0 || column > columns - 1) {
            return;
        }

        if (selected.fresh) {
            return;
        }

        if (Math.abs(touch - 20 - touchY) <= 8) {
            return;
        }

        // A swap needs the finger half a cell (34) past the cursor line: with cursorY 400, y must
        // pass 414 to swap with the next row.
        if (touch > cursorY + cellSize / 2) {
            trySwap(column, row, 1);
        } else if (touch < cursorY - cellSize / 2) {
            trySwap(column, row, -1);
        }
    }

    public void trySwap(int x, int y, int dy) {
        // Blank or still-falling neighbours can't take part in a swap.
        if (y + dy > rows - 1 || grid[x][y + dy] == null) {
            return;
        }

        Block block = grid[x][y + dy];
        if (block == null) {
            return;
        }

        if (block.color == null || block.fresh) {
            return;
        }

        // The selection moves with the content, since swapContents points selected at the other
        // block.
        swapContents(selected, block);
        comboCount += 1;

        // The lower cell settles first; both cells are settled again after the cursor moves one
        // cell, so the next swap needs another half-cell drag.
        if (y < y + dy) {
            settleBlock(grid[x][y], comboCount);
            settleBlock(grid[x][y + dy], comboCount);
        } else {
            settleBlock(grid[x][y + dy], comboCount);
            settleBlock(grid[x][y], comboCount);
        }

        settleBlock(grid[x][y], comboCount);
        cursorY += cellSize * dy;
        settleBlock(grid[x][y + dy], comboCount);
        settleBlock(grid[x][y], comboCount);
    }

    /**
     * Two blocks match only when both exist, both are coloured and not special, and their colour
     * and flip agree.
     */
    public boolean sameBlock(Block block, Block other) {
        return block != null && other != null && block.color != null && other.color != null && !block.special
                && !other.special && block.color == other.color && block.flipped == other.flipped;
    }

    /**
     * Only the colour, flip and special flags swap. Rows, positions, speeds and groups stay with
     * the cells.
     */
    public void swapContents(Block block, Block other) {
        stats.swaps++;

        Boolean color = block.color;
        boolean flipped = block.flipped;
        boolean special = block.special;

        block.color = other.color;
        block.flipped = other.flipped;
        block.special = other.special;
        other.color = color;
        other.flipped = flipped;
        other.special = special;
        selected = other;

        game.play(1);
    }

    /**
     * Blank blocks keep their blank style. Up to four random styles are tried, and the first that
     * makes no row or column run of three is kept. If none succeeds, the four styles are tried in
     * turn from the last random pick, and if all fail the last one stays.
     */
    public void randomizeBlock(Block block) {
        if (block.color == null) {
            return;
        }

        Random random = new Random();
        int index = random.nextInt(4);

        for (int i = 0; i < 4; i++) {
            index = random.nextInt(4);
            int[] pair = Shapes.pick(index);

            boolean color = Shapes.flag(pair[0]);
            boolean flipped = Shapes.flag(pair[1]);

            block.setStyle(color, flipped);

            int[] horizontal = findHorizontalRun(block, false);
            int[] vertical = findVerticalRun(block, false);

            if (horizontal[0] == 0 && vertical[0] == 0) {
                return;
            }
        }

        for (int i = 0; i < 4; i++) {
            int[] pair = Shapes.pick((index + i) % 4);

            boolean color = Shapes.flag(pair[0]);
            boolean flipped = Shapes.flag(pair[1]);

            block.setStyle(color, flipped);

            int[] horizontal = findHorizontalRun(block, false);
            int[] vertical = findVerticalRun(block, false);

            if (horizontal[0] == 0 && vertical[0] == 0) {
                return;
            }
        }
    }

    public void ageBlocks(float dt) {
        for (Block[] col : grid) {
            for (Block block : col) {
                if (block == null) {
                    continue;
                }

                if (block.row != 0) {
                    // MAX_VALUE means no clear time, and it is left unchanged. Others move forward
                    // by 3000 × dt ms, 48 ms for a dt of 0.016.
                    if (block.clearTime != Long.MAX_VALUE) {
                        block.clearTime += (long) (3000.0f * dt);
                    }

                    if (block.timed) {
                        block.matchTime += (long) (3000.0f * dt);
                    }
                }
            }
        }
    }

    public void scrollUp() {
        // Drops a full row at speed 2500, much faster than the spawns during play.
        advanceColumns(2500.0f);
    }

    public boolean inBounds(Rect rect, float x, float y) {
        // Strict comparisons, so touches exactly on an edge don't count.
        return x < rect.x + rect.width && x > rect.x && y > rect.y && y < rect.y + rect.height;
    }

    private Texture textureFor(Boolean color, boolean flipped) {
        // A blank cell shows the empty texture, or its hover form when flipped.
        if (color == null) {
            return !flipped ? game.textures.empty : game.textures.emptyHover;
        }

        return color ? (flipped ? game.textures.blockAFlip : game.textures.blockA)
                : (flipped ? game.textures.blockBFlip : game.textures.blockB);
    }
}
