/*
 * Lists every notification log from all categories as one flat list, with one checkbox per row.
 * The checkbox shows the push, email or SMS flag, chosen by the type given at construction. The
 * row count is summed once in the constructor from Setting.notificationLog. getItem maps a flat
 * position back to its category list by walking Setting.notificationCategory in order. A tap hands
 * the log to the delegate and redraws every row.
 */
package com.melmetor.ccn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.NotificationDelegate;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.Log;
import com.melmetor.ccn.vo.Setting;

import java.util.List;

public class NotificationSettingAdapter extends RecyclerView.Adapter<CheckHolder>{
    public final static String PUSH = "Push";
    public final static String EMAIL = "Email";
    public final static String SMS = "SMS";

    private NotificationDelegate delegate;
    private String type;
    /**
     * Total of all category log sizes, fixed when the adapter is built, so logs added later are
     * not counted.
     */
    private int cnt = 0;

    public NotificationSettingAdapter(NotificationDelegate delegate, String type) {
        this.delegate = delegate;
        this.type = type;
        for (String cat : Setting.notificationCategory) {
            cnt += Setting.notificationLog.get(cat).size();
        }
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(R.layout.list_item_check, parent, false);

        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckHolder holder, int position) {
        final Log item = getItem(position);
        holder.textTitle.setText(item.name);

        // Any type other than EMAIL or SMS, including PUSH, binds the push flag.
        switch (type) {
            case EMAIL:
                holder.btnCheck.setChecked(item.email);
                break;
            case SMS:
                holder.btnCheck.setChecked(item.sms);
                break;
            default:
                holder.btnCheck.setChecked(item.push);
                break;
        }
        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter does not change the flag itself; the redraw shows whatever state the
                // delegate leaves.
                delegate.selectedLog(item);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // While push notifications are off, the push list shows no rows.
        if (type == PUSH && !Setting.push) {
            return 0;
        }
        return cnt;
    }

    private Log getItem(int position) {
        Log item = null;
        int cntPos = 0;
        for (String cat : Setting.notificationCategory) {
            List<Log> logs = Setting.notificationLog.get(cat);
            cntPos = cntPos + logs.size();
            // Example: category sizes 3 and 4, position 5. After the first category cntPos is 3;
            // after the second it is 7 > 5, so the index is 5 - (7 - 4) = 2 in the second list. A
            // position at or past the total returns null.
            if (cntPos > position) {
                item = logs.get(position - (cntPos - logs.size()));
                break;
            }
        }

        return item;
    }
}
