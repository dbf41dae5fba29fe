/*
 * Exercises the history through the running app in Robolectric. Each test starts with two QR
 * scans, first and then second, made by feeding camera frames and closing each result with back.
 * The tests open the history from the capture screen's menu or as HistoryActivity, then check the
 * count in the title and the row order, open a saved scan, delete one by long press and clear them
 * all. List rows exist only after layOut runs the main looper and lays the ListView out, so every
 * child lookup comes after it.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fastqrscanner.client.history.HistoryItem;
import com.google.zxing.BarcodeFormat;
import com.veldavo.qrandbarcodescanner.ui.history.HistoryActivity;
import com.veldavo.qrcode.qrreader.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private BarcodeCaptureActivity activity;

    /** Two scans through the app, each closed with back. */
    @Before
    public void setUp() throws Exception {
        activity = Frames.start();
        for (String text : new String[]{"first", "second"}) {
            Frames.scan(activity, text, BarcodeFormat.QR_CODE);
            // Back pops the result fragment, which empties the back stack and turns decoding on
            // again for the next frame.
            activity.onBackPressed();
        }
    }

    @Test
    public void historyListsScansNewestFirstAndOpensOneWithoutSavingItAgain() {
        ListView list = openHistory();
        assertEquals("History (2)", activity.getTitle().toString());
        assertEquals("second", text(list, 0));
        assertEquals("first", text(list, 1));

        // Position 1 is the older scan, first, since the list is newest first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("first", ((TextView) activity.findViewById(R.id.contents_text_view)).getText().toString());
        // A scan opened from history has no thumbnail, so the image view is gone; after back, the
        // count is still 2, so opening it saved nothing new.
        assertEquals(View.GONE, activity.findViewById(R.id.barcode_image_view).getVisibility());
        activity.onBackPressed();
        assertEquals("History (2)", activity.getTitle().toString());
    }

    @Test
    public void longPressDeletesThatScan() {
        ListView list = openHistory();
        deleteRow(list, 0);

        assertEquals("History (1)", activity.getTitle().toString());
        assertEquals("first", text(list, 0));
    }

    @Test
    public void clearAsksFirstAndLeavesThePlaceholderRow() {
        ListView list = openHistory();
        clickClear(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());

        clickClear(DialogInterface.BUTTON_POSITIVE);
        assertEquals("History (0)", activity.getTitle().toString());
        // One row remains: the placeholder, whose item carries no result, and long-pressing it
        // opens no dialog.
        assertEquals(1, list.getCount());
        assertNull(((HistoryItem) list.getItemAtPosition(0)).getResult());
        ShadowDialog.reset();
        list.showContextMenuForChild(list.getChildAt(0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void historyActivityListsScansAndDeletesOne() {
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.list);
        assertEquals("History (2)", history.getTitle().toString());

        // Row 1 is the older scan, so second is the one left.
        deleteRow(list, 1);
        assertEquals("History (1)", history.getTitle().toString());
        assertEquals("second", text(list, 0));
    }

    private ListView openHistory() {
        shadowOf(activity).clickMenuItem(R.id.menu_history);
        return layOut((ListView) activity.findViewById(R.id.list));
    }

    private void clickClear(int button) {
        shadowOf(activity).clickMenuItem(R.id.menu_history_clear_text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteRow(ListView list, int position) {
        list.showContextMenuForChild(list.getChildAt(position));
        // Item 0 of the long-press dialog is the delete choice.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        layOut(list);
    }

    private static ListView layOut(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // Exact 480x800 bounds give the ListView room to create row views for both scans.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.history_detail)).getText().toString();
    }
}
