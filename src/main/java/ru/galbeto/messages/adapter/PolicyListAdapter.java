/*
 * Shows PolicyListData entries in a RecyclerView as text rows. getItemViewType passes each entry's
 * type to onCreateViewHolder, which picks the h1, h2 or p row layout. onBindViewHolder then sets
 * the entry's description as that row's text.
 */
package ru.galbeto.messages.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.PolicyListData;

public class PolicyListAdapter extends RecyclerView.Adapter<PolicyListAdapter.ViewHolder> {

    private ArrayList<PolicyListData> listdata;

    public PolicyListAdapter(ArrayList<PolicyListData> listdata) {
        this.listdata = listdata;
    }
    /**
     * Each call inflates all three layouts and wraps just one in a holder. H1 and H2 get their own
     * layouts, and 0 or any other type falls through to the p layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem_h1 = layoutInflater.inflate(R.layout.list_row_policy_h1, parent, false);
        View listItem_h2 = layoutInflater.inflate(R.layout.list_row_policy_h2, parent, false);
        View listItem_p = layoutInflater.inflate(R.layout.list_row_policy_p, parent, false);

        switch (viewType) {
            case PolicyListData.H1:
                return new ViewHolder(listItem_h1);
            case PolicyListData.H2:
                return new ViewHolder(listItem_h2);
            case 0:
            default:
                return new ViewHolder(listItem_p);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.textView.setText(listdata.get(position).getDescription());
    }


    @Override
    public int getItemCount()
    {
        // The list is held by reference, so changes its owner makes show up once the adapter is
        // notified.
        return listdata.size();
    }

    @Override public int getItemViewType(int position) {
        PolicyListData myListData = listdata.get(position);
        return myListData.getType();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;
        public ViewHolder(View itemView)
        {
            super(itemView);
            // All three row layouts must contain text_view_1, because every holder looks up that
            // id.
            this.textView = itemView.findViewById(R.id.text_view_1);
        }
    }
}
