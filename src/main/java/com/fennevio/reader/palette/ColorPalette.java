package com.fennevio.reader.palette;

/**
 * Opaque placeholder colours for books whose cover is not shown (yet).
 */
public class ColorPalette {

    private static final int[] COLORS = {
            0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A,
            0xFFEF6C00, 0xFF00838F, 0xFF4E342E, 0xFF37474F
    };

    /**
     * The same number always gives the same colour; negative numbers, such as hash codes, too.
     */
    public static int pickColor(int number) {
        return COLORS[Math.abs(number % COLORS.length)];
    }
}
