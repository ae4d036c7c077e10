package util;

public final class MessageUtils {
    /** The message, or fallback when the message is null or empty. */
    public static String orDefault(String message, String fallback) {
        return message == null || message.isEmpty() ? fallback : message;
    }
}
