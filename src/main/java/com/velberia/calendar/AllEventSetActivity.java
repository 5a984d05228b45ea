/*
 * Shows two swipeable pages, an event-set list and a discovery list, in a ViewPager, and uses a
 * RadioGroup as a tab switcher that stays in step with the pager in both directions. Swiping
 * reaches onPageSelected, which checks the matching button and logs a page-view analytics event.
 * Tapping a button reaches onCheckedChanged, which moves the pager and logs as well. Page indexes
 * double as the switcher's child indexes.
 */
package com.velberia.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velberia.calendar.eventSet.AllEventSetsFragment;
import com.velberia.calendar.eventSet.DiscoveryFragment;
import com.velberia.calendar.utils.AnalyzeUtil;

public class AllEventSetActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener
{
    private static final String TAG = "AllEventsActivity";
    /**
     * Each page index must equal the index of its RadioButton inside the switcher, because the
     * same number is used for both.
     */
    private static final int EVENT_SET_FRAGMENT_POSITION = 0;
    private static final int DISCOVERY_FRAGMENT_POSITION = 1;
    private static final int FRAGMENT_COUNT = 2;
    
    private FragmentPagerAdapter  mPagerAdapter;
    private ViewPager             mViewPager;
    private RadioGroup            mSwitcher;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_all_events);
        setTitle("");
        
        mSwitcher = (RadioGroup)findViewById(R.id.switcher);
        mSwitcher.setOnCheckedChangeListener(this);
        
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        // FragmentPagerAdapter calls getItem only when no fragment for that position exists yet in
        // the fragment manager. Position 0 gives the event-set list, and every other position
        // (here only 1) gives the discovery list.
        mPagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                if (position == 0) {
                    fragment = new AllEventSetsFragment();
                } else {
                    fragment = new DiscoveryFragment();
                }
                return fragment;
            }
            
            @Override
            public int getCount() {
                return FRAGMENT_COUNT;
            }
        };
        // Logs the first page view and checks the first button before the adapter is attached.
        // Checking a button that was not yet checked also fires onCheckedChanged.
        onSelectPage(0);
        updateSwitch(0);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {
                // Guards the cast in updateSwitch: a position with no child, or whose child is not
                // a RadioButton, leaves the switcher and the analytics untouched.
                if (mSwitcher.getChildAt(position) != null && (mSwitcher.getChildAt(position) instanceof RadioButton)) { 
                    updateSwitch(position);
                    onSelectPage(position);
                }
            }
        });
    }
    
    /**
     * Precondition: the child at this position exists and is a RadioButton, otherwise the cast or
     * the call throws.
     */
    private void updateSwitch(int position) {
        ((RadioButton)mSwitcher.getChildAt(position)).setChecked(true);
    }
    
    private void onSelectPage(int position) {
        if (position == EVENT_SET_FRAGMENT_POSITION) {
            AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_EVENT_SET_LIST-00");
        } else {
            AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_DISCOVERY_LIST-00");
        }
    }

    @Override
    public void onClick(View v) 
    {
        switch(v.getId()) 
        {
            case R.id.nav_back :
                finish();
                break;
            default:
                break;
        }
    }
    
    /**
     * A checked button moves the pager, logs the view for that page, then logs one switch event
     * shared by both buttons. Changes from any other radio group are ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) 
    {
        if (group == mSwitcher) {
            switch (checkedId) 
            {
                case R.id.event_Set_switcher:
                    mViewPager.setCurrentItem(0);
                    onSelectPage(0);
                    AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_ALL_EVENT_LIST-01");
                    break;
                case R.id.discovery_switcher:
                    mViewPager.setCurrentItem(1);
                    onSelectPage(1);
                    AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_ALL_EVENT_LIST-01");
                    break;
                default:
                    break;
            };
        }
    }
    
}
