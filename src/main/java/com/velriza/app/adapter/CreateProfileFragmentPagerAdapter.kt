/*
 * Supplies the five pages of a profile creation flow in fixed order: name, contact, age, email,
 * then a success page. FragmentStatePagerAdapter calls getItem when a page's fragment must be
 * created, and each call also records that fragment in the fragments list.
 */
package com.velriza.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.velriza.app.ui.fragment.BaseFragment
import com.velriza.app.ui.fragment.CreateProfileAgeFragment
import com.velriza.app.ui.fragment.CreateProfileContactFragment
import com.velriza.app.ui.fragment.CreateProfileEmailFragment
import com.velriza.app.ui.fragment.CreateProfileNameFragment
import com.velriza.app.ui.fragment.CreateProfileSuccessFragment

import java.util.ArrayList

class CreateProfileFragmentPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm) {

    /**
     * Entries are appended in the order getItem is called, which follows fragment creation rather
     * than page position, so an index here need not match a page index.
     */
    val fragments = ArrayList<BaseFragment>()
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> {
                val fragment = CreateProfileNameFragment.getInstance()
                fragments.add(fragment)
                fragment
            }
            1 -> {
                val fragment = CreateProfileContactFragment.getInstance()
                fragments.add(fragment)
                fragment
            }
            2 -> {
                val fragment = CreateProfileAgeFragment.getInstance()
                fragments.add(fragment)
                fragment
            }
            3 -> {
                val fragment = CreateProfileEmailFragment.getInstance()
                fragments.add(fragment)
                fragment
            }
            else -> {
                val fragment =
                    CreateProfileSuccessFragment.instance
                fragments.add(fragment)
                fragment
            }
        }
    }

    override fun getCount(): Int {
        // Fixed page count that must stay in step with the branches in getItem.
        return 5
    }
}
