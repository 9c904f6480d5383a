/*
 * Shows access log entries in a RecyclerView, one row per AccessLog. setLogs replaces the list,
 * the RecyclerView reads its size through getItemCount, and onBindViewHolder casts each holder and
 * fills it through bindLogRow. onCreateViewHolder inflates the row, and LogViewHolder finds its
 * views once so that binding does no lookups. Every row uses the adapter's resources and date
 * format.
 */
package app.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.AccessLog;

public class AccessLogAdapter extends RecyclerView.Adapter {
    MyAppSubclass app;
    Resources resources;
    private ArrayList logs = new ArrayList();
    /**
     * Formats in the default locale and time zone. One instance is reused for every row.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Scratch value for the name being bound. It is only meaningful during one bindLogRow call.
     */
    String displayName = null;

    public AccessLogAdapter(MyAppSubclass app) {
        this.app = app;
        this.resources = app.getApplicationContext().getResources();
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLogRow((LogViewHolder)holder, position);
    }

    public void bindLogRow(LogViewHolder vh, int pos) {
        AccessLog log = (AccessLog)logs.get(pos);

        // The user name "serratura" is replaced by a localized label and given its own colour,
        // while every other name is shown as stored. Both branches set a colour, so a recycled row
        // never keeps the colour of its previous entry.
        if (log.getUserName().equals("serratura") == true) {
            displayName = this.resources.getString(R.string.lockAccessLog_lockUserLocalized);
            vh.userNameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), R.color.btn_open_normal));
        }
        else {
            displayName = log.getUserName();
            vh.userNameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), R.color.rowItemTitle));
        }
        vh.userNameText.setText(displayName);

        // With no access time the field is made INVISIBLE rather than GONE, so it keeps its space
        // and the row layout does not shift. Its old text stays set but is hidden.
        if (log.getAccessTime() != null) {
            vh.accessTimeText.setText(this.dateFormat.format(log.getAccessTime().getTime()));
            vh.accessTimeText.setVisibility(View.VISIBLE);
        }
        else
            vh.accessTimeText.setVisibility(View.INVISIBLE);

        String accessType = log.getAccessTypeText(this.resources);
        vh.accessTypeText.setText(accessType);

        // Only results 1 and 2 set an icon. Any other value clears the icon the recycled view had
        // from its previous row.
        if (log.getResult() == 1)
            vh.accessResponseIcon.setImageResource(R.mipmap.log_access_ok);
        else if (log.getResult() == 2)
            vh.accessResponseIcon.setImageResource(R.mipmap.log_access_err);
        else
            vh.accessResponseIcon.setImageDrawable(null);
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_lock_access_log_row, parent, false);

        return new LogViewHolder(v);
    }

    /**
     * Keeps the caller's list object itself, so later edits to that list appear on the next bind.
     * Only positions 0 up to the new size are reported as changed.
     */
    public void setLogs(ArrayList log_list) {
        this.logs = log_list;
        notifyItemRangeChanged(0, this.logs.size());
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        TextView userNameText;
        TextView accessTimeText;
        TextView accessTypeText;
        ImageView accessResponseIcon;

        public LogViewHolder(View v) {
            super(v);

            this.rowLayout = (LinearLayout)v.findViewById(R.id.mainRowLAY);
            this.userNameText = (TextView)v.findViewById(R.id.userName);
            this.accessTimeText = (TextView)v.findViewById(R.id.accessTime);
            this.accessTypeText = (TextView)v.findViewById(R.id.accessType);
            this.accessResponseIcon = (ImageView)v.findViewById(R.id.accessResponseIV);
        }
    }
}
