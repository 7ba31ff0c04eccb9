/*
 * Adapts a list of PcConnection objects to rows, each showing the object's toString text in the
 * row layout; it starts with a single placeholder entry.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

class PcListBasicAdapter extends BaseAdapter {
    private List<PcConnection> pcList;
    private LayoutInflater inflater=null;

    PcListBasicAdapter(@NonNull Context ctx){
        inflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // singletonList is immutable, so the placeholder list can only be replaced through set,
        // never edited.
        pcList= Collections.singletonList(new PcConnection(ctx.getString(R.string.none)));
    }

    void set(List<PcConnection> pcList){
        // Replaces the list without notifying observers, so notifyDataSetChanged must be called
        // for the view to refresh.
        this.pcList=pcList;
    }

    @Override
    public int getCount() {
        return pcList.size();
    }

    @Override
    public PcConnection getItem(int position) {
        return pcList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs change when the list is replaced.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflates a new row only when no recycled view is offered.
        if(convertView==null)convertView=inflater.inflate(R.layout.row,parent,false);
        ((TextView)convertView.findViewById(R.id.rowTextView)).setText(getItem(position).toString());
        return convertView;
    }

}
