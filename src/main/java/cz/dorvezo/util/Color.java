/*
 * Scales the red, green and blue channels of a packed ARGB int by a percentage while keeping alpha
 * unchanged; darkening shrinks each channel, and lightening grows it and clamps at 255.
 */
package cz.dorvezo.util;

public final class Color {
    public static int makeColorDarker(int c, int darkerPercents) {
        int A = (c >> 24) & 0x00ff;

        float r = ((c >> 16) & 0x00ff);
        float g = ((c >> 8) & 0x00ff);
        float b = (c & 0x00ff);

        // Example: 20 percent gives a multiplier of 0.8, so a channel of 200 becomes 160.
        final float darkerMultiplier = 1.0f - (darkerPercents / 100.0f);

        r *= darkerMultiplier;
        g *= darkerMultiplier;
        b *= darkerMultiplier;

        // The float-to-int casts truncate, so a channel of 101 at 0.8 becomes 80.8 and is stored
        // as 80.
        c = (A << 24) | (((int) r) << 16) | (((int) g) << 8) | ((int) b);

        return c;
    }

    public static int makeColorLighter(int c, int lighterPercents) {
        final int A = (c >> 24) & 0x00ff;

        float r = ((c >> 16) & 0x00ff);
        float g = ((c >> 8) & 0x00ff);
        float b = (c & 0x00ff);

        // Example: 50 percent gives 1.5, so a channel of 100 becomes 150 and a channel of 200
        // becomes 300, which the checks below clamp to 255.
        final float lighterMultiplier = 1.0f + (lighterPercents / 100.0f);

        r *= lighterMultiplier;
        g *= lighterMultiplier;
        b *= lighterMultiplier;

        if (r > 255.0f) {
            r = 255.0f;
        }
        if (g > 255.0f) {
            g = 255.0f;
        }
        if (b > 255.0f) {
            b = 255.0f;
        }

        c = (A << 24) | (((int) r) << 16) | (((int) g) << 8) | ((int) b);

        return c;
    }
}
