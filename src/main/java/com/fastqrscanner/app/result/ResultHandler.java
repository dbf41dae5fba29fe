/*
 * Describes one parsed scan to the result screen and carries out its button actions. The type
 * label and icon are looked up by the ParsedResultType ordinal. Buttons are numbered by their
 * position on screen, and action() maps a position to one of the OPEN, SHARE or web-search slots
 * that BUTTON_TEXTS, BUTTON_ICONS and handleButtonPress share. Each action builds an intent and
 * hands it to startOrReport, which shows a toast when no app can take it.
 */
package com.fastqrscanner.app.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.URIParsedResult;
import com.veldavo.qrcode.qrreader.scanner.R;

/**
 * What a parsed result shows and the actions its buttons offer: every kind can be shared and
 * searched on the web, and a URL can first be opened.
 */
public class ResultHandler {

    // In ParsedResultType's order.
    private static final int[] TYPE_LABELS = {R.string.type_addressbook, R.string.type_email,
            R.string.type_product, R.string.type_uri, R.string.type_text, R.string.type_geo,
            R.string.type_tel, R.string.type_sms, R.string.type_calendar, R.string.type_wifi,
            R.string.type_isbn, R.string.type_vin};
    private static final int[] TYPE_ICONS = {R.drawable.type_addressbook, R.drawable.type_email,
            R.drawable.type_product, R.drawable.type_uri, R.drawable.type_text, R.drawable.type_geo,
            R.drawable.type_tel, R.drawable.type_sms, R.drawable.type_calendar, R.drawable.type_wifi,
            R.drawable.type_isbn, R.drawable.type_vin};

    /**
     * Slots into BUTTON_TEXTS and BUTTON_ICONS; slot 2, web search, has no constant and is the
     * switch's default.
     */
    private static final int OPEN = 0;
    private static final int SHARE = 1;
    private static final int[] BUTTON_TEXTS = {R.string.button_open, R.string.button_share, R.string.button_web_search};
    private static final int[] BUTTON_ICONS = {R.drawable.button_open, R.drawable.button_share, R.drawable.button_web_search};

    protected final Activity activity;
    private final ParsedResult parsedResult;

    public ResultHandler(Activity activity, ParsedResult parsedResult) {
        this.activity = activity;
        this.parsedResult = parsedResult;
    }

    public ParsedResultType getType() {
        return parsedResult.getType();
    }

    public ParsedResult getParsedResult() {
        return parsedResult;
    }

    public CharSequence getDisplayContents() {
        return parsedResult.getDisplayResult();
    }

    public int getTypeLabel() {
        // The index is the enum ordinal, so each ParsedResultType constant needs its row at the
        // same position.
        return TYPE_LABELS[getType().ordinal()];
    }

    public int getTypeIcon() {
        return TYPE_ICONS[getType().ordinal()];
    }

    public boolean areContentsSecure() {
        return false;
    }

    /**
     * A URL gets Open, Share and Web search; every other kind gets Share and Web search.
     */
    public int getButtonCount() {
        return getType() == ParsedResultType.URI ? 3 : 2;
    }

    public int getButtonIcon(int index) {
        return BUTTON_ICONS[action(index)];
    }

    public int getButtonText(int index) {
        return BUTTON_TEXTS[action(index)];
    }

    public void handleButtonPress(int index) {
        // The display text, not the raw scan, is what gets shared, searched and named in the
        // failure toast.
        String contents = getDisplayContents().toString();
        Intent intent;
        switch (action(index)) {
            case OPEN:
                // The cast holds because action() yields OPEN only for a URI result.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((URIParsedResult) parsedResult).getURI()));
                break;
            case SHARE:
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, contents);
                break;
            default: // Web search
                intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, contents);
                break;
        }
        startOrReport(activity, intent, contents);
    }

    /** Starts the intent, or tells the user that no app takes it. */
    public static void startOrReport(Activity activity, Intent intent, String text) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            handleIntentFailure(activity, intent, text);
        }
    }

    /** Only a URL has the Open button, so the other kinds' buttons start at Share. */
    private int action(int index) {
        // Example: for a text result, index 0 maps to 1 (Share) and index 1 to 2 (web search); for
        // a URL, index 0 is Open.
        return getType() == ParsedResultType.URI ? index : index + SHARE;
    }

    public static void handleIntentFailure(Activity activity, Intent intent, String text) {
        Toast.makeText(activity, activity.getString(R.string.msg_intent_failed, text), Toast.LENGTH_LONG).show();
    }
}
