package model;

/**
 * What a round counts beside its score; saved with it when the round ends.
 */
public class Stats {
    public float pausedTime;
    public float rise;
    public int clears;
    public int swaps;
}
