/*
 * Hosts a two-page swipe pager and, as the address search's listener, puts the chosen address into
 * tvAddress. FragmentPagerAdapter calls getItem only for a page it has no fragment for yet, so
 * each page's fragment is made once and is later found again by its tag.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit

import android.location.Address
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.groupmap.MemberDetailFragment
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.SearchAddressActivity
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager
import listeners.OnAddressSelectedListener

/** The program's start: page 0 searches an address, page 1, shown first, is the group map. */
class SplashActivity : AppCompatActivity(), OnAddressSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val pager = findViewById<CustomSwipeViewPager>(R.id.pager)
        // Under this behaviour, the page out of view stays STARTED, and only the page in view is
        // resumed.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2

            override fun getItem(position: Int): Fragment =
                if (position == 0) SearchAddressActivity().apply { setListener(this@SplashActivity) }
                else MemberDetailFragment()
        }
        pager.currentItem = 1
    }

    override fun onAddressSelected(details: Address) {
        // getAddressLine(0) is null when the Address has no lines, which leaves the text empty.
        findViewById<TextView>(R.id.tvAddress).text = details.getAddressLine(0)
    }
}
