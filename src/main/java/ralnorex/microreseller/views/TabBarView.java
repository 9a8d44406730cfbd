package ralnorex.microreseller.views;

import android.support.v4.view.ViewPager;

/**
 * A view that can be bound to a view pager.
 */
public interface TabBarView {
    /**
     * Set the view pager.
     */
    void setViewPager(ViewPager viewPager);
}
