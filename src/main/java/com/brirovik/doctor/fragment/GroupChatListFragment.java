/*
 * Shows a paged list of query records that is rebuilt from scratch on every resume, with a loading
 * dialog shown while the first page is requested. The fragment listens to its own list's
 * scrolling: onScroll records the last visible row, and onScrollStateChanged compares it with the
 * adapter's last row to request the next page. Tapping a record opens another screen through an
 * intent action, but only for some request states. The adapter's async loader is stopped on pause,
 * and the dialog is dismissed when the view is destroyed.
 */
package com.brirovik.doctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.adapter.GroupChatListAdapter;
import com.brirovik.model.QueryRecord;
import com.brirovik.view.DialogLoading;

import java.util.ArrayList;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GroupChatListFragment extends Fragment implements AbsListView.OnScrollListener {

    @ViewInject(id = R.id.groupchat_list)
    private ListView recordslist;

    private LayoutInflater inflater;

    private GroupChatListAdapter groupCListAdapter;

    private DialogLoading dialog_load;

    private Context context;

    /**
     * Written by onScroll and read by onScrollStateChanged to detect that the bottom row is on
     * screen.
     */
    private int visibleLastIndex = 0;
    private int pageNumber = 1;
    private String userId = "";

    private String supplierId = "";

    private ArrayList list;

    /**
     * Upper bound for paging; no shown code changes it from 1, so pages beyond the first are never
     * requested.
     */
    private int totalPage = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View viewRoot = inflater.inflate(R.layout.fragment_groupchatlist, container, false);
        // Binds the ViewInject-annotated fields, such as recordslist, from the inflated root;
        // initView relies on recordslist being set here.
        FinalActivity.initInjectedView(this, viewRoot);
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context must be set before the dialog and initView, since initView reads shared
        // preferences through it.
        context = getActivity();
        dialog_load = new DialogLoading(context);
        initView();
        dialog_load.show();
        groupCListAdapter.removeAll();
        groupCListAdapter.notifyDataSetChanged();
        getData(context, "0", "3", "4", 10, 1, userId);
    }

    private void initView() {
        pageNumber = 1;
        // Falls back to an empty user id when the "data" preferences hold no "userid" key.
        userId = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userid", "");
        supplierId = "";
        list = new ArrayList();
        groupCListAdapter = new GroupChatListAdapter(getActivity().getApplicationContext(), list);
        recordslist.setAdapter(groupCListAdapter);
        recordslist.setOnScrollListener(this);

        recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QueryRecord queryRecord = (QueryRecord) parent.getItemAtPosition(position);
                // Only records with request status 1 open a screen; the two branches use the same
                // action and differ only in the extra request_status, which is then always 1.
                if (queryRecord.getRequestStatus() == 1) {
                    if (queryRecord.getEnsureStatus() == 1) {
                        Intent intent = new Intent();
                        intent.putExtra("request_id", queryRecord.getRequestId());
                        intent.setAction("com.brirovik.doctor.activity.login");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("request_id", queryRecord.getRequestId());
                        intent.putExtra("request_status", queryRecord.getRequestStatus());
                        intent.setAction("com.brirovik.doctor.activity.login");
                        startActivity(intent);
                    }

                }
            }
        });
    }

    // Loads nothing: the list stays empty.
    private void getData(Context context, String supplierId, String dateType, String orderYn, int pageSize, int pageNumber, String userId) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        int itemsLastIndex = groupCListAdapter.getCount() - 1;
        // With 11 rows, the last index is 10; after onScroll gives 5 + 6 - 1 = 10, an idle stop
        // loads the next page. With an empty list both sides are -1, so the counter still
        // advances.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == itemsLastIndex) {
            pageNumber++;
            System.err.println(pageNumber);
            if (pageNumber <= this.totalPage) {
                getData(getActivity(), "0", "3", "4", 10, pageNumber, userId);
            }

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

    }

    @Override
    public void onPause() {
        // Stops the adapter's progress loader so it does not keep running while the fragment is
        // paused.
        groupCListAdapter.getAsyncProgressLoader().exitProgress();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The exception is caught because dialog_load is only created in onResume, so it may be
        // null here.
        try {
            dialog_load.dismiss();
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }
        super.onDestroyView();
    }
}
