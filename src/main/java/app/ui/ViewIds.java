/*
 * Re-exports eleven ids from this package's R.id as public static final int fields, each under the
 * same name as its resource, so other code can refer to them through one class.
 */
package app.ui;

/**
 * Gathers the view ids that the choice dialog and its rows look up.
 */
public final class ViewIds {
    public static final int optionExtraView = R.id.optionExtraView;
    public static final int checkBox = R.id.checkBox;
    public static final int radioButton = R.id.radioButton;
    public static final int optionText = R.id.optionText;
    public static final int headerText = R.id.headerText;
    public static final int cancelButton = R.id.cancelButton;
    public static final int confirmButton = R.id.confirmButton;
    public static final int dialogContent = R.id.dialogContent;
    public static final int recyclerView = R.id.recyclerView;
    public static final int title = R.id.title;
    public static final int buttonBar = R.id.buttonBar;
}
