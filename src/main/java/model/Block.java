package model;

import com.badlogic.gdx.graphics.Texture;

/**
 * One cell of the play grid. A negative fallSpeed drops the block, a positive one lifts it. Times
 * are System.currentTimeMillis() values; Long.MAX_VALUE means not set.
 */
public class Block {
    /** How long a matched (timed) block holds still after matchTime before it moves, in ms. */
    private static final long HOLD_TIME = 250L;
    /** How long a cleared block may stand after clearTime before it takes a style again, in ms. */
    private static final long LOCK_TIME = 1000L;

    public int row;
    public int column;
    public int group;
    public int frame;
    public float x;
    public float y;
    public float width;
    public float height;
    public float fallSpeed;
    public Boolean color;
    public boolean flipped;
    public boolean special;
    public boolean exploding;
    public boolean fresh;
    public boolean timed;
    public long clearTime;
    public long matchTime;
    public long flash1;
    public long flash2;
    public long flash3;
    public long removeAt;
    public Texture texture;

    /**
     * A colored block is a spawned one, restyled next; an uncolored one belongs to the inert
     * bottom row.
     */
    public Block(boolean colored) {
        color = colored ? Boolean.TRUE : null;
        clearTime = Long.MAX_VALUE;
    }

    public Block(Block other) {
        row = other.row;
        column = other.column;
        group = other.group;
        frame = other.frame;
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        fallSpeed = other.fallSpeed;
        color = other.color;
        flipped = other.flipped;
        special = other.special;
        exploding = other.exploding;
        fresh = other.fresh;
        timed = other.timed;
        clearTime = other.clearTime;
        matchTime = other.matchTime;
        flash1 = other.flash1;
        flash2 = other.flash2;
        flash3 = other.flash3;
        removeAt = other.removeAt;
        texture = other.texture;
    }

    public void setStyle(boolean color, boolean flipped) {
        this.color = color;
        this.flipped = flipped;
    }

    /**
     * True when this block moves toward the one below it and touches it.
     */
    public boolean stackOn(Block below) {
        return fallSpeed < below.fallSpeed && y <= below.y + height;
    }

    public void tick(float dt) {
        // A matched block holds still a moment, so the cleared run shows before it lifts.
        if (timed && System.currentTimeMillis() - matchTime < HOLD_TIME) {
            return;
        }

        y += fallSpeed * dt;
    }

    /**
     * True once for a cleared block left standing a while after its clear; that clear is then
     * spent, so a block emptied later without a new clear stays empty.
     */
    public boolean isLocked() {
        if (color != null || fallSpeed != 0 || System.currentTimeMillis() - clearTime <= LOCK_TIME) {
            return false;
        }

        clearTime = Long.MAX_VALUE;
        return true;
    }
}
