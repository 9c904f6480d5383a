/*
 * Lists users with their name, last access and a disabled marker, and opens the user detail screen
 * when a row is tapped. setUsers supplies the list and also loads the resources that bindUserRow
 * reads, so it has to run before any row is bound. Until then the list is empty and nothing binds.
 * A tap stores the user's id in the app state and starts UserDetailActivity from the application
 * context.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennero.android.dmart.Activity.UserDetailActivity;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.UserRecord;

public class UserListAdapter extends RecyclerView.Adapter {
    MyAppSubclass app;
    /**
     * Null until setUsers runs, because the constructor does not set it.
     */
    Resources resources;
    private ArrayList users = new ArrayList();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    String displayName = null;

    public UserListAdapter(MyAppSubclass app) {
        this.app = app;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout rowLayout;
        TextView nameText;
        RelativeLayout lastAccessLayout;
        TextView lastAccessTimeText;
        ImageView accessResponseIcon;
        ImageView disabledIcon;

        public UserViewHolder(View v) {
            super(v);

            this.rowLayout = (LinearLayout)v.findViewById(R.id.mainRowLAY);
            this.nameText = (TextView)v.findViewById(R.id.title);
            this.lastAccessLayout = (RelativeLayout)v.findViewById(R.id.lastAccessLAY);
            this.lastAccessTimeText = (TextView)v.findViewById(R.id.lastAccessTime);
            this.accessResponseIcon = (ImageView)v.findViewById(R.id.accessResponseIV);
            this.disabledIcon = (ImageView)v.findViewById(R.id.userDisabledIV);

            this.rowLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, so the tap maps to the user the row shows
            // at that moment.
            int pos = getAdapterPosition();

            UserRecord user = (UserRecord)UserListAdapter.this.users.get(pos);

            UserListAdapter.this.openUserDetail(user.getUserId());
        }
    }

    private void openUserDetail(int user_id) {
        // The chosen user is passed through app state, not through intent extras.
        this.app.setSelectedUserId(user_id);
        Intent u = new Intent(this.app.getApplicationContext(), UserDetailActivity.class);
        // Starting an activity from the application context, which is not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        u.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.app.getApplicationContext().startActivity(u);
    }

    public void bindUserRow(UserViewHolder vh, int pos) {
        UserRecord user = (UserRecord)this.users.get(pos);

        // The "serratura" name marks the lock's own user and is shown with the localized label.
        // The colour set here is overwritten by the disabled-flag branch below for a disabled user.
        if (user.getUserName().equals("serratura") == true) {
            this.displayName = this.resources.getString(R.string.lockAccessLog_lockUserLocalized);
            vh.nameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), R.color.btn_open_normal));
        }
        else {
            this.displayName = user.getUserName();
            vh.nameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), R.color.rowItemTitle));
        }
        vh.nameText.setText(this.displayName);

        // Clearing the icon first means only the branches below can set it again. Without a last
        // access, the time line shows the no-log text and no icon.
        vh.accessResponseIcon.setImageDrawable(null);
        if (user.getLastAccessTime() != null) {
            // The localized label and the formatted time are joined with one space.
            vh.lastAccessTimeText.setText(this.resources.getString(R.string.userMan_lastAccess) + " " + this.dateFormat.format(user.getLastAccessTime().getTime()));

            // The icon is set only when a last access exists and its result is 1 or 2. In every
            // other case the row shows none, cleared above, not the icon of its previous user.
            if (user.getLastAccessResult() == 1)
                vh.accessResponseIcon.setImageResource(R.mipmap.log_access_ok);
            else if (user.getLastAccessResult() == 2)
                vh.accessResponseIcon.setImageResource(R.mipmap.log_access_err);
        }
        else
            vh.lastAccessTimeText.setText(this.resources.getString(R.string.userMan_noAccessLog));

        // Flag 0x20 marks a disabled user
        if ((user.getAccessFlags() & 0x20) != 0) {
            vh.disabledIcon.setVisibility(View.VISIBLE);
            vh.nameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), R.color.text_color_secondary));
        }
        else {
            vh.disabledIcon.setVisibility(View.GONE);
            // An enabled user gets the same colour the name branch above chose. So the final
            // colour depends only on the disabled flag and whether the name is "serratura".
            vh.nameText.setTextColor(ContextCompat.getColor(this.app.getApplicationContext(), user.getUserName().equals("serratura") ? R.color.btn_open_normal : R.color.rowItemTitle));
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_users_row, parent, false);

        return new UserViewHolder(v);
    }

    /**
     * Resources are loaded here rather than in the constructor, before the change notice triggers
     * any bind.
     */
    public void setUsers(ArrayList user_list) {
        this.users = user_list;
        this.resources = this.app.getApplicationContext().getResources();
        notifyItemRangeChanged(0, this.users.size());
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUserRow((UserViewHolder)holder, position);
    }
}
