/*
 * Binds each tab-split transaction row from the list it is given to an inflated history_cell view.
 * The adapter keeps the caller's list reference, so the owner can change the contents in place and
 * then call notifyDataSetChanged.
 */
package ralnorex.microreseller;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    private List<String[]> historyList;

    /**
     * Looks up the four cell views once per inflated cell, so binding only has to set text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView date, description, amount, service;

        public MyViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.hs_description);
            date = (TextView) view.findViewById(R.id.hs_date);
            amount = (TextView) view.findViewById(R.id.hs_amount);
            service = (TextView) view.findViewById(R.id.hs_service);
        }
    }

    public HistoryAdapter(List<String[]> historyList) {
        this.historyList = historyList;
    }

    @Override
    public HistoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_cell, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.MyViewHolder holder, int position) {
        // Row fields are date, amount, service and description in that order. A null row or one
        // with fewer than four fields is skipped, and the holder's views are left untouched.
        String[] H = historyList.get(position);
        if(H==null||H.length<4) return;
        holder.date.setText(H[0]);
        holder.amount.setText(H[1]);
        holder.service.setText(H[2]);
        // Curly braces are stripped, so "{Paid}" shows as "Paid".
        holder.description.setText(H[3].replace("{","").replace("}",""));
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }
}
