package com.blokk.game;

/**
 * The four block styles, each a pair {color, flipped} of 0 or 1.
 */
public final class Shapes {
    private static final int[][] PAIRS = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};

    private Shapes() {
    }

    public static int[] pick(int index) {
        return PAIRS[index];
    }

    public static boolean flag(int value) {
        return value != 0;
    }
}
