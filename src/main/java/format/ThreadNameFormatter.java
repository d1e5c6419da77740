package format;

public final class ThreadNameFormatter {
    /**
     * The prefix followed by the number, such as BelneNexAppLogThread-1.
     */
    public static String format(int number, String prefix) {
        return prefix + number;
    }
}
