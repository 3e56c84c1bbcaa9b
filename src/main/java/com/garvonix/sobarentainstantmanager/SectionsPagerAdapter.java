package com.garvonix.sobarentainstantmanager;

import a.g.a.c;
import a.g.a.h;
import a.g.a.l;

class SectionsPagerAdapter extends l {

    SectionsPagerAdapter(h fm) {
        super(fm);
    }

    @Override
    public c m(int position) {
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
    public int c() {
        return 2;
    }
}
