/*
 * Shows the user's notifications in a sliding drawer list that opens as soon as the view exists,
 * and pops the host's back stack when it closes. The first page is fetched with offset 0 and
 * replaces the list. The footer's more button fetches from the current list size and appends to
 * it. Tapping a row reports it as read to the server, then either loads its link or shows its text
 * in a dialog. The list kept here is the same object handed to NotificationAdapter, so changes
 * made once the adapter exists are followed by notifyDataSetChanged.
 */
package com.belvirio.swing_module.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.main.SwingMainActivity;
import com.belvirio.swing_module.fragment.adapter.NotificationAdapter;
import com.belvirio.swing_module.system.model.NotificationModel;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.network.NotificationClientResponseHandler;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;

import java.util.List;

public class NotificationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SlidingDrawer.OnDrawerCloseListener {
    private SlidingDrawer notificationSlidingDrawer;
    private ImageButton handlerButton;
    private ListView notificationListView;
    /**
     * Created by setListViewAdapter on the first successful response and null until then; both
     * list callbacks use this to tell a first load from a later one.
     */
    private NotificationAdapter adapter;
    /**
     * Footer row holding the more button; it is attached only while the last response held at
     * least 10 items.
     */
    private View listViewMoreView;
    /**
     * Shared by reference with the adapter; paging appends to it in place.
     */
    private List<NotificationModel> notificationList;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.notification_layout, container, false);
        setLayoutItems(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // open slidingDrawer
        notificationSlidingDrawer.open();

        // initialize pageIndex
        NotificationClient.notificationPageIdx = 1;

        // Runs after setLayoutItems has wired the list view and footer, so both exist when the
        // response arrives.
        getNotificationList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.listview_more_button:
                // The offset is the number of rows already loaded; for example, with 20 rows shown
                // the request asks for items from 20 onward.
                getNotificationPagingList(notificationList.size());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        final NotificationModel notificationModel = notificationList.get(position);
        // The read-status request goes out before branching; its callback later sets the read flag
        // on the row at this same position.
        updateNotificationStatOperation(notificationModel.getNotifyId(), position);
        final String notification_type = notificationModel.getNotifyObjectType();
        final String receiveUrl = notificationModel.getNotifyLinkUrl();
        final String receiveTitle = notificationModel.getTitle();
        final String receiveContent = notificationModel.getContent();

        // Only MESSAGE notifications that carry a link navigate; a MESSAGE without a link, and
        // every other type, shows title and content in a dialog sized to MATCH_PARENT both ways.
        if (notification_type.equals("MESSAGE")) {
            if (receiveUrl != null) {
                // Inside SwingMainActivity the link opens in place and the drawer closes, which
                // pops the back stack through onDrawerClosed; any other host starts a new activity
                // instead.
                if (getActivity() instanceof SwingMainActivity) {
                    ((SwingMainActivity) getActivity()).loadUrl(receiveUrl);
                    notificationSlidingDrawer.animateClose();
                } else {
                    Intent intent;
                    // SwingVariable.IS_CKWEBVIEW picks which main activity receives the link,
                    // passed under the url extra.
                    if (SwingVariable.IS_CKWEBVIEW) {
                        intent = new Intent(getActivity(), MainCkActivity.class);
                    } else {
                        intent = new Intent(getActivity(), MainActivity.class);
                    }
                    intent.putExtra("url", receiveUrl);
                    startActivity(intent);
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                        .setTitle(receiveTitle)
                        .setMessage(receiveContent)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

                // Copies the dialog's own window attributes first so only the size changes. They
                // are applied after show(), which lays a floating dialog out to wrap its content.
                alertDialog.show();
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

                alertDialog.getWindow().setAttributes(layoutParams);
            }

        } else {
            // Same dialog as the link-less MESSAGE case, but here its size is set before show().
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setTitle(receiveTitle)
                    .setMessage(receiveContent)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            alertDialog.getWindow().setAttributes(layoutParams);
            alertDialog.show();
        }
    }

    @Override
    public void onDrawerClosed() {
        // Closing the drawer, whether by the user or by animateClose in onItemClick, pops the
        // host's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void setLayoutItems(View view) {
        notificationSlidingDrawer = (SlidingDrawer) view.findViewById(R.id.notification_sliding_drawer);
        handlerButton = (ImageButton) view.findViewById(R.id.notification_sliding_drawer_handler_button);
        handlerButton.setOnClickListener(this);
        notificationSlidingDrawer.setOnDrawerCloseListener(this);

        notificationListView = (ListView) view.findViewById(R.id.notification_listview);
        notificationListView.setOnItemClickListener(this);

        // Inflated without a parent and kept detached; the response callbacks add it as a list
        // footer or remove it.
        listViewMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_more_footer_layout, null);
        ((Button) listViewMoreView.findViewById(R.id.listview_more_button)).setOnClickListener(this);
    }

    private void getNotificationList() {
        // Offset 0 requests the first page, and the result replaces notificationList instead of
        // appending to it, so calling this again reloads from the top.
        NotificationClient.getNotificationListOperation(0, getActivity(), new NotificationClientResponseHandler() {
            @Override
            public void onSuccess(int statusCode, List<?> list) {

                // Fewer than 10 items means there is no further page. For example, 7 items removes
                // the footer, while 10 items adds it, and the footer count check stops a second
                // copy being added.
                if (list.size() < 10) {
                    notificationListView.removeFooterView(listViewMoreView);
                } else {
                    if (notificationListView.getFooterViewsCount() == 0) {
                        notificationListView.addFooterView(listViewMoreView);
                    }
                }

                if (adapter == null) {
                    notificationList = (List<NotificationModel>) list;
                    setListViewAdapter();
                } else {
                    notificationList = (List<NotificationModel>) list;
                    adapter.setItemList(notificationList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void getNotificationPagingList(int listSize) {
        NotificationClient.getNotificationListOperation(listSize, getActivity(), new NotificationClientResponseHandler() {
            @Override
            public void onSuccess(int statusCode, List<?> list) {
                // An empty page tells the user there is nothing more, drops the footer and leaves
                // the list as it was.
                if (list.size() == 0) {
                    SwingAndroidUtils.showSwingDialog(getResources().getString(R.string.exist_not_more_content), getActivity());
                    notificationListView.removeFooterView(listViewMoreView);
                    return;
                }

                if (list.size() < 10) {
                    notificationListView.removeFooterView(listViewMoreView);
                } else {
                    if (notificationListView.getFooterViewsCount() == 0) {
                        notificationListView.addFooterView(listViewMoreView);
                    }
                }

                if (adapter == null) {
                    notificationList = (List<NotificationModel>) list;
                    setListViewAdapter();
                } else {
                    // Appends in place, so the list grows and the next offset moves on with it;
                    // setItemList hands the same list back to the adapter.
                    notificationList.addAll((List<NotificationModel>) list);
                    adapter.setItemList(notificationList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setListViewAdapter(){
        // The callbacks can arrive after the fragment has been detached, and getActivity() and
        // getResources() below need it attached.
        if (!isAdded()) {
            return;
        }

        adapter = new NotificationAdapter(getActivity(), notificationList);
        notificationListView.setAdapter(adapter);
        notificationListView.setCacheColorHint(Color.TRANSPARENT);
        notificationListView.setDivider(getResources().getDrawable(R.drawable.bg_list_line));
        notificationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        notificationListView.setOnItemClickListener(this);
    }

    private void updateNotificationStatOperation(String notificationId, final int itemIndex){
        NotificationClient.updateNotificationStatOperation(notificationId, getActivity(), new CommonClientResponseHandler(){
            @Override
            public void onSuccess() {
                super.onSuccess();
                // Looks up the row by the position captured at tap time and marks it read so the
                // adapter draws it white. It then asks the host to refresh the unread count.
                NotificationModel notificationModel = notificationList.get(itemIndex);
                notificationModel.setRead(true);
                adapter.notifyDataSetChanged();
                getNotificationCount();
            }
        });
    }

    private void getNotificationCount() {
        // the fragment may also be hosted by activities other than SwingMainActivity
        final SwingMainActivity swingMainActivity = getActivity() instanceof SwingMainActivity ? (SwingMainActivity) getActivity() : null;
        // Other host activities get no count refresh.
        if(swingMainActivity != null){
            swingMainActivity.getNotificationCount();
        }
    }
}
