/*
 * Shows one decoded barcode result and the actions for it. newInstance puts the format, text,
 * timestamp and history flag into the arguments, and keeps the raw bytes and bitmap in plain
 * fields. onCreateView rebuilds a Result from both, finds the container views and calls
 * displayResult. displayResult stamps fresh scans with the current time, builds a ResultHandler
 * and passes everything to showResult, which fills the image, labels, contents and action buttons
 * and writes to history and the clipboard. Wi-Fi results can request permissions with request code
 * 3; onRequestPermissionsResult either redisplays the result or finishes the activity. Several
 * methods cast the host to BarcodeCaptureActivity, so the fragment needs that host.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fastqrscanner.analytics.Analytics;
import com.fastqrscanner.app.clipboard.ClipboardUtil;
import com.fastqrscanner.app.result.ResultButtonListener;
import com.fastqrscanner.app.result.ResultHandler;
import com.fastqrscanner.app.result.ResultHandlerFactory;
import com.fastqrscanner.app.result.WifiResultHandler;
import com.fastqrscanner.app.result.actions.ResultActionsHelper;
import com.fastqrscanner.client.history.HistoryManager;
import com.fastqrscanner.core.Result;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ParsedResultType;
import com.veldavo.qrcode.qrreader.scanner.R;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

import listener.FragmentResumeListener;

public class ResultFragment extends Fragment {

    /**
     * Root of the result views, found in onCreateView; showResult looks up every child view inside
     * it, so it must be set before displayResult runs.
     */
    View resultContainer;
    /**
     * Non-null only when the inflated layout contains layout_large; findFreeButton uses it to
     * choose the id offset for second-row buttons.
     */
    View largeLayout;
    Result result;
    Bitmap barcodeBitmap;
    /**
     * Set only by newInstance and not stored in the arguments; onCreateView passes it into the
     * rebuilt Result.
     */
    byte[] rawBytes;
    /**
     * Read from the arguments. When true, the stored timestamp is kept, no history item is added,
     * and a missing bitmap hides the image view.
     */
    boolean fromHistory;
    private FragmentResumeListener callback;

    /**
     * Returns null when result is null, so callers must check. The timestamp is always written, so
     * the default in onCreateView's getLong applies only when the arguments lack the key.
     */
    public static ResultFragment newInstance(Result result, Bitmap barcodeBitmap, boolean fromHistory, long timestamp) {
        ResultFragment rf = new ResultFragment();
        if (result != null) {
            Bundle args = new Bundle();
            rf.rawBytes = result.getRawBytes();
            rf.barcodeBitmap = barcodeBitmap;
            args.putSerializable("resultFormat", result.getBarcodeFormat());
            args.putString("resultText", result.getText());
            args.putLong("resultTimestamp", timestamp);
            args.putBoolean("fromhistory",fromHistory);
            rf.setArguments(args);
        }else
            rf = null;

        return rf;
    }

    /**
     * Find some button which we can add the action
     *
     * @param row1 the first row of buttons
     * @param row2 the second row of buttons
     * @return a free button, or null if none is left
     */
    public View findFreeButton(ViewGroup row1, ViewGroup row2) {
        // Second-row buttons get their index plus this offset as their id, e.g. index 1 in row2
        // becomes id 5 on the normal layout and 8 on the large one.
        int landscapeOffset;
        if (largeLayout != null)
            landscapeOffset = 7;
        else
            landscapeOffset = 4;

        View button;
        View result = null;

        // The first INVISIBLE child is taken and made VISIBLE, so the next call skips it. After
        // hideButtons this fills row1 from left to right, and each button's id is its index.
        for (int buttonIndex = 0; buttonIndex < row1.getChildCount(); buttonIndex++) {
            button = row1.getChildAt(buttonIndex);
            if (button != null && button.getVisibility() == View.INVISIBLE) {
                button.setVisibility(View.VISIBLE);
                button.setId(buttonIndex);
                result = button;
                break;
            }
        }

        // Row2 is searched only when row1 has no free child left. The row is made visible because
        // hideButtons leaves it GONE.
        if (result == null) {
            for (int buttonIndex = 0; buttonIndex < row2.getChildCount(); buttonIndex++) {
                button = row2.getChildAt(buttonIndex);
                if (button != null && button.getVisibility() == View.INVISIBLE) {
                    row2.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setId(buttonIndex + landscapeOffset);
                    result = button;
                    break;
                }
            }
        }

        // Null when both rows are full; showResult then skips the remaining handler buttons.
        return result;
    }


    /**
     * Reads the Result built in onCreateView, so it must run after resultContainer and largeLayout
     * are assigned. onRequestPermissionsResult calls it again after a grant.
     */
    public void displayResult() {

        Result rawResult = getResult();
        Bitmap barcodeBitmap = getBitmap();

        // Only new scans get the current time; history entries keep the timestamp they were saved
        // with. The time is set only while the fragment is attached to an activity.
        if (!fromHistory) {
            long timestamp = System.currentTimeMillis();

            if (getActivity() != null)
                rawResult.setTimestamp(timestamp);
        }

        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
                getActivity(), rawResult);

        // For Wi-Fi results the handler gets a callback that shows an indefinite Snackbar. Its
        // button requests WifiResultHandler.PERMISSIONS with request code 3, on API 23 and above
        // only.
        if (resultHandler.getType() == ParsedResultType.WIFI) {
            WifiResultHandler wifiHandler = (WifiResultHandler) resultHandler;
            wifiHandler.permissionCallback = new WifiResultHandler.PermissionRequestCallback() {
                @Override
                public void onPermissionRequired() {
                    // Show permission rationale
                    View.OnClickListener whenDeniedListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                requestPermissions(WifiResultHandler.PERMISSIONS, 3);
                        }
                    };

                    // Casts the host, so the fragment must be hosted by BarcodeCaptureActivity.
                    BarcodeCaptureActivity activity = (BarcodeCaptureActivity) getActivity();
                    View coordinatorLayout = activity.getTopLayout();


                    Snackbar.make(coordinatorLayout, R.string.permission_camera_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, whenDeniedListener)
                            .show();

                }
            };
        }


        // Display the result
        showResult(rawResult, resultHandler, barcodeBitmap);
    }

    /**
     * Adds the item at order 1 and always shows it in the action bar; onOptionsItemSelected
     * handles it through ourads_menu.
     */
    public void addOurAdsItem(Menu menu) {
        MenuItem ourAds = menu.add(Menu.NONE, R.id.ourads_menu, 1, "");
        ourAds.setIcon(R.drawable.moreappstop);
        ourAds.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    void showResult(final Result rawResult, final ResultHandler resultHandler, Bitmap barcodeBitmap) {

        resultContainer.setVisibility(View.VISIBLE);

        ImageView barcodeImageView = (ImageView) resultContainer
                .findViewById(R.id.barcode_image_view);
        // Shows a placeholder icon when there is no bitmap; for history entries the image view is
        // removed from the layout instead.
        if (barcodeBitmap == null) {
            barcodeImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.no_codepreview_icon));

            if (fromHistory) {
                barcodeImageView.setVisibility(View.GONE);
            }
        } else {
            barcodeImageView.setImageBitmap(barcodeBitmap);
        }


        // Only new scans are recorded, so opening an entry from history does not add it a second
        // time.
        if (!fromHistory) {
            historyManager.addHistoryItem(rawResult, resultHandler);
        }

        TextView formatTextView = (TextView) resultContainer.findViewById(R.id.format_text_view);
        // The format and type texts each end with ", " as a separator.
        formatTextView.setText(rawResult.getBarcodeFormat().toString() + ", ");

        TextView typeTextView = (TextView) resultContainer.findViewById(R.id.type_text_view);
        typeTextView.setText(resultHandler.getType().toString() + ", ");

        ImageView typeIconView = (ImageView) resultContainer.findViewById(R.id.history_type_icon);
        typeIconView.setImageResource(resultHandler.getTypeIcon());

        TextView typeTextDescriptionView = (TextView) resultContainer.findViewById(R.id.history_type_text_view);
        typeTextDescriptionView.setText(resultHandler.getTypeLabel());

        // Uses a medium date with a short time, in the configuration's locale.
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, getResources().getConfiguration().locale);
        TextView timeTextView = (TextView) resultContainer.findViewById(R.id.time_text_view);
        timeTextView.setText(formatter.format(new Date(rawResult.getTimestamp())));

        TextView metaTextView = (TextView) resultContainer.findViewById(R.id.meta_text_view);
        View metaTextViewLabel = resultContainer.findViewById(R.id.meta_text_view_label);
        // The metadata view and its label are always hidden here.
        metaTextView.setVisibility(View.GONE);
        metaTextViewLabel.setVisibility(View.GONE);

        TextView contentsTextView = (TextView) resultContainer.findViewById(R.id.contents_text_view);
        final CharSequence displayContents = resultHandler.getDisplayContents();

        // Logs the result type for every shown result; ISBN and PRODUCT results also log their
        // contents.
        Analytics.getInstance().logEvent(this.getActivity().getApplicationContext(), "scantype", resultHandler.getType().toString());

        if (resultHandler.getType() == ParsedResultType.ISBN
                || resultHandler.getType() == ParsedResultType.PRODUCT) {
            Analytics.getInstance().logEvent(this.getActivity().getApplicationContext(), "BARCODE", "" + displayContents);

        }


        // URI results are underlined and open on click through setLinkText; other types are shown
        // as plain text.
        if (resultHandler.getType() == ParsedResultType.URI) {
            setLinkText(displayContents, contentsTextView);
        } else {
            contentsTextView.setText(displayContents);
        }

        // Starts at 26sp and shrinks by 1sp for every 4 characters, down to 20sp. An 8-character
        // text gives 26 - 2 = 24sp; a 40-character text gives 16, which is raised to 20sp.
        int scaledSize = Math.max(20, 26 - displayContents.length() / 4);
        contentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaledSize);

        TextView supplementTextView = (TextView) resultContainer
                .findViewById(R.id.contents_supplement_text_view);
        // Cleared before ResultActionsHelper.bind can fill it again for this result.
        supplementTextView.setText("");
        supplementTextView.setOnClickListener(null);

        ViewGroup resultButtonView = (ViewGroup) resultContainer
                .findViewById(R.id.result_button_view);
        ViewGroup row1 = (ViewGroup) resultContainer
                .findViewById(R.id.row1);
        ViewGroup row2 = (ViewGroup) resultContainer
                .findViewById(R.id.row2);
        resultButtonView.requestFocus();

        // Every button is hidden first, then handler button x is put on the next free view.
        // ResultButtonListener gets x, so a click runs the handler's action x whatever id the view
        // got.
        hideButtons(row1, row2);
        for (int x = 0; x < resultHandler.getButtonCount(); x++) {
            View freeButton = findFreeButton(row1, row2);

            if (freeButton != null) {
                freeButton.setOnClickListener(new ResultButtonListener(resultHandler, x));
                ((ImageView) freeButton.findViewById(R.id.icon)).setImageResource(resultHandler.getButtonIcon(x));
                ((TextView) freeButton.findViewById(R.id.label)).setText(resultHandler.getButtonText(x));
            }
        }


        // Supplementary actions are bound only on API 15 and above; the callback takes no action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ResultActionsHelper.bind(supplementTextView,
                    resultHandler.getParsedResult(), historyManager, getActivity(),
                    new ResultActionsHelper.ResultActionCallback() {
                        @Override
                        public void onAction(String text, int typeResultHandler) {

                        }
                    });
        }

        // Copy to clipboard
        if (!resultHandler.areContentsSecure() &&
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("g_preferences_copy_to_clipboard", true)) {
            ClipboardUtil.copyText(displayContents, getActivity());
            Toast.makeText(getActivity(), R.string.result_toast_clipboard_worning,Toast.LENGTH_LONG).show();

        }

    }


    /**
     * Underlines the whole text and falls back to plain text if any exception is thrown. A click
     * opens the text as an ACTION_VIEW URI.
     */
    void setLinkText(final CharSequence linkText, TextView contentsTextView) {
        try {
            SpannableString spannable = new SpannableString(linkText);
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
            contentsTextView.setText(spannable);
        } catch (Exception e) {
            contentsTextView.setText(linkText);
        }

        contentsTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText.toString()));
                // Security and no-activity failures both go to ResultHandler.handleIntentFailure
                // with the intent and the link text.
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    getActivity().startActivity(intent);
                } catch (SecurityException e) {
                    ResultHandler.handleIntentFailure(getActivity(), intent, linkText.toString());
                } catch (ActivityNotFoundException e) {
                    ResultHandler.handleIntentFailure(getActivity(), intent, linkText.toString());
                }
            }

        });
    }

    /**
     * Created and initialised in onCreate; any exception there is swallowed.
     */
    private HistoryManager historyManager;

    public Result getResult() {
        return result;
    }

    /**
     * Row1 buttons become INVISIBLE and keep their space, while row2 is collapsed to GONE and its
     * buttons hidden. INVISIBLE is the free marker that findFreeButton looks for.
     */
    public void hideButtons(ViewGroup row1, ViewGroup row2) {

        for (int buttonIndex = 0; buttonIndex < row1.getChildCount(); buttonIndex++) {
            View button = row1.getChildAt(buttonIndex);


            if (button != null) {
                button.setVisibility(View.INVISIBLE);
            }
        }

        for (int buttonIndex = 0; buttonIndex < row2.getChildCount(); buttonIndex++) {
            // Set inside the loop, so row2 is collapsed only when it has children.
            row2.setVisibility(View.GONE);
            View button = row2.getChildAt(buttonIndex);

            if (button != null) {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }


    public Bitmap getBitmap() {
        return barcodeBitmap;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host implements FragmentResumeListener, and is
        // cleared in onDetach.
        if (context instanceof FragmentResumeListener) {
            callback = (FragmentResumeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Needs the activity, which onCreate can use because the fragment is already attached.
            historyManager = new HistoryManager(getActivity());
            historyManager.init();
        } catch (Exception ex) {
            // ignored
        }
    }


    /**
     * Inflates the result menu and then adds the ads item when the host reports it has one. The
     * host is cast to BarcodeCaptureActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.result, menu);

        BarcodeCaptureActivity activity = (BarcodeCaptureActivity) getActivity();

        if (activity.hasOurAds()) {
            addOurAdsItem(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Filled by the host's attacheNativeAd in onCreateView and emptied in onDestroyView.
     */
    ViewGroup adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needs the arguments set by newInstance. The Result is rebuilt from them together with
        // the rawBytes field.
        Bundle bundle = getArguments();

        BarcodeFormat resultFormat = (BarcodeFormat) bundle.getSerializable("resultFormat");
        String resultText = bundle.getString("resultText");
        long resultTimeStamp = bundle.getLong("resultTimestamp", System.currentTimeMillis());
        result = new Result(resultText,
                rawBytes,
                resultFormat,
                resultTimeStamp);
        fromHistory = bundle.getBoolean("fromhistory");


        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        View fragmentRV = inflater.inflate(R.layout.fragment_result, container, false);


        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(
                getActivity(), R.drawable.actionbar_std_background));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.result_screen_title);
        // Both lookups must come before displayResult: showResult searches resultContainer, and
        // findFreeButton checks largeLayout.
        resultContainer = fragmentRV.findViewById(R.id.result_container);
        largeLayout = fragmentRV.findViewById(R.id.layout_large);

        // Show the result
        displayResult();

        adContainer = (ViewGroup) fragmentRV.findViewById(R.id.ad_native_container);
        BarcodeCaptureActivity activity = ((BarcodeCaptureActivity) getActivity());
        activity.attacheNativeAd(adContainer);

        return fragmentRV;
    }

    @Override
    public void onDestroyView() {
        // Removes the ad views added through attacheNativeAd, so the container no longer holds
        // them once the view is gone.
        adContainer.removeAllViews();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The no-ads item is consumed with no further action. The ads item invalidates the menu,
        // which makes onCreateOptionsMenu run again.
        if (id == R.id.noads_menu) {
            return true;
        } else if (id == R.id.ourads_menu) {
            getActivity().invalidateOptionsMenu();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 3 is the one used by the Wi-Fi request; all other codes go to the default handling.
        if (requestCode != 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If the first permission is granted, displayResult rebuilds the handler and shows the
        // result again.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            displayResult();
            return;
        }

        // Show error dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        };
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.wifi_permission_title)
                .setMessage(R.string.no_wifi_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    @Override
    public void onResume() {
        // Reports (true, 3) to the host each time the fragment resumes.
        super.onResume();
        // Nothing is notified if the host did not implement FragmentResumeListener.
        if (callback != null)
            callback.onFragmentResume(true, 3);
    }

    private static final Collection<ResultMetadataType> hiddenMetadataTypes =
          EnumSet.of(  ResultMetadataType.ISSUE_NUMBER,
                  ResultMetadataType.SUGGESTED_PRICE,
                  ResultMetadataType.ERROR_CORRECTION_LEVEL,
                  ResultMetadataType.POSSIBLE_COUNTRY);

}
