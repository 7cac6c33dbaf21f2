/*
 * Shows MemberListFragment as the activity's whole content. On recreation the fragment manager
 * restores the fragment already added, so the check keeps a second one from being stacked on it.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.groupmap.MemberListFragment

/** The group's configuration screen, listing its members. */
class ConfigureGroupFragment : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MemberListFragment()).commit()
        }
    }
}
