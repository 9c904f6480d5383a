/*
 * Checks that UserListAdapter clears a row's access-result icon when the holder is reused for a
 * user without a last access. One holder is bound to a record with a result, then rebound to a
 * record whose access fields are all zero.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.parser.LockParser;
import com.zennero.android.dmart.MyAppSubclass;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserListAdapterTest {

    /** A row that showed a user's access result, recycled for a user with no access yet: no result icon. */
    @Test
    public void recycledRowShowsNoOtherUsersResult() {
        MyAppSubclass app = (MyAppSubclass) RuntimeEnvironment.getApplication();
        UserListAdapter adapter = new UserListAdapter(app);
        // The first record carries result 1 and a timestamp. The second is all zeros after the
        // flags, so LockParser gives it no last access time.
        adapter.setUsers(new ArrayList<>(Arrays.asList(
                LockParser.parseUserRecord("02;2;anna;3;2;0;0;0;0;0;0;0;0;1;26;01;10;08;30\r"),
                LockParser.parseUserRecord("02;3;bruno;0;2;0;0;0;0;0;0;0;0;0;0;0;0;0;0\r"))));
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The RecyclerView with a layout manager only serves as the parent the row is created for.
        UserListAdapter.UserViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertNotNull(row.accessResponseIcon.getDrawable());
        // Rebinding the same holder to another position stands for recycling without any
        // scrolling.
        adapter.onBindViewHolder(row, 1);
        assertNull(row.accessResponseIcon.getDrawable());
    }
}
