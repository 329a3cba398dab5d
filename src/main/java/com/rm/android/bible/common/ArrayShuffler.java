package com.rm.android.bible.common;

import java.util.Random;

/**
 * Shuffles int arrays in place.
 */
public class ArrayShuffler {
    private static final Random random = new Random();

    /**
     * Fisher-Yates: every order of the array is equally likely.
     */
    public static void shuffle(int[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }
}
