package com.belvirio.android.control.listview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvirio.android.control.adapter.CommonAsyncTask;
import com.belvirio.android.control.listview.BelvirioPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a pull to refresh list view.
 */
public class BelvirioRefreshAdapter<ModelType> extends BaseAdapter implements BelvirioPullToRefreshListView.OnBelvirioListViewListener {
    /**
     * Must be set before the list asks for rows; getView, onDrawView and onRefresh call it without
     * a null check.
     */
    private IHusutayRefreshAdapterEvent event;
    private Context context;
    private BelvirioPullToRefreshListView refreshListView;
    /**
     * Data shown in the list
     */
    private List<ModelType> dataList;
    private LayoutInflater mInflater;

    private ViewHolder viewHolder = new ViewHolder();

    public BelvirioRefreshAdapter(Context context, BelvirioPullToRefreshListView refreshListView) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataList = new ArrayList<>();
        this.refreshListView = refreshListView;
    }

    /**
     * Stores the list by reference; onRefresh clears and refills it in place.
     */
    public BelvirioRefreshAdapter(Context context, List<ModelType> dataList, BelvirioPullToRefreshListView refreshListView) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataList = dataList;
        this.refreshListView = refreshListView;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * Sets the event callbacks
     * 
     * @param event
     *            IHusutayRefreshAdapterEvent
     */
    public void setEvent(IHusutayRefreshAdapterEvent event) {
        this.event = event;
    }

    public int getCount() {
        return dataList.size();
    }

    /**
     * Positions map straight to list indexes, with no header offset.
     */
    public Object getItem(int position) {
        return dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // While the list is idle the full row view is built; while it is busy the fling row view
        // is used instead.
        if (!refreshListView.isBusy()) {
            view = event.getListViewIdleRowView(mInflater, dataList, position, convertView, parent);
            // Rows built while idle always leave here with a null tag.
            view.setTag(null);
        } else {
            view = event.getListViewFlingRowView(mInflater, dataList, position, convertView, parent);
            if (view.getTag() == null) {
                view.setTag(event.getViewHolder(view));
            }
        }
        return view;
    }

    @Override
    public void onDrawView(View view, int position) {
        // Positions at or past the end are ignored, e.g. position 5 when the list holds 5 items.
        if (dataList.size() <= position) {
            return;
        }
        event.getListViewIdleRowView(mInflater, dataList, position, view, null);

    }

    /**
     * Reloads the data when the list is pulled to refresh
     */
    @Override
    public void onRefresh() {
        CommonAsyncTask task = new CommonAsyncTask<>();
        task.setAsynTaskEvent(new CommonAsyncTask.ICommonAsynTaskEvent<List<ModelType>>() {

            @Override
            public List<ModelType> doGetData() {
                return event.getLoadData();
            }

            @Override
            public void doFinishTask(List<ModelType> filterList) {
                // The old rows are dropped and the new ones shown before the pull state is ended.
                dataList.clear();
                dataList.addAll(filterList);
                notifyDataSetChanged();
                refreshListView.onRefreshComplete();
            }
        });
        task.execute((Object[]) null);

    }

    /**
     * getLoadData supplies the whole list on each refresh; the two row builders split idle and
     * busy drawing.
     */
    public interface IHusutayRefreshAdapterEvent<ModelType> {
        /**
         * Loads the data of the list
         * 
         * @return List<ModelType> the loaded data
         */
        public List<ModelType> getLoadData();

        /**
         * Builds the row view while the list is idle
         * 
         * @param inflater
         *            LayoutInflater
         * @param dataList
         *            data of the list
         * @param position
         *            position in the list view
         * @param view
         *            view to reuse
         * @param parent
         *            ViewGroup
         * @return View
         */
        public View getListViewIdleRowView(LayoutInflater inflater, List<ModelType> dataList, int position, View view, ViewGroup parent);

        /**
         * Builds the row view while the list is scrolling
         * 
         * @param inflater
         *            LayoutInflater
         * @param dataList
         *            List<ModelType>
         * @param position
         *            position in the list view
         * @param view
         *            view to reuse
         * @param parent
         *            ViewGroup
         * @return View
         */
        public View getListViewFlingRowView(LayoutInflater inflater, List<ModelType> dataList, int position, View view, ViewGroup parent);

        /**
         * Returns the view holder to store as the row view's tag
         * 
         * @param view
         *            row view
         * @return Object
         */
        Object getViewHolder(View view);
    }

    /**
     * Being a non-static inner class, a ViewHolder can only be created through an adapter
     * instance.
     */
    public class ViewHolder {
    }

}
