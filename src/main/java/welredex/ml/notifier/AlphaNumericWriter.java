package welredex.ml.notifier;

/**
 * Writes numbers in base 36 with the digits 0-9 and A-Z.
 */
public class AlphaNumericWriter
{
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // The value, most significant digit first, left-padded with '0' to width.
    public static String toString(int width, int value)
    {
        char[] digits = new char[width];
        for (int i = width - 1; i >= 0; i--) {
            digits[i] = DIGITS.charAt(value % 36);
            value /= 36;
        }
        return new String(digits);
    }
}
