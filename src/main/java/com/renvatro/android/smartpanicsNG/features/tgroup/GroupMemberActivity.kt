/*
 * A fragment whose arguments hold a parcelled DeviceInfo under DEVICE_OBJECT and a photo address
 * under URL. onCreateView fills the profile layout from them each time it runs.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.domain.DeviceInfo
import com.squareup.picasso.Picasso

/** A group member's profile: the DEVICE_OBJECT's name and phone, and the photo at URL. */
class GroupMemberActivity : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.group_member, container, false)
        val args = requireArguments()
        // requireArguments throws when no arguments were set, and !! throws when DEVICE_OBJECT is
        // missing.
        val device = args.getParcelable<DeviceInfo>("DEVICE_OBJECT")!!
        view.findViewById<TextView>(R.id.tvName).text = device.nombre
        view.findViewById<TextView>(R.id.tvPhone).text = device.telefono
        // Picasso loads the photo off the main thread. It shows icon_user when the address cannot
        // be loaded.
        Picasso.with(requireContext()).load(args.getString("URL")).error(R.drawable.icon_user)
            .into(view.findViewById<ImageView>(R.id.ivPhoto))
        return view
    }
}
