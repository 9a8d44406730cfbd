/*
 * Shows recharge history fetched from the server, either filtered by search text or starting from
 * a date. Each button calls getData, which locks the buttons, shows a progress dialog and starts
 * HistoryJob. The job's rows are written into historyList, the same list the adapter holds, and
 * the buttons unlock one second later on the main thread. The credentials sent come from the
 * static Util fields filled at login.
 */
package ralnorex.microreseller;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryFragment extends Fragment{
    private static final String TAG = "HistoryFragment";
    /**
     * Formats request dates as year-month-day; it is used only from click handlers on the main
     * thread.
     */
    static SimpleDateFormat tf = new SimpleDateFormat("yyyy-MM-dd");
    private EditText _searchT;
    private Button _search, _thisweek, _today;
    private TextView _notFound;
    ProgressDialog progressDialog;
    private HistoryAdapter mAdapter;
    RecyclerView historyView;
    /**
     * Shared with mAdapter and refilled in place, never replaced, so the adapter always sees the
     * current rows.
     */
    private List<String[]> historyList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history, container, false);

        historyView = (RecyclerView) v.findViewById(R.id.history_view);
        mAdapter = new HistoryAdapter(historyList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        historyView.setLayoutManager(mLayoutManager);
        historyView.setItemAnimator(new DefaultItemAnimator());
        historyView.setAdapter(mAdapter);

        _search = (Button) v.findViewById(R.id.btn_search);
        _thisweek = (Button) v.findViewById(R.id.btn_thisweek);
        _today = (Button) v.findViewById(R.id.btn_today);
        _searchT = (EditText) v.findViewById(R.id.search_text);
        _notFound = (TextView) v.findViewById(R.id.notfound);
        _notFound.setVisibility(View.GONE);


        _search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search sends an empty date, so the request is filtered by text only.
                getData(_searchT.getText().toString(), "");
            }
        });

        _thisweek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar GC = new GregorianCalendar();
                // Steps back eight days from now, so the from date is the day eight days before
                // today.
                GC.add(Calendar.DATE, -8);
                getData("", tf.format(GC.getTime()));
            }
        });

        _today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar GC = new GregorianCalendar();
                // The from date is today's date, sent with no search text.
                getData("", tf.format(GC.getTime()));
            }
        });

        return v;
    }

    public void getData(String search, String date) {
        Log.d(TAG, "Transfer");
        // All three buttons stay disabled until HistoryJob's delayed callback, so this screen runs
        // only one request at a time.
        _thisweek.setEnabled(false);
        _today.setEnabled(false);
        _search.setEnabled(false);
        _notFound.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(getActivity(),
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        // An empty search string selects the date wording; otherwise the wording names the search
        // text.
        progressDialog.setMessage(search.equals("") ? "Fetching Recharge History From " + date + ", Please wait..." : "Searching for " + search + " in Recharge History");
        progressDialog.show();

        // The argument order must match the params indexes read in doInBackground: username,
        // password, search, date.
        new HistoryJob().execute(Util.username, Util.password, search, date);
        
    }

    class HistoryJob extends AsyncTask<String, Void, List<String[]>> {
        @Override
        protected List<String[]> doInBackground(String[] params) {
            // Runs off the main thread. Returns null when the connection or the read fails;
            // otherwise returns the new list, filled with one String[] per response line.
            return Http.rechargeHistory("http://reseller.example:84/resellerapi2/transactions.jsp", new ArrayList<String[]>(), params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onPostExecute(final List<String[]> history) {
            // The Handler is created here on the main thread, so the runnable runs there after a
            // fixed 1000 ms delay.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            _search.setEnabled(true);
                            _thisweek.setEnabled(true);
                            _today.setEnabled(true);

                            // The list is cleared before the null check, so a failed request also
                            // empties the shown list.
                            historyList.clear();
                            if (history != null) historyList.addAll(history);
                            mAdapter.notifyDataSetChanged();
                            // A failure (null) and an empty result both show the not-found text.
                            if(history == null || history.size()<=0)
                                _notFound.setVisibility(View.VISIBLE);

                        }
                    }, 1000);


        }
    }


}
