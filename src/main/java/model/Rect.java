package model;

/**
 * An area of the 480×800 world, with the name that a button shows on it.
 */
public class Rect {
    public float x;
    public float y;
    public float width;
    public float height;
    public String name;

    public Rect(float x, float y, float width, float height, String name) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.name = name;
    }
}
