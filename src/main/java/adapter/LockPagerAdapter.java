package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.bluetooth.ResultCallback;

public class LockPagerAdapter extends FragmentStatePagerAdapter {
    public LockPagerAdapter(FragmentManager fragmentManager, ResultCallback callback) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return 0;
    }
}
