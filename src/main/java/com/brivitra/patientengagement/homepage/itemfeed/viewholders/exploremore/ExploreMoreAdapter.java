/*
 * Supplies the views for a horizontal carousel of explore-more items. Every item view is forced to
 * the same width and height given by the caller. Each item is bound with the one shared person and
 * menu listener passed in at construction.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.HomePageMenuListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem;

import java.util.List;

public class ExploreMoreAdapter extends RecyclerView.Adapter<ExploreMoreViewHolder> {

    /**
     * The list is kept by reference, so getItemCount reports its current size.
     */
    private List<ExploreMoreItem> items;
    private int itemHeight;
    private int itemWidth;
    private IPEPerson person;
    private HomePageMenuListener listener;

    public ExploreMoreAdapter(List<ExploreMoreItem> items, int itemWidth, int height, IPEPerson person, HomePageMenuListener listener) {
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = height;
        this.person = person;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ExploreMoreViewHolder holder, int position) {
        holder.bind(items.get(position), person, listener);
    }

    @Override
    public ExploreMoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the view layout params for that
        // parent type. That is why getLayoutParams below is not null and can be resized.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_hmp_explore_more_item, parent, false);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // All items get the same size. The group cell passes the page width and the tallest
        // measured item height, so the cards line up.
        params.width = itemWidth;
        params.height = itemHeight;
        v.setLayoutParams(params);
        return new ExploreMoreViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
