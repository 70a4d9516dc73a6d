package com.belvirio.android.control.listview.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvirio.android.control.adapter.CommonAsyncTask;
import com.belvirio.android.control.listview.BelvirioPagingPullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a paging list view that also supports pull to refresh.
 */
public class BelvirioPagingNRefreshAdapter<ModelType> extends BaseAdapter implements BelvirioPagingPullToRefreshListView.OnBelvirioPagingListViewListener {
    private Context context;
    private BelvirioPagingPullToRefreshListView refreshListView;
    /**
     * Data shown in the list
     */
    private List<ModelType> dataList;
    /**
     * Must be set through setEvent before the list draws rows or loads data; getView and the
     * finish callbacks call it without a null check.
     */
    private IBelvirioPagingNRefreshAdapterEvent event;
    private LayoutInflater mInflater;
    private ProgressDialog progressDialog;
    // true while more data is being loaded
    private boolean mLockListView = false;

    public BelvirioPagingNRefreshAdapter() {

    }

    public BelvirioPagingNRefreshAdapter(Context context, BelvirioPagingPullToRefreshListView refreshListView) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataList = new ArrayList<>();
        this.refreshListView = refreshListView;
    }

    public BelvirioPagingNRefreshAdapter(Context context, List<ModelType> dataList, BelvirioPagingPullToRefreshListView refreshListView) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stores the given list by reference; refresh clears and refills it, so a caller's list
        // passed in here is changed in place.
        this.dataList = dataList;
        this.refreshListView = refreshListView;
    }

    /**
     * Whether the list view is locked while loading more data
     * 
     * @return boolean
     */
    @Override
    public boolean isListViewLock() {
        return mLockListView;
    }

    /**
     * Sets the event callbacks
     */
    public void setEvent(IBelvirioPagingNRefreshAdapterEvent event) {
        this.event = event;
    }

    /**
     * Replaces the backing list by reference; later loads append to or clear this very list.
     */
    public void setList(@SuppressWarnings("rawtypes") List dataList) {
        this.dataList = dataList;
    }

    public int getCount() {
        return dataList.size();
    }

    /**
     * Position 0 yields null and position n maps to item n - 1, e.g. position 3 returns
     * dataList.get(2).
     */
    public Object getItem(int position) {
        if (position > 0) {
            return dataList.get(position - 1);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return event.getListViewIdleRowView(mInflater, dataList, position, convertView, parent);
    }

    @Override
    public void onMoreData(int offset) {
        // Set before the task starts and cleared only after doAfterTask in the finish callback, so
        // isListViewLock reports true for the whole load.
        mLockListView = true;
        CommonAsyncTask task = new CommonAsyncTask<>();
        task.setAsynTaskEvent(new CommonAsyncTask.ICommonAsynTaskEvent<List<ModelType>>() {

            @Override
            public List<ModelType> doGetData() {
                if (event == null) {
                    return null;
                }
                // The page offset is read from the list view when the load runs, not taken from
                // the offset argument.
                return event.feedData(refreshListView.getLastOffset());
            }

            @Override
            public void doFinishTask(List<ModelType> filterList) {
                // A null or empty page is taken as the end of the data: the footer is removed and
                // nothing is appended.
                if (filterList != null && filterList.size() > 0) {
                    dataList.addAll(filterList);
                    notifyDataSetChanged();
                } else {
                    refreshListView.removeFooterView();
                }
                event.doAfterTask();
                mLockListView = false;
            }
        });
        task.execute((Object[]) null);
    }

    @Override
    public void onView(View view, int position) {
        event.getListViewIdleRowView(mInflater, dataList, position, view, null);
    }

    /**
     * Reloads the data when the list is pulled to refresh
     */
    @Override
    public void onRefresh() {
        // Puts back the footer if an earlier load reached the end and removed it, so paging can
        // resume after the refresh.
        if (refreshListView.getFooterViewsCount() < 1) {
            refreshListView.addFooterView();
        }
        CommonAsyncTask task = new CommonAsyncTask<>();
        task.setAsynTaskEvent(new CommonAsyncTask.ICommonAsynTaskEvent<List<ModelType>>() {

            @Override
            public List<ModelType> doGetData() {
                return event.refreshData();
            }

            @Override
            public void doFinishTask(List<ModelType> filterList) {
                // Clears before refilling, so the refreshed data replaces the old rows instead of
                // being merged with them.
                dataList.clear();
                dataList.addAll(filterList);
                event.doAfterTask();
                refreshListView.setAdapter(BelvirioPagingNRefreshAdapter.this);
                refreshListView.setOnBelvirioPagingListViewListener(BelvirioPagingNRefreshAdapter.this);
            }
        });
        // The offset reset below runs in this method right after the task is started, not in the
        // finish callback.
        task.execute((Object[]) null);
        // reset LastOffset to 0
        refreshListView.setLastOffset(0);
    }

    /**
     * Loads the first data when the paging list view starts
     */
    @Override
    public void onStartPagingListView() {
        CommonAsyncTask task = new CommonAsyncTask<>();
        task.setAsynTaskEvent(new CommonAsyncTask.ICommonAsynTaskEvent<List<ModelType>>() {

            @Override
            public List<ModelType> doGetData() {
                return event.refreshData();
            }

            @Override
            public void doFinishTask(List<ModelType> filterList) {
                dataList.clear();
                dataList.addAll(filterList);
                event.doAfterTask();
                // Adapter and listener are attached only once the first data has been filled in.
                refreshListView.setAdapter(BelvirioPagingNRefreshAdapter.this);
                refreshListView.setOnBelvirioPagingListViewListener(BelvirioPagingNRefreshAdapter.this);
            }
        });
        task.execute((Object[]) null);
        // reset LastOffset to 0
        refreshListView.setLastOffset(0);

    }

    /**
     * Callbacks the adapter relies on; refreshData serves both the first load and pull to refresh,
     * feedData each following page.
     */
    public interface IBelvirioPagingNRefreshAdapterEvent<ModelType> {
        /**
         * Loads the next page of data
         * 
         * @param lastoffset
         *            offset of the last loaded item
         * @return List<ModelType> the next page
         */
        public List<ModelType> feedData(int lastoffset);

        /**
         * Loads the data again from the start
         * 
         * @return List<ModelType> the refreshed data
         */
        List<ModelType> refreshData();

        /**
         * Builds the row view of the list view
         * 
         * @param infaler
         *            LayoutInflater
         * @param list
         *            data of the list
         * @param pos
         *            position in the list view
         * @param view
         *            view to reuse
         * @param parent
         *            ViewGroup
         * @return View
         */
        View getListViewIdleRowView(LayoutInflater infaler, List<ModelType> list, int pos, View view, ViewGroup parent);

        /**
         * Called after a load task has finished
         */
        void doAfterTask();
    }
}
