package model;

/**
 * The score bar: it slides in from the top when play starts and out again when the round ends.
 */
public class Panel extends Rect {
    public Panel(float x, float y, float width, float height) {
        super(x, y, width, height, "");
    }
}
