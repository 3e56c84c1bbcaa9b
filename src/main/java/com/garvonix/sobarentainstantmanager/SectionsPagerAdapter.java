/*
 * Supplies the two pages of a ViewPager: a settings fragment at position 0 and the instant WebView
 * fragment at position 1.
 */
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
        SettingsFragment settingsFragment = new SettingsFragment();
        InstantFragment instantFragment = new InstantFragment();
        switch (position) {
            case 0:
                return settingsFragment.newInstance("Settings");
            case 1:
                // A fresh InstantFragment has a null instance field, so newInstance returns
                // another new fragment holding this msg.
                return instantFragment.newInstance("SecondFragment, App");


            default:
                return instantFragment.newInstance("SecondFragment, Default");
        }
    }

    @Override
    public int getCount() {
        // FragmentPagerAdapter asks getItem only for positions below this count.
        return 2;
    }
}
