/*
 * Shows the programs of a remote server in a list, plays the one the user taps, and shows each
 * visible row's current title. A subclass supplies the layout and a ProgramAdapter and calls
 * initList, which starts LoadProgramsTask. That task fetches the playing program's id and the
 * program list over HTTP from serverIp. It then attaches the adapter and starts an EpgThread for
 * the rows on screen. Play requests run on a HandlerThread that exists only between onStart and
 * onStop. filterPrograms and findCurrentProgram read the same shared programs list, locking on it
 * as the load task does.
 */
package cn.t101.prclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.t101.http.HttpUtil;

public abstract class ProgramListActivity extends Activity {

    /**
     * One row of the list; nowTitle is written by EpgThread on a background thread and read on the
     * UI thread only after refreshRunnable runs.
     */
    protected class ProgramItem {
        int id;
        String number;
        String name;
        String nowTitle;
        boolean scrambled;
        boolean locked;
    }

    /**
     * Fetches the current title for a fixed snapshot of items; refreshEpg keeps at most one such
     * thread polling by cancelling the old one first.
     */
    private class EpgThread extends Thread {
        private volatile boolean keepRunning = true;
        private ProgramItem[] programs;

        EpgThread(ProgramItem[] programs) {
            this.programs = programs;
        }

        /**
         * The flag is checked before each item and each round, and the interrupt cuts a pending
         * sleep short.
         */
        public void cancel() {
            keepRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            int retry = 3;
            boolean epgAvailable = false;
            // Runs at most three rounds: the tests see retry as 3, 2 and 1 and pass, then see 0
            // and stop.
            while (keepRunning && (retry-- > 0)) {
                for (int i = 0; i < programs.length && keepRunning; i++) {
                    ProgramItem item = programs[i];
                    String content = HttpUtil.getText("http://" + serverIp + ":8089/dtvepg/"
                            + item.id);
                    // A null or empty reply keeps the item's old title, and a bad reply for one
                    // item does not stop the others.
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONObject json = new JSONObject(content);
                            item.nowTitle = json.getString("now");
                            epgAvailable = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Wait 2 seconds between rounds.
                    sleep(2000);
                } catch (InterruptedException e) {
                    // Keep looping.
                }
            }
            // The adapter is redrawn once, at the end, if any title parsed in any round; a thread
            // cancelled after some successes still posts it.
            if (epgAvailable) {
                runOnUiThread(refreshRunnable);
            }
        }

    }

    /**
     * Makes two requests in order and returns 0 only when the program list parsed fully, otherwise
     * -1.
     */
    private class LoadProgramsTask extends AsyncTask<Integer, Integer, Integer> {

        private int currentIndex;

