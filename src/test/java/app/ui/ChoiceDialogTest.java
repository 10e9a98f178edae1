/*
 * Checks two dialogs on a live ScreenActivity. The first is the loading dialog BaseView shows
 * while a request to a LocalServer is pending, which closes on a reply and also on a failure. The
 * second is ChoiceDialog in its NO, CHECKBOX and RADIO modes. Each ChoiceDialog test builds rows
 * the caller keeps, clicks rows and buttons, and checks both the views and the caller's row data.
 * The listener's calls go into reports, so one list shows the order and arguments of every report.
 */
package app.ui;

import static com.bririvan.appstore.StoreTestSupport.layoutAll;
import static com.bririvan.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.LocalServer;
import app.http.method.HttpMethod;
import app.mvp.Screens.ScreenActivity;
import app.mvp.Screens.ScreenPresenter;
import app.ui.choice.ChoiceAdapter;
import app.ui.choice.ChoiceDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The loading dialog BaseView shows during a request, and the choice dialog's rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceDialogTest {
    private ActivityController<ScreenActivity> controller;
    private LocalServer server;
    private ScreenActivity activity;
    /**
     * Each listener call, as "selected position tag".
     */
    private final List<String> reports = new ArrayList<>();

    /** An option row as a caller makes one. */
    static class Option extends ChoiceAdapter.OptionItem {
        /**
         * A row with the given text and mode, bound with the shared item layout.
         */
        Option(String text, ChoiceAdapter.CheckMode type) {
            ChoiceAdapter.ItemData data = new ChoiceAdapter.ItemData();
            data.text = text;
            data.type = type;
            setData(data);
            setLayoutId(LayoutIds.itemLayoutId);
        }
    }

    @Before
    public void setUp() {
        // Each test gets a freshly set-up activity, which tearDown destroys.
        controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void loadingDialogShowsWhileARequestRunsAndHidesOnTheReply() throws Exception {
        // The handler reads the server field only when a request arrives, after the field is
        // assigned. It blocks on the gate, so the request stays pending while the dialog is
        // checked.
        server = new LocalServer((exchange, seen) -> {
            server.awaitGate();
            LocalServer.reply(exchange, 200, "{\"code\":0,\"data\":1}");
        });
        try {
            ScreenPresenter presenter = activity.presenter();
            // Request code 1 with the trailing flag true. The dialog is shown through the main
            // looper, hence the idle below.
            presenter.model().requestHttp(server.url("/hold"), HttpMethod.GET, presenter, 1, null, new HashMap<String, String>(), true);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog loading = presenter.view().loading();
            assertTrue(loading.isShowing());
            TextView message = loading.findViewById(ViewIds.headerText);
            assertEquals(activity.getString(com.bririvan.appstore.R.string.loading), message.getText().toString());

            // Releasing the gate lets the reply through. Its data value 1 reaches resposeContent
            // as the content, logged at index 1.
            server.gate.countDown();
            waitUntil("reply hides the dialog", () -> !loading.isShowing());
            assertEquals(1, presenter.call("resposeContent", 1)[1]);

            // a failure hides it too
            server.stop();
            // With the server stopped, the request fails, yet the dialog still shows at once and
            // then hides.
            presenter.model().requestHttp(server.url("/gone"), HttpMethod.GET, presenter, 2, null, new HashMap<String, String>(), true);
            assertTrue(loading.isShowing());
            waitUntil("failure hides the dialog", () -> !loading.isShowing());
        } finally {
            // Runs even when the server was already stopped above, so a second stop must do no
            // harm.
            server.stop();
        }
    }

    /**
     * Builds a titled dialog with buttons, shows it, idles the looper, and then lays out the whole
     * list so that every row has a view.
     */
    private ChoiceDialog show(ChoiceAdapter.CheckMode mode, ArrayList<ChoiceAdapter.Item> rows) {
        ChoiceDialog.Builder builder = new ChoiceDialog.Builder();
        builder.setAdapter(new ChoiceAdapter(rows));
        builder.checkMode = mode;
        builder.showButtons = true;
        builder.title = "Pick";
        builder.listener = (selected, position, tag, dialog) -> reports.add(selected + " " + position + " " + tag);
        ChoiceDialog dialog = builder.build(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        layoutAll(list(dialog));
        return dialog;
    }

    private static RecyclerView list(Dialog dialog) {
        return dialog.findViewById(ViewIds.recyclerView);
    }

    /**
     * An id of 0 returns the row itself rather than a child.
     */
    private static View row(Dialog dialog, int index, int id) {
        View row = list(dialog).getChildAt(index);
        return id == 0 ? row : row.findViewById(id);
    }

    private static ArrayList<ChoiceAdapter.Item> rows(ChoiceAdapter.CheckMode type) {
        return new ArrayList<>(Arrays.asList(new Option("red", type), new Option("green", type), new Option("blue", type)));
    }

    @Test
    public void rowsAndButtonsReportToTheListener() {
        ArrayList<ChoiceAdapter.Item> options = rows(ChoiceAdapter.CheckMode.NO);
        // The row data's textColor becomes the text view's color.
        options.get(1).getData().textColor = Color.RED;
        ChoiceDialog dialog = show(ChoiceAdapter.CheckMode.NO, options);
        assertEquals("Pick", ((TextView) dialog.findViewById(ViewIds.title)).getText().toString());
        assertEquals("green", ((TextView) row(dialog, 1, ViewIds.optionText)).getText().toString());
        assertEquals(Color.RED, ((TextView) row(dialog, 1, ViewIds.optionText)).getCurrentTextColor());
        assertEquals(View.GONE, row(dialog, 1, ViewIds.checkBox).getVisibility());
        // a holder bound again for a row with a non-zero visibility shows its extra view
        assertEquals(View.GONE, row(dialog, 0, ViewIds.optionExtraView).getVisibility());
        // A non-zero visibility takes effect only after the adapter is notified and the list is
        // laid out again.
        options.get(0).getData().visibility = 1;
        list(dialog).getAdapter().notifyDataSetChanged();
        layoutAll(list(dialog));
        assertEquals(View.VISIBLE, row(dialog, 0, ViewIds.optionExtraView).getVisibility());

        // In NO mode, a row click reports at once with its position, for example "[] 2 null".
        // Confirm reports position 1 and leaves the dialog open. Cancel reports -1 and closes it.
        row(dialog, 2, 0).performClick();
        dialog.findViewById(ViewIds.confirmButton).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ViewIds.cancelButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("[] 2 null", "[] 1 null", "[] -1 null"), reports);
    }

    @Test
    public void checkboxAndRadioToggleTheCallersRows() {
        ArrayList<ChoiceAdapter.Item> boxes = rows(ChoiceAdapter.CheckMode.CHECKBOX);
        ChoiceDialog dialog = show(ChoiceAdapter.CheckMode.CHECKBOX, boxes);
        // A click on the row and a click on its checkbox both toggle it. The state is written
        // through to the caller's data, as boxes.get(2) shows.
        row(dialog, 0, 0).performClick();
        row(dialog, 2, ViewIds.checkBox).performClick();
        layoutAll(list(dialog));
        assertTrue(((CheckBox) row(dialog, 0, ViewIds.checkBox)).isChecked());
        assertTrue(boxes.get(2).getData().checked);
        // A second click unchecks row 0. Row clicks in CHECKBOX mode report nothing, so the only
        // report is the confirm: selected [2], position 1.
        row(dialog, 0, 0).performClick();
        dialog.findViewById(ViewIds.confirmButton).performClick();
        assertEquals(Arrays.asList("[2] 1 null"), reports);
        dialog.dismiss();

        // RADIO: one row at a time, the last row included
        ArrayList<ChoiceAdapter.Item> radios = rows(ChoiceAdapter.CheckMode.RADIO);
        dialog = show(ChoiceAdapter.CheckMode.RADIO, radios);
        // A click on the last row selects its radio button.
        row(dialog, 2, 0).performClick();
        layoutAll(list(dialog));
        assertTrue(((RadioButton) row(dialog, 2, ViewIds.radioButton)).isChecked());
        // Selecting row 0 clears row 2, both in the caller's data and on screen.
        row(dialog, 0, ViewIds.radioButton).performClick();
        layoutAll(list(dialog));
        assertTrue(radios.get(0).getData().checked);
        assertFalse(radios.get(2).getData().checked);
        assertFalse(((RadioButton) row(dialog, 2, ViewIds.radioButton)).isChecked());
        dialog.findViewById(ViewIds.confirmButton).performClick();
        // Index 1 means the RADIO row clicks reported nothing either; only the two confirms were
        // reported.
        assertEquals("[0] 1 null", reports.get(1));
        dialog.dismiss();
    }
}
