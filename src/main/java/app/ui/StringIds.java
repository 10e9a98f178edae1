/*
 * Keeps the ids of two string resources and one style resource as constants.
 */
package app.ui;

public final class StringIds {
    public static final int titleStringId = R.string.title;
    public static final int messageStringId = R.string.message;
    public static final int dialogTheme = R.style.dialogTheme;
}