        @Override
        protected Integer doInBackground(Integer... params) {
            // Get current program id;
            String json = HttpUtil.getText("http://" + serverIp + ":8089/currentprogram");
            // If this request or its parsing fails, currentId keeps its previous value.
            if (null != json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    currentId = obj.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            json = HttpUtil.getText("http://" + serverIp + ":8089/programlist");
            if (null != json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    int len = arr.length();
                    // A fresh list replaces the field before it is filled; SearchTask and
                    // findCurrentProgram lock on it while reading.
                    programs = new ArrayList<ProgramItem>();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonProgram = (JSONObject) arr.get(i);
                        ProgramItem item = new ProgramItem();
                        item.id = jsonProgram.getInt("id");
                        item.number = jsonProgram.getString("number");
                        item.name = jsonProgram.getString("name");
                        item.scrambled = jsonProgram.getBoolean("scramble");
                        item.locked = jsonProgram.getBoolean("lock");
                        synchronized (programs) {
                            programs.add(item);
                        }
                        // currentIndex is the position in server order; for example, if id 7 is
                        // the fourth entry, the list later scrolls to position 3, and with no
                        // match it stays 0.
                        if (item.id == currentId) {
                            currentIndex = i;
                        }
                    }
                    // A parse error partway through leaves programs partly filled while the task
                    // still returns -1.
                    return 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != 0) {
                Toast.makeText(ProgramListActivity.this, R.string.programlist_failed,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The task can finish after the activity has started closing, so the list is not
                // touched then.
                if (isFinishing()) {
                    return;
                }
                // A list that parsed but holds no programs closes the activity after the toast.
                if (programs.isEmpty()) {
                    Toast.makeText(ProgramListActivity.this, R.string.no_dtv_program,
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // setItems copies the list, so later filtering never changes programs itself.
                    adapter.setItems(programs);
                    listView.setAdapter(adapter);
                    listView.setSelection(currentIndex);
                    // refreshEpg takes the visible rows, which exist only once the list is laid out
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshEpg();
                        }
                    });
                    // The subclass hook runs after the adapter is attached and the first selection
                    // is set.
                    onProgramsLoaded();
                }
            }
        }
    }

    /**
     * Created in onStart and quit in onStop, so play requests are sent one at a time, off the UI
     * thread.
     */
    private Handler playHandler;
    private HandlerThread playThread;
    /**
     * Starts as the id the server reports and then follows the user's last tap.
     */
    protected int currentId;
    protected ListView listView;
    private ProgramAdapter adapter;
    protected String serverName;
    protected String serverIp;
    private EpgThread epgThread;
    /**
     * The full list; it stays null until a load reaches its parsing step.
     */
    private List<ProgramItem> programs;

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProgramItem item = (ProgramItem) adapter.getItem(position);
            // Dropping a still-pending request first means that after quick taps on A then B, only
            // B is sent if A has not started; a request already running still completes.
            playHandler.removeMessages(10086);
            playHandler.obtainMessage(10086, item.id, 0).sendToTarget();
            currentId = item.id;
            adapter.notifyDataSetChanged();
        }
    };
    private OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Titles for newly visible rows are fetched only once scrolling stops, not during each
            // scroll step.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                refreshEpg();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    /**
     * Matches names against the keyword by case-insensitive substring and keeps the matches in
     * list order.
     */
    private class SearchTask extends AsyncTask<String, Integer, Integer> {
        List<ProgramItem> matchedPrograms = new ArrayList<ProgramListActivity.ProgramItem>();

        @Override
        protected Integer doInBackground(String... keywords) {
            // With no list loaded it returns -1, and onPostExecute still sets the empty match list
            // on the adapter.
            if (null != programs) {
                String keyword = keywords[0].toLowerCase();
                synchronized (programs) {
                    for (ProgramItem programItem : programs) {
                        if (programItem.name.toLowerCase().contains(keyword)) {
                            matchedPrograms.add(programItem);
                        }
                    }
                }
                return 0;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            adapter.setItems(matchedPrograms);
        }
    }

    private SearchTask searchTask;

    protected void onProgramsLoaded() {
    }

    /**
     * Cancels any running poll first, so only rows now on screen are polled.
     */
    private void refreshEpg() {
        if (null != epgThread && epgThread.isAlive()) {
            epgThread.cancel();
        }
        if (adapter.getCount() == 0) {
            return;
        }

        int firstIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getLastVisiblePosition();
        // Both positions are inclusive; with rows 5 to 12 visible, 8 items are taken. They are the
        // same objects held in programs, so fetched titles show in filtered and full views alike.
        ProgramItem[] visibleItems = new ProgramItem[lastIndex - firstIndex + 1];
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = (ProgramItem) adapter.getItem(firstIndex + i);
        }

        epgThread = new EpgThread(visibleItems);
        epgThread.start();
    }

    /**
     * Subclasses provide getView; items holds the adapter's own copy of the list.
     */
    protected abstract class ProgramAdapter extends BaseAdapter {
        protected LayoutInflater inflater;
        protected List<ProgramItem> items;

        public ProgramAdapter() {
            inflater = getLayoutInflater();
        }

        /**
         * A null list keeps the current items but still redraws.
         */
        public void setItems(List<ProgramItem> items_) {
            if (null != items_) {
                items = new ArrayList<ProgramListActivity.ProgramItem>(items_);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == items ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null == items ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is filtered.
            return position;
        }
    }

    /**
     * Must run after the subclass sets a layout containing list_view; the adapter has to be set
     * before loading starts because the task and the listeners use it.
     */
    protected void initList(ProgramAdapter adapter_) {
        adapter = adapter_;
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        new LoadProgramsTask().execute();
    }

    /**
     * Redraws the rows so that titles written by EpgThread appear.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    protected void filterPrograms(String keyword) {
        // An empty keyword restores the full list without starting a task. keyword must not be
        // null. Either way a running search is cancelled, so its result cannot replace the list.
        if (null != searchTask) {
            searchTask.cancel(true);
        }
        if (keyword.equals("")) {
            // If programs is still null, setItems keeps the current rows.
            adapter.setItems(programs);
        } else {
            searchTask = new SearchTask();
            searchTask.execute(keyword);
        }
    }

    protected void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Searches the full list, not the filtered one, and returns null before a load or when no id
     * matches.
     */
    protected ProgramItem findCurrentProgram() {
        if (null != programs) {
            synchronized (programs) {
                for (ProgramItem programItem : programs) {
                    if (programItem.id == currentId) {
                        return programItem;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // serverIp forms every request URL in this class, while serverName is only stored for
        // subclasses.
        serverName = intent.getStringExtra("srv");
        serverIp = intent.getStringExtra("srvip");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new thread is made on each start because onStop quits the previous one.
        playThread = new HandlerThread("play");
        playThread.start();
        playHandler = new Handler(playThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the program id from the click; the reply is only logged.
                String text = HttpUtil.getText("http://" + serverIp + ":8089/playprogram/"
                        + msg.arg1);
                System.out.println("Play result: " + text);
            }
        };
    }

    @Override
    protected void onStop() {
        if (null != searchTask) {
            searchTask.cancel(true);
        }
        // Pending play requests are dropped before the looper quits.
        playHandler.removeCallbacksAndMessages(null);
        playThread.quit();
        if (null != epgThread) {
            epgThread.cancel();
        }
        super.onStop();
    }
}
