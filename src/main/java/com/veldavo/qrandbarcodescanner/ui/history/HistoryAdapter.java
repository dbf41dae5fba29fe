/*
 * Turns each HistoryItem into a row built from history_list_item. For an item with a result, a
 * handler from ResultHandlerFactory supplies the row title and icon, and the result text becomes
 * the detail. An item with a null result, as the history screens add when empty, shows the
 * empty-history strings and leaves the icon unchanged. The context passed in must be an Activity,
 * because it is cast to one for the factory.
 */
package com.veldavo.qrandbarcodescanner.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fastqrscanner.client.history.HistoryItem;
import com.fastqrscanner.app.result.ResultHandler;
import com.fastqrscanner.app.result.ResultHandlerFactory;
import com.fastqrscanner.core.Result;
import com.veldavo.qrcode.qrreader.scanner.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

final class HistoryAdapter extends ArrayAdapter<HistoryItem> {

  private final Context context;

  HistoryAdapter(Context context) {
    // Backed by a new empty list, so rows arrive only through add calls from the owning screen.
    super(context, R.layout.history_list_item, new ArrayList<HistoryItem>());
    this.context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    // A recycled view is reused only if it is a LinearLayout; anything else, including null, is
    // inflated fresh without being attached to parent.
    if (convertView instanceof LinearLayout) {
      view = convertView;
    } else {
      view = LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false);
    }

    String title;
    String detail;
    Result result = getItem(position).getResult();
    ResultHandler resultHandler = null;
    if (result != null) {
        resultHandler = ResultHandlerFactory.makeResultHandler((Activity)context, result);
        title = context.getString(resultHandler.getTypeLabel());
        DateFormat dateInstance = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        long timeStamp = result.getTimestamp();
        dateInstance.format(new Date(timeStamp));

      detail = result.getText();
    } else {
      Resources res = getContext().getResources();
      title = res.getString(R.string.history_empty);
      detail = res.getString(R.string.history_empty_detail);
    }

    ((TextView) view.findViewById(R.id.history_title)).setText(title);
    ((TextView) view.findViewById(R.id.history_detail)).setText(detail);
    // Only rows with a handler set the icon; the placeholder row leaves the icon view as it is.
    if(resultHandler != null){
        ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
        iconImageView.setImageResource(resultHandler.getTypeIcon());
    }
    return view;
  }

}
