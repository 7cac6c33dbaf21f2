package com.renvatro.android.smartpanicsNG.features.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The start screen's pager. */
class CustomSwipeViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
