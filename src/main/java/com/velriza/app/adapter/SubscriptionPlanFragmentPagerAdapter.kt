/*
 * Supplies a view pager with one SubscriptionPlanFragment per plan item, built from the item at
 * that position. The page count equals the list size.
 */
package com.velriza.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.velriza.app.modal.SubscriptionPlanItem
import com.velriza.app.ui.fragment.SubscriptionPlanFragment

class SubscriptionPlanFragmentPagerAdapter(
        fm: FragmentManager,
        private val subscriptionPlanItems: List<SubscriptionPlanItem>
) : FragmentStatePagerAdapter(fm) {
    /**
     * FragmentStatePagerAdapter can destroy pages and later call this again for the same position,
     * so each call builds a new fragment.
     */
    override fun getItem(position: Int): Fragment {
        return SubscriptionPlanFragment.getInstance(subscriptionPlanItems[position])
    }

    override fun getCount(): Int {
        return subscriptionPlanItems.size
    }

    // The tab of each page shows its plan's name.
    override fun getPageTitle(position: Int): CharSequence? {
        return subscriptionPlanItems[position].name
    }
}
