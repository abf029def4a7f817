package com.tortabex.takescreenshot.gallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.k

class GalleryPagerAdapter(
    fm: FragmentManager,
    private val fragments: List<Fragment>,
    private val titles: List<String>
) : k(fm, 1) {

    override fun a(): Int = fragments.size
    override fun c(position: Int): Fragment = fragments[position]
    override fun a(position: Int): CharSequence = titles[position]
}
