/*
 * Shows scan history in a list and lets the user delete single entries. onResume reloads every
 * item from a HistoryManager into a HistoryAdapter and adds the count to the title captured in
 * onCreate. When there are no items it inserts a placeholder row with a null result. A long press
 * on a real row offers one delete entry whose menu item id is the row position, and selecting it
 * deletes that index from the manager and reloads.
 */
package com.veldavo.qrandbarcodescanner.ui.history;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fastqrscanner.client.history.HistoryItem;
import com.fastqrscanner.client.history.HistoryManager;
import com.veldavo.qrcode.qrreader.scanner.R;

public final class HistoryActivity extends ActionBarActivity {

    private static final String TAG = HistoryActivity.class.getSimpleName();

    private HistoryManager historyManager;
    private ArrayAdapter<HistoryItem> adapter;
    private CharSequence originalTitle;
    ListView mListView;
    ImageButton imageButton;
    String endDateString  = "05 27 19:00:00 GMT+02:00 2015";
    String startDateString = "05 12 00:00:00 GMT+03:00 2015";

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Rows with a null result, such as the placeholder, get no entry; the menu id carries the
        // row position to onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        if (position >= adapter.getCount() || adapter.getItem(position).getResult() != null) {
            menu.add(0, position, position, R.string.history_clear_one_history_text);
        }
    }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // The item id is the list position, which matches the manager's index because
            // reloadHistoryItems adds items in the order getHistoryItems yields them;
            // long-pressing the third row deletes index 2.
            int index = item.getItemId();
            historyManager.deleteHistoryItem(index);
            reloadHistoryItems();
            return true;
        }

        @Override
        protected void onResume () {
            super.onResume();
            reloadHistoryItems();
        }

        public void hideAddViews () {
        }

        public void addListenerOnButton () {
        }

        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            // The history menu is inflated only when there are items at the time the menu is
            // built.
            if (historyManager.hasHistoryItems()) {
                getMenuInflater().inflate(R.menu.history, menu);
            }
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            return super.onOptionsItemSelected(item);
        }


        @Override
        protected void onCreate (Bundle icicle){
            super.onCreate(icicle);
            setContentView(R.layout.activity_history);

            // Manager and adapter are created here, before onResume first calls
            // reloadHistoryItems, which needs both.
            historyManager = new HistoryManager(this);
            adapter = new HistoryAdapter(this);
            mListView = (ListView) findViewById(R.id.list);
            mListView.setAdapter(adapter);
            registerForContextMenu(mListView);
            // Taken before any reload appends a count, so the title reads as the original plus "
            // (3)" rather than stacking counts.
            originalTitle = getTitle();

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HistoryItem item = adapter.getItem(position);
                    if (item.getResult() != null) {
                    }
                }
            });
            addListenerOnButton();
        }


        private void reloadHistoryItems () {
            Iterable<HistoryItem> items = historyManager.getHistoryItems();
            adapter.clear();
            for (HistoryItem item : items) {
                adapter.add(item);
            }
            // The count is taken before the placeholder is added, so an empty history shows "(0)".
            setTitle(originalTitle + " (" + adapter.getCount() + ')');
            // Placeholder row shown while the history is empty
            if (adapter.isEmpty()) {
                adapter.add(new HistoryItem(null, null, null));
            }
        }

    }
