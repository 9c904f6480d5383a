/*
 * Lists one user's access log entries, showing time, access type and result icon per row but no
 * user name. setLogs replaces the list, and bindLogRow fills each recycled LogViewHolder from the
 * AccessLog at its position. Every row uses the adapter's resources and date format.
 */
package app.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.AccessLog;

public class UserAccessLogAdapter extends RecyclerView.Adapter {
    MyAppSubclass app;
    Resources resources;
    private ArrayList logs = new ArrayList();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public UserAccessLogAdapter(MyAppSubclass app) {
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

    /**
     * Mirrors the other access log row, minus the user name. Result codes 1 and 2 choose the icon,
     * and any other code shows none.
     */
    public void bindLogRow(LogViewHolder vh, int pos) {
        AccessLog log = (AccessLog)logs.get(pos);

        // A missing time hides the field but keeps its space in the row.
        if (log.getAccessTime() != null) {
            vh.accessTimeText.setText(this.dateFormat.format(log.getAccessTime().getTime()));
            vh.accessTimeText.setVisibility(View.VISIBLE);
        }
        else
            vh.accessTimeText.setVisibility(View.INVISIBLE);

        // The log entry builds its own access type text from the adapter's resources.
        String accessType = log.getAccessTypeText(this.resources);
        vh.accessTypeText.setText(accessType);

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
                .inflate(R.layout.activity_user_access_log_row, parent, false);

        return new LogViewHolder(v);
    }

    /**
     * Keeps the caller's list object itself, and reports only positions 0 up to the new size as
     * changed.
     */
    public void setLogs(ArrayList log_list) {
        this.logs = log_list;
        notifyItemRangeChanged(0, this.logs.size());
    }

    /**
     * The views are found once when the holder is created, and rowLayout gets no listener here.
     */
    public class LogViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        TextView accessTimeText;
        TextView accessTypeText;
        ImageView accessResponseIcon;

        public LogViewHolder(View v) {
            super(v);

            this.rowLayout = (LinearLayout)v.findViewById(R.id.mainRowLAY);
            this.accessTimeText = (TextView)v.findViewById(R.id.accessTime);
            this.accessTypeText = (TextView)v.findViewById(R.id.accessType);
            this.accessResponseIcon = (ImageView)v.findViewById(R.id.accessResponseIV);
        }
    }
}
