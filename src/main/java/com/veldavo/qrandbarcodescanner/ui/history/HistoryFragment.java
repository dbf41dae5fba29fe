/*
 * Shows the scan history as a fragment. It lists items, deletes single entries through a
 * long-press menu, clears everything after confirmation, and opens an item's result in the host
 * activity. onCreateView sets up the action bar, the HistoryManager, the HistoryAdapter and click
 * handling. onResume then reloads the list and notifies the host through FragmentResumeListener
 * when the host implements it. Each reload rebuilds the adapter from the manager, sets the
 * activity title with the count, adds a placeholder row when the list is empty and asks for the
 * options menu to be rebuilt, whose clear entry exists only while history is non-empty.
 */
package com.veldavo.qrandbarcodescanner.ui.history;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fastqrscanner.client.history.HistoryItem;
import com.fastqrscanner.client.history.HistoryManager;
import com.veldavo.qrandbarcodescanner.ui.BarcodeCaptureActivity;
import com.veldavo.qrcode.qrreader.scanner.R;

import listener.FragmentResumeListener;

public class HistoryFragment extends Fragment {

    ListView listView;

    /**
     * Set in onAttach only if the host implements FragmentResumeListener and cleared in onDetach,
     * so it is null-checked before use.
     */
    FragmentResumeListener listener;

    private HistoryManager historyManager;
    private ArrayAdapter<HistoryItem> adapter;
    private CharSequence originalTitle;

    public static HistoryFragment newInstance(){
        return new HistoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof FragmentResumeListener){
            listener = (FragmentResumeListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // Rows with a null result, such as the placeholder, get no entry; the menu id carries the
        // row position.
        if (position >= adapter.getCount() || adapter.getItem(position).getResult() != null) {
            menu.add(0, position, position, R.string.history_clear_one_history_text);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the row position, which equals the manager index because reloads add items in
        // the manager's order; the third row deletes index 2.
        int index = item.getItemId();
        historyManager.deleteHistoryItem(index);
        reloadHistoryItems();
        return true;
    }

    private void reloadHistoryItems () {
        Iterable<HistoryItem> items = historyManager.getHistoryItems();
        adapter.clear();
        for (HistoryItem item : items) {
            adapter.add(item);
        }
        // The count is taken before the placeholder is added, so an empty history shows "(0)".
        getActivity().setTitle(originalTitle + " (" + adapter.getCount() + ')');
        // Placeholder row shown while the history is empty
        if (adapter.isEmpty()) {
            adapter.add(new HistoryItem(null, null, null));
        }
        // Rebuilt so the clear-history entry goes once the history is empty.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns true for any non-negative position, whether or not a result was shown; a negative
     * position returns false without touching the manager. When the item has a result, the host
     * must be a BarcodeCaptureActivity because of the cast.
     */
    public boolean showHistoryItem(int position) {
        boolean result = false;
        if (position >= 0) {
            HistoryItem historyItem = historyManager.getHistoryItem(position);
            if(historyItem.getResult() != null){
                ((BarcodeCaptureActivity)getActivity()).showResultFromHistory(historyItem.getResult());
            }
            result = true;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.actionbar_std_background));
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.screen_title_history);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Created here, before the first reload in onResume, which uses both.
        historyManager = new HistoryManager(getActivity());
        adapter = new HistoryAdapter(getActivity());
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        // The history title, so reloads append the count to it and never to a title that has one.
        originalTitle = getString(R.string.screen_title_history);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem item = adapter.getItem(position);
                // Clicks on the placeholder row do nothing because its result is null.
                if (item.getResult() != null) {
                    showHistoryItem(position);
                }
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again after each invalidateOptionsMenu in reloadHistoryItems, so the clear entry
        // follows the current history state.
        if (historyManager.hasHistoryItems()) {
            inflater.inflate(R.menu.history, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_history_clear_text:
                // The clear entry asks for confirmation first; the cancel button has no listener
                // and the dialog is cancelable.
                final AlertDialog.Builder clearScansDialog = new AlertDialog.Builder(getActivity());
                clearScansDialog.setMessage(R.string.msg_sure);
                clearScansDialog.setCancelable(true);
                clearScansDialog.setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clear, then reload so the list drops to the placeholder row,
                                // the title shows "(0)" and the menu loses the clear entry.
                                historyManager.clearHistory();
                                reloadHistoryItems();

                                dialog.dismiss();
                            }
                        }
                );
                clearScansDialog.setNegativeButton(
                        R.string.button_cancel,
                        null
                );
                clearScansDialog.show();
                break;
            default:
                break;
        }
        // Every item, whether handled or not, is also passed to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume makes the list match the manager's current contents; the
        // listener gets true and 2 on every resume.
        reloadHistoryItems();
        if(listener != null)
            listener.onFragmentResume(true, 2);
    }
}
