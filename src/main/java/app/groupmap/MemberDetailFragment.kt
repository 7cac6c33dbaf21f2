package app.groupmap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.renvatro.android.Aura.R

/** The group page: the group map, with the member screens it opens shown over it. */
class MemberDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.member_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.memberContainer, GroupMapFragment()).commit()
            // The activity's back then pops this page's own back stack before it leaves.
            parentFragmentManager.beginTransaction().setPrimaryNavigationFragment(this).commit()
        }
    }

    /** Opens screens in the group page's container, each undone by back. */
    class Navigator {
        /** Puts the fragment over the current one. */
        fun addFragment(fm: FragmentManager, fragment: Fragment) {
            fm.beginTransaction().add(R.id.memberContainer, fragment).addToBackStack(null).commit()
        }

        /** Shows the fragment in place of the current one. */
        fun showFragment(fm: FragmentManager, fragment: Fragment) {
            fm.beginTransaction().replace(R.id.memberContainer, fragment).addToBackStack(null).commit()
        }
    }

    companion object {
        val navigator = Navigator()
    }
}
