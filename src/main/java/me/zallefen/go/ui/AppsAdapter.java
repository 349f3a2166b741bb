/*
 * Feeds a RecyclerView from AppListManager's singleton appList, inflating layout_apps_item rows as
 * AppViewHolder and binding each position to the entry at that index. Item count, binding and the
 * fast-scroll section title all read the same list live. If the list changes size without the
 * adapter being told, positions can fall out of range. Each section title is the app's full name.
 */
package me.zallefen.go.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import me.zallefen.global.R;
import me.zallefen.go.core.AppListManager;

class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements com.futuremind.recyclerviewfastscroll.SectionTitleProvider {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns an AppViewHolder for every viewType.
        bindAppViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_apps_item, parent, false));
    }

    public void bindAppViewHolder(AppViewHolder holder, int position) {
        holder.bind(AppListManager.getInstance().appList.get(position));
    }

    @Override
    public int getItemCount() {
        return AppListManager.getInstance().appList.size();
    }

    @Override
    public String getSectionTitle(int position) {
        return AppListManager.getInstance().appList.get(position).getName();
    }
}
