package com.garvonix.sobarentainstantmanager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class SectionsPagerAdapter extends FragmentPagerAdapter {

    SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // called to instantiate the fragment for the given page
        SettingsFragment mFragment = new SettingsFragment();
        InstantFragment iFragment = new InstantFragment();
        switch (position) {
            case 0:
                return mFragment.newInstance("Settings");
            case 1:
                return iFragment.newInstance("SecondFragment, App");


            default:
                return iFragment.newInstance("SecondFragment, Default");
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
