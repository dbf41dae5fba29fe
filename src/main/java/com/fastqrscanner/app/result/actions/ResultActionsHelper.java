/*
 * Fills the supplement text view for a result. Only product and ISBN results get an underlined
 * link; other kinds leave the view untouched. Tapping the link opens a shopping search URL for the
 * display text through ResultHandler.startOrReport, then reports the code and the action's ordinal
 * to the callback.
 */
package com.fastqrscanner.app.result.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.fastqrscanner.app.result.ResultHandler;
import com.fastqrscanner.client.history.HistoryManager;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.veldavo.qrcode.qrreader.scanner.R;

import app.scan.result.ResultAction;

/**
 * Binds the supplement view to the action a result offers: a product or ISBN code gets a link
 * that searches the web for it; other kinds get none.
 */
public final class ResultActionsHelper {

    public interface ResultActionCallback {
        void onAction(String text, int typeResultHandler);
    }

    private static final String PRODUCT_SEARCH_URL = "https://www.google.com/search?tbm=shop&q=";

    public static void bind(TextView supplementView, ParsedResult parsedResult, HistoryManager historyManager,
                            final Activity activity, final ResultActionCallback callback) {
        ParsedResultType type = parsedResult.getType();
        final ResultAction action = type == ParsedResultType.PRODUCT || type == ParsedResultType.ISBN
                ? ResultAction.PRODUCT_SEARCH_LINK : ResultAction.NONE;
        // Returns before touching the view, so any text or click listener it already had stays.
        if (action == ResultAction.NONE) {
            return;
        }
        final String code = parsedResult.getDisplayResult();
        SpannableString link = new SpannableString(activity.getString(R.string.product_search_link, code));
        link.setSpan(new UnderlineSpan(), 0, link.length(), 0);
        supplementView.setText(link);
        supplementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes the code for the query string; digits pass through unchanged,
                // so 5901234123457 ends the URL as q=5901234123457.
                ResultHandler.startOrReport(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(PRODUCT_SEARCH_URL + Uri.encode(code))), code);
                // The callback runs even when startOrReport showed the failure toast instead of
                // opening the page.
                callback.onAction(code, action.ordinal());
            }
        });
    }
}
