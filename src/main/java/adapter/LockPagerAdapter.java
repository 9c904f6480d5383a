/*
 * Backs a week pager of day pages for the selected user's opening hours. getItem builds each page
 * with only its day index in the arguments, and instantiateItem then attaches the shared
 * ResultCallback, also to pages the fragment manager restores. A page reads that day's bit mask
 * from the user record, turns its runs of set bits into TimeSlots through DialogUtils, and lists
 * them. Adding starts UserIntervalAddActivity for the day; deleting clears the slot's bits in the
 * record and reports the change to the callback.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zennero.android.dmart.Activity.UserIntervalAddActivity;
import com.zennero.android.dmart.MyAppSubclass;
import com.zennero.android.dmart.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.bluetooth.DialogUtils;
import app.bluetooth.ResultCallback;
import app.lock.parser.TimeSlot;
import app.model.UserRecord;

/**
 * Seven pages, Monday (0) to Sunday (6), each listing the selected user's opening intervals of that day.
 */
public class LockPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Shared by every page; getPageTitle casts it to Context, so it must be one.
     */
    ResultCallback callback;

    public LockPagerAdapter(FragmentManager fragmentManager, ResultCallback callback) {
        super(fragmentManager);
        this.callback = callback;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the day goes into the arguments; the callback is attached later, in
        // instantiateItem.
        DayPageFragment page = new DayPageFragment();
        Bundle args = new Bundle();
        args.putInt("DAY", position);
        page.setArguments(args);
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages restored by the fragment manager come through here too, so each gets the callback.
        DayPageFragment page = (DayPageFragment) super.instantiateItem(container, position);
        page.callback = callback;
        return page;
    }

    @Override
    public int getCount() {
        // Positions 0 to 6 double as indexes into week_days and as each page's day.
        return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The callback is the screen that holds the pager.
        return ((Context) callback).getResources().getStringArray(R.array.week_days)[position];
    }

    public static class DayPageFragment extends Fragment {
        ResultCallback callback;
        /**
         * 0 to 6, set from the "DAY" argument in onCreateView; it picks which of the user's seven
         * masks getMask and setMask touch.
         */
        int day;
        ListView intervalsList;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_day_page, container, false);
            day = getArguments().getInt("DAY");
            intervalsList = (ListView) view.findViewById(R.id.intervalsLV);
            view.findViewById(R.id.addBT).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle week = new Bundle();
                    week.putInt("DAY", day);
                    startActivity(new Intent(getActivity(), UserIntervalAddActivity.class).putExtra("WEEK", week));
                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Shown again on each return, so an interval added meanwhile appears.
            showIntervals();
        }

        /**
         * Looks the user up in the application on every call, so the page always works on the
         * current selection and record.
         */
        private UserRecord selectedUser() {
            MyAppSubclass app = (MyAppSubclass) getActivity().getApplicationContext();
            return app.getUsers().get(app.getSelectedUserId());
        }

        /**
         * Any value outside 0 to 5 falls through to Sunday.
         */
        private long getMask(UserRecord user) {
            if (day == 0) return user.getMondayHours();
            else if (day == 1) return user.getTuesdayHours();
            else if (day == 2) return user.getWednesdayHours();
            else if (day == 3) return user.getThursdayHours();
            else if (day == 4) return user.getFridayHours();
            else if (day == 5) return user.getSaturdayHours();
            else return user.getSundayHours();
        }

        /**
         * Must keep the same day mapping as getMask, or a delete would write the cleared mask into
         * another day.
         */
        private void setMask(UserRecord user, long mask) {
            if (day == 0) user.setMondayHours(mask);
            else if (day == 1) user.setTuesdayHours(mask);
            else if (day == 2) user.setWednesdayHours(mask);
            else if (day == 3) user.setThursdayHours(mask);
            else if (day == 4) user.setFridayHours(mask);
            else if (day == 5) user.setSaturdayHours(mask);
            else user.setSundayHours(mask);
        }

        private void showIntervals() {
            // Mask to bit ranges to TimeSlots, rebuilt from the record each time, so the list
            // always matches the stored mask.
            ArrayList<TimeSlot> slots = DialogUtils.buildTimeSlots(DialogUtils.getBitRanges(getMask(selectedUser())));
            // TimeSlot sorts by descending position, which puts the earliest interval first.
            Collections.sort(slots);
            intervalsList.setAdapter(new ArrayAdapter<TimeSlot>(getActivity(), R.layout.fragment_day_page_row, R.id.intervalTV, slots) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    // Final so the delete listener below captures this row's slot; the text treats
                    // start and end as minutes, so 570 and 1080 read 09:30 - 18:00.
                    final TimeSlot slot = getItem(position);
                    ((TextView) row.findViewById(R.id.intervalTV)).setText(String.format("%02d:%02d - %02d:%02d",
                            slot.getStart() / 60, slot.getStart() % 60, slot.getEnd() / 60, slot.getEnd() % 60));
                    // Set again on every getView because rows are recycled and would otherwise
                    // delete the slot they showed before.
                    row.findViewById(R.id.deleteBT).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteInterval(slot);
                        }
                    });
                    return row;
                }
            });
        }

        private void deleteInterval(TimeSlot slot) {
            UserRecord user = selectedUser();
            // Clears only the slot's bits: a mask 0b1111 with range 0b0110 becomes 0b1001, keeping
            // the other intervals.
            setMask(user, getMask(user) & ~slot.toRange());
            // Redrawn before the callback so the page already shows the removal.
            showIntervals();
            // The screen sends the changed week to the lock and stays on this page.
            Bundle bundle = new Bundle();
            // The callback gets a map with the single key "UPDATE_INTERVAL", whose bundle carries
            // this day under "MPAGE".
            bundle.putInt("MPAGE", day);
            HashMap<String, Bundle> result = new HashMap<>();
            result.put("UPDATE_INTERVAL", bundle);
            callback.onResult(result);
        }
    }
}
