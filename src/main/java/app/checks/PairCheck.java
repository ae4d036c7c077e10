/*
 * Single-method contract deciding whether the two given strings, mac1 and mac2, match.
 */
package app.checks;

public interface PairCheck {
    boolean matches(String mac1, String mac2);
}
