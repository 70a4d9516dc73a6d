/*
 * Adapts a list of NotificationModel to list rows that show each item's title and registration
 * date, with unread rows on a gray background and read rows on white. The list is held by
 * reference. setItemList swaps it, and the caller must then call notifyDataSetChanged for the view
 * to update. The constructor also initialises the shared ImageLoader instance when it is given an
 * activity.
 */
package com.belvirio.swing_module.fragment.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.model.NotificationModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class NotificationAdapter extends BaseAdapter{

    private Activity activity;
    private List<NotificationModel> itemList;
    private ImageLoader imageLoader;

    /**
     * The activity is kept for inflating rows in getView, so it is expected to be non-null
     * whenever rows are drawn.
     */
    public NotificationAdapter(Activity activity, List<NotificationModel> itemList) {
        this.activity = activity;
        this.itemList = itemList;

        // initialize imageLoader
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().build();
        imageLoader = ImageLoader.getInstance();
        if(activity != null){
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }

    }

    public void setItemList(List<NotificationModel> itemList){
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // Only a fresh row is inflated and has its text views looked up. A recycled row already
        // carries its ViewHolder in the tag, which the next step reads back in both cases.
        if(convertView == null){
            convertView = LayoutInflater.from(activity).inflate(R.layout.notification_listview_row, null);

            viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.notification_adapter_content_textview);
            viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.notification_adapter_date_textview);
            convertView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) convertView.getTag();
        NotificationModel notificationModel = itemList.get(position);

        // Both branches set a color, so a recycled row never keeps the previous item's background.
        if(!notificationModel.isRead()){
            convertView.setBackgroundColor(Color.parseColor("#ededed"));
        }else{
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        viewHolder.contentTextView.setText(notificationModel.getTitle());

        viewHolder.dateTextView.setText(notificationModel.getRegistrationDateTime());

        return convertView;
    }

    private class ViewHolder{
        private TextView contentTextView;
        private TextView dateTextView;
    }
}
