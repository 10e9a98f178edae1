/*
 * Keeps the ids of three layout resources as int constants, readable by name.
 */
package app.ui;

public final class LayoutIds {
    public static final int mainLayoutId = R.layout.main_screen;
    public static final int settingsLayoutId = R.layout.settings_screen;
    public static final int itemLayoutId = R.layout.recycler_download_item;
}
