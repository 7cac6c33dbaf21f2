/*
 * Shows the user's group on a Google map as one marker per member, plus a card with details about
 * the tapped member and the distance from the device to that member. Control flows from view
 * creation, through the asynchronous map callback, to loadGroupPositions. Its HTTP response fills
 * the member list, and loadMembers may then append more devices and the own entry. drawMarkers
 * builds one Picasso target per member, and loadMarkerImages fetches the images in batches of
 * five. Each finished image becomes a marker, and once the marker count matches the member count
 * the camera zooms to fit them all. The member list, markers, targets and load counters are shared
 * state that clearMarkers resets before each redraw, while the active flag stops late image
 * callbacks from adding markers.
 */
package app.groupmap

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.DeviceInfo
import com.renvatro.android.smartpanicsNG.domain.GroupMember
import com.renvatro.android.smartpanicsNG.domain.Position
import com.renvatro.android.smartpanicsNG.domain.model.SmartPanicResult
import com.renvatro.android.smartpanicsNG.domain.model.TrackingAccount
import com.renvatro.android.smartpanicsNG.features.tgroup.ConfigureGroupFragment
import com.renvatro.android.smartpanicsNG.features.tgroup.GroupMemberActivity
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import common.ApiAuth
import common.AppMode
import common.ImageTransform

import entity.MovilesResult

import executor.JobExecutor

import geo.GeoUtils

import http.HttpCallback
import http.HttpRequest

import imageloader.PicassoDownloader

import images.BitmapUtils
import images.ImageUrlBuilder

import marker.MarkerIconFactory

import network.HttpClientProvider
import network.RequestMode

import observer.DefaultObserver

import org.json.JSONObject

import repository.MemberRepository

import thread.UiThread

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fragment that owns the map, receives it through onMapReady and handles marker taps itself. Every
 * view is looked up in bindViews and used with !! afterwards, so the view-bound methods expect
 * onCreateView to have run first.
 */
class GroupMapFragment : Fragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    /**
     * Child map fragment found in the inflated layout; its getMapAsync call is what eventually
     * starts loading the group.
     */
    private var mapFragment: SupportMapFragment? = null
    private var googleMap: GoogleMap? = null
    /**
     * True while resumed and cleared in onPause, so drawMarkers and image callbacks that arrive
     * later cancel loads instead of touching the map.
     */
    private var mIsViewActive = true
    /**
     * Members in draw order. An index here matches the index of the Picasso target in mTargets and
     * of the image requested in loadMarkerImages. A successful loadGroupPositions response
     * replaces it with a new list.
     */
    private var mMembers: MutableList<GroupMember> = ArrayList()
    /**
     * Strong references to the marker image targets. Picasso holds targets only weakly, so without
     * this list a pending target could be collected before its callback fires.
     */
    private val mTargets = ArrayList<Target>()
    /**
     * Number of targets in the current draw that have produced a marker; it decides when the next
     * batch of five images is requested.
     */
    private var mImageLoadCount = 0
    /**
     * Index of the first member in the batch of images being requested.
     */
    private var mImageStartPosition = 0
    /**
     * Markers added in the current draw; compared with the member count to tell when all have
     * arrived and the camera can zoom.
     */
    private val mMarkers = ArrayList<Marker>()
    /**
     * Member behind the last tapped marker, read by the profile button and when building the
     * detail fragment.
     */
    private var mSelectedMember: GroupMember? = null
    /**
     * Position of the last member processed by drawMarkers, used to center the camera when there
     * is only one member.
     */
    private var mCameraPosition: LatLng? = null
    /**
     * Device position, taken from the fused provider or from the server's last reported position;
     * one end of the distance.
     */
    private var mActualLocation: LatLng? = null
    /**
     * Position of the tapped member; the other end of the distance and the target of the location
     * button.
     */
    private var mSelectedLocation: LatLng? = null
    /**
     * Set once another member's marker is tapped, so a location fix that arrives later refreshes
     * the distance text.
     */
    private var mRequestLocation = false
    private var mButtonRetry: AppCompatButton? = null
    private var mLlMainLayout: CardView? = null
    private var mLlRetryLayout: RelativeLayout? = null
    private var mContainer: RelativeLayout? = null
    private var mConfigButton: AppCompatButton? = null
    private var mTvNotPosition: TextView? = null
    private var mTvNombre: TextView? = null
    private var mTvPhone: TextView? = null
    private var mTvDistance: TextView? = null
    private var mTvFecha: TextView? = null
    private var mIvImagen: ImageView? = null
    private var mIvEsGrupo: ImageView? = null
    private var mLlPerfil: LinearLayout? = null
    private var mLlUbi: LinearLayout? = null
    private var mIvCerrar: ImageView? = null
    private var mCvCuadroInfo: CardView? = null
    private var mLocationRequest: HttpRequest? = null
    private var mCardView: CardView? = null
    private var memberService: MemberRepository? = null
    /**
     * Picasso instance built lazily in loadImage on the app's HTTP client and shut down in
     * onDestroyView.
     */
    private var mPicasso: Picasso? = null

    /**
     * Reads the fused provider's last known location when either fine or coarse permission is
     * granted, and does nothing otherwise. The result arrives asynchronously and is stored even
     * when no marker has been tapped, so onMapReady can center on it if it arrived first. The
     * distance text is refreshed only when mRequestLocation is set.
     */
    private fun requestCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationProviderClient = LocationServices.getFusedLocationProviderClient(
                requireContext()
            )

            val locationTask = locationProviderClient.lastLocation
            locationTask.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    mActualLocation = LatLng(location.latitude, location.longitude)
                    if (mRequestLocation) {
                        showDistance()
                    }
                } else if (mRequestLocation) {
                    // No last known fix on the device: ask the server for the last reported position
                    fetchUserLocation()
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog only when neither fine nor coarse permission is granted.
     * Accepting asks for both permissions through the host activity with request code 300, so the
     * result is delivered to the activity's permission callback.
     */
    private fun showLocationPermissionDialog() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage(R.string.activate_on_my_way_tracking_alert)
            builder.setCancelable(false)
                .setPositiveButton(
                    R.string.accept,
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                        // The dialog can still be on screen after the fragment is detached, and
                        // requireActivity would then throw.
                        if (isAdded) {
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ),
                                300
                            )
                        }
                    })
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * In GROUP_ONLY mode the list from loadGroupPositions is drawn as it is, and an empty list
     * leaves the map card as it was. In any other mode the member repository is asked for devices
     * with tip_nTipo "3", their results are appended to that list, and the own device may be added
     * before drawing.
     */
    private fun loadMembers() {
        if (RenvaTroApplication.getAccountData().getAppMode() == AppMode.GROUP_ONLY) {
            mContainer!!.visibility = View.GONE
            if (!mMembers.isEmpty()) {
                mLlMainLayout!!.visibility = View.VISIBLE
                drawMarkers()
            }
        } else {
            mLlRetryLayout!!.visibility = View.GONE
            mContainer!!.visibility = View.VISIBLE

            val list = HashMap<String, String>()
            list.put("tip_nTipo", "3")

            memberService!!.setParams(list)
            // The observer callbacks update views with !!, so they rely on the views bound in
            // bindViews.
            memberService!!.execute(object : DefaultObserver<MovilesResult>() {
                // On error the retry view replaces both the loading view and the map card.
                override fun onError(t: Throwable) {
                    mLlRetryLayout!!.visibility = View.VISIBLE
                    mLlMainLayout!!.visibility = View.GONE
                    mContainer!!.visibility = View.GONE
                }

                override fun onComplete() {
                    // After an unsuccessful response onNext has already shown the retry view.
                    if (mLlRetryLayout!!.visibility == View.VISIBLE) return
                    mLlRetryLayout!!.visibility = View.GONE
                    mLlMainLayout!!.visibility = View.VISIBLE
                    mContainer!!.visibility = View.GONE
                }

                // Appends every returned device to the members already loaded from the group
                // positions. The list is not cleared here, so the combined list is what gets
                // drawn.
                override fun onNext(response: MovilesResult) {
                    if (response.isSuccess()) {
                        for (movil in response.getMoviles()) mMembers.add(
                            GroupMember(
                                movil
                            )
                        )
                        // With a non-empty list, the own device is added only when both fine and
                        // coarse permissions are granted and a location provider is on, so it can
                        // be drawn from a device fix.
                        if (!mMembers.isEmpty()) {
                            if (isAdded
                                && ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                                && isLocationEnabled()
                            ) {
                                // Add the own account unless it is already part of the list
                                var addWhiteLabel = true
                                // Looks for an entry whose tracking IMEI equals the device IMEI;
                                // for example, if the group already lists this phone, no second
                                // marker is made for it.
                                for (member in mMembers) {
                                    val tracking = member.getCuentasegumiento()
                                    if (tracking != null && tracking.imei != null
                                        && tracking.imei == RenvaTroApplication.getAppGlobalData().imei
                                    ) {
                                        addWhiteLabel = false
                                        break
                                    }
                                }
                                if (addWhiteLabel) {
                                    // The own entry's name ends in "<>", which onMarkerClick
                                    // strips before showing or comparing the name.
                                    mMembers.add(
                                        GroupMember(
                                            TrackingAccount(
                                                RenvaTroApplication.getAccountData().getNombre() + "<>",
                                                RenvaTroApplication.getAccountData().getImei()
                                            )
                                        )
                                    )
                                }
                            }
                            mTvNotPosition!!.visibility = View.GONE

                        } else {
                            // With no members at all, the own device is drawn alone only when it
                            // can be located. Otherwise the no-position text is shown and the map
                            // is not redrawn.
                            if (!isAdded
                                || ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(
                                    requireContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                                || !isLocationEnabled()
                            ) {
                                mTvNotPosition!!.visibility = View.VISIBLE
                                return
                            }
                            mTvNotPosition!!.visibility = View.GONE
                            mMembers.add(
                                GroupMember(
                                    TrackingAccount(
                                        RenvaTroApplication.getAccountData().getNombre() + "<>",
                                        RenvaTroApplication.getAccountData().getImei()
                                    )
                                )
                            )
                        }
                        // Draws whatever the list now holds, including any own entry added above.
                        drawMarkers()
                    } else {
                        // An unsuccessful result shows the retry view; onComplete then sees it
                        // visible and leaves it in place.
                        mLlRetryLayout!!.visibility = View.VISIBLE
                        mLlMainLayout!!.visibility = View.GONE
                        mContainer!!.visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * True when either the GPS or the network provider is on; the passive provider is not checked.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Builds bounds covering every current marker and animates the camera to them in 300 ms with
     * 300 px of padding. LatLngBounds.Builder.build throws when nothing was included, so this
     * needs at least one marker; checkMarkersAdded calls it only right after a marker was added.
     */
    private fun zoomToFitMarkers() {
        val b = LatLngBounds.Builder()
        for (marker in mMarkers) {
            b.include(marker.position)
        }
        val mBounds = b.build()
        val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(mBounds, 300)
        // The camera update is built first; without a map nothing is animated.
        val map = googleMap ?: return
        map.animateCamera(cu, 300,
            if (mMarkers.size == 1)
                object : GoogleMap.CancelableCallback {
                    override fun onCancel() {}
                    override fun onFinish() {
                        // A single marker makes the bounds zoom in too far
                        val cu2: CameraUpdate = CameraUpdateFactory.zoomBy(-3f)
                        googleMap?.animateCamera(cu2)
                    }
                }
            else null
        )
    }

    /**
     * Moves the camera, without animation, to the tapped member at zoom 10; does nothing before
     * any marker has been tapped.
     */
    private fun onUbiClick(view: View?) {
        val location = mSelectedLocation
        if (location != null) {
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10f))
        }
    }

    /**
     * Restarts from the first request, which resets the visible views and replaces the member
     * list.
     */
    private fun onRetryClick(view: View?) {
        loadGroupPositions()
    }

    private fun onConfigClick(view: View?) {
        // The target class is started as an activity through an Intent.
        startActivity(Intent(activity, ConfigureGroupFragment::class.java))
    }

    /**
     * Only tracking accounts (type 3) with a non-empty IMEI open a profile. When isMapMe is false,
     * the detail fragment gets a DeviceInfo copied field by field from the tracking account. When
     * it is true, openMemberDetail fetches the device record from the server instead.
     */
    private fun onProfileClick(view: View?) {
        if (mSelectedMember!!.type == 3 && !mSelectedMember!!.getCuentasegumiento()!!
                .imei!!.isEmpty()
        ) {
            if (!mSelectedMember!!.getCuentasegumiento()!!.isMapMe) {
                val pos = DeviceInfo()
                val track = mSelectedMember!!.getCuentasegumiento()

                pos.setImei(track!!.imei)
                pos.setCuentaId(track.cuentaId)
                pos.setNombre(track.nombre)
                pos.setId(track.id)
                pos.setUsucNombre(track.nombre)
                pos.setPushToken(track.pushToken)
                pos.setUsuiId(track.usuiId)
                pos.setUsuiIdCuenta(track.usuiIdCuenta)
                pos.setGroupEnabled(track.groupEnabled)
                pos.setHabilitarMultimedia(track.habilitarMultimedia)
                pos.setEnvioAudioAuto(track.envioAudioAuto)
                pos.setEnvioVideoAuto(track.envioVideoAuto)
                pos.setTelefono(track.telefono)

                // Added through the navigator on the parent fragment manager, so the detail is
                // placed over this map.
                MemberDetailFragment.navigator.addFragment(parentFragmentManager, createMemberFragment(pos))
            } else {
                openMemberDetail()
            }
        }
    }

    /**
     * Hides only the info card; the selected member and location stay set, so the location button
     * still works.
     */
    private fun onInfoCloseClick(view: View?) {
        mCvCuadroInfo!!.visibility = View.GONE
    }

    /**
     * Tags each marker with its member so onMarkerClick can recover it; a null result from
     * addMarker would throw here.
     */
    private fun addMarker(options: MarkerOptions, member: GroupMember) {
        val marker = googleMap!!.addMarker(options)!!
        marker.tag = member
        mMarkers.add(marker)
    }

    /**
     * Opens the member list through the same navigator used for details.
     */
    private fun onListClick(view: View?) {
        MemberDetailFragment.navigator.showFragment(parentFragmentManager, MemberListFragment())
    }

    /**
     * Runs after each marker is added and acts only once every member has a marker. With several
     * members the camera fits them all. With exactly one it zooms to 15 on mCameraPosition, which
     * drawMarkers left at that member's position.
     */
    private fun checkMarkersAdded() {
        Log.d(TAG, "checkMarkersAdded")
        if (mMarkers.size == mMembers.size) {
            if (mMembers.size != 1) {
                zoomToFitMarkers()
            } else {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(mCameraPosition!!, 15f))
            }
        }
    }

    /**
     * Reads the first row of a positions response into mActualLocation and shows the distance. An
     * empty rows array, a missing field or a non-numeric coordinate throws and is only printed,
     * leaving the previous location and text unchanged.
     */
    private fun parseLocationResponse(response: String) {
        try {
            val mainObject = JSONObject(response)
            val array = mainObject.getJSONArray("rows")
            val current = Position()
            current.parseJson(array.getJSONObject(0))

            mActualLocation = LatLng(current.getLatitud().toDouble(), current.getLongitud().toDouble())
            showDistance()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the distance text from the current pair of locations and makes it visible again
     * after a tap on the own device hid it.
     */
    private fun showDistance() {
        mTvDistance!!.text = buildDistanceText()
        mTvDistance!!.visibility = View.VISIBLE
    }

    /**
     * Builds the member detail fragment with the device under "DEVICE_OBJECT", the selected
     * member's type under "TYPE_OBJECT" and its image URL under "URL". It reads mSelectedMember,
     * so it must only be called after a marker tap.
     */
    private fun createMemberFragment(mobile: DeviceInfo): Fragment {
        val fragment: Fragment = GroupMemberActivity()
        val bundle = Bundle()
        bundle.putParcelable("DEVICE_OBJECT", mobile)
        bundle.putInt("TYPE_OBJECT", mSelectedMember!!.type)
        bundle.putString(
            "URL",
            ImageUrlBuilder.getImageUrl(mSelectedMember!!)
        )
        fragment.arguments = bundle
        return fragment
    }

    /**
     * Cancels every pending marker image request; the targets stay in mTargets until the next
     * clearMarkers.
     */
    fun cancelMarkerLoads() {
        for (target in mTargets) {
            Picasso.with(context).cancelRequest(target)
        }
    }

    /**
     * Looks up the group's accounts, up to 1000 rows, with the same group and account filter as
     * loadGroupPositions, and opens the detail for the row whose IMEI is this device's. The filter
     * is percent-encoded before the auth query is appended. If no row matches, the request fails
     * or the body does not parse, nothing is shown.
     */
    fun openMemberDetail() {
        val port = RenvaTroApplication.getServerConfig().getPort().toString()
        var url = (RenvaTroApplication.getServerConfig().getBaseUrl() + ":" + port + "/rest/search/smartpaniccuenta?"
            + "limit=1000" + "&filter="
            + Uri.encode("[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getAccountData().getGrupoId() + "},"
            + "{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getAccountData().getCuentaId() + "}]"))

        url += ApiAuth.buildAuthQuery(false)

        HttpRequest(
            url,
            object : HttpCallback {
                override fun onResponse(success: Boolean, response: String) {
                    // Ignores responses that arrive after the fragment has left its activity.
                    if (activity == null) {
                        return
                    }

                    if (success) {
                        try {
                            val mainObject = JSONObject(response)
                            val array = mainObject.getJSONArray("rows")
                            for (i in 0..<array.length()) {
                                val device = DeviceInfo()
                                val parsed = device.parseJson(array.getJSONObject(i))
                                // Only the first row that parses and matches the device IMEI is
                                // used; the return ends the loop.
                                if (parsed && device.imei == RenvaTroApplication.getAppGlobalData().imei) {
                                    // Hides the parent's button row before the detail is added;
                                    // the cast requires the parent to be a MemberDetailFragment.
                                    val fragment = parentFragment as MemberDetailFragment?
                                    val view = fragment!!.requireView().findViewById<View>(R.id.llButtons)
                                    if (view != null) {
                                        view.visibility = View.INVISIBLE
                                    }
                                    MemberDetailFragment.navigator.addFragment(
                                        parentFragmentManager,
                                        createMemberFragment(device)
                                    )
                                    return
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            , RequestMode.HYBRID
        ).execute()
    }

    /**
     * Loads the tapped member into the info card, or hides the card when it already shows the same
     * name, so a second tap on a marker toggles the card. Returning true marks the tap as handled,
     * so the map neither centers on the marker nor opens its info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        mSelectedMember = marker.tag as GroupMember?
        val tracking = mSelectedMember?.getCuentasegumiento()

        if (tracking != null) {
            if (mCvCuadroInfo!!.isShown && mTvNombre!!.text.toString() == tracking.nombre?.replace("<>", "")) {
                mCvCuadroInfo!!.visibility = View.GONE
            } else {
                mTvNombre!!.text = tracking.nombre?.replace("<>", "") ?: ""
                mTvPhone!!.text = tracking.telefono ?: ""
                // fechaHora is formatted through its string form, so a null becomes "null" and
                // yields the fallback text.
                mTvFecha!!.text = formatDate(tracking.fechaHora.toString())

                val url = ImageUrlBuilder.getImageUrl(mSelectedMember!!)
                // The profile image is fetched without reading Picasso's memory cache or the HTTP
                // cache, and a gray user icon is shown when the load fails.
                context?.let {
                    Picasso.with(it)
                        .load(url)
                        .error(this.getTintedDrawable(R.drawable.icon_user, Color.GRAY))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(mIvImagen!!)
                }

                // A groupEnabled value of 1 shows the star icon and any other value shows the
                // other icon; both are tinted black.
                val adminDrawable = if ((mSelectedMember!!.getCuentasegumiento()!!.groupEnabled == 1)) R.drawable.ic_estrella
                else R.drawable.ic_smartpanics_citas

                mIvEsGrupo!!.setImageDrawable(this.getTintedDrawable(adminDrawable, Color.BLACK))

                // Falls back to the marker's own position when the stored coordinates are not
                // numeric.
                mSelectedLocation = try {
                    LatLng(tracking.latitud.toDouble(), tracking.longitud.toDouble())
                } catch (e: Exception) {
                    LatLng(marker.position.latitude, marker.position.longitude)
                }

                // For the own device the distance would be to itself, so the text is hidden but
                // keeps its space. For anyone else a fresh device location is requested, and its
                // callback shows the distance.
                if (tracking.imei!! == RenvaTroApplication.getAppGlobalData().imei) {
                    mTvDistance!!.visibility = View.INVISIBLE
                } else {
                    mRequestLocation = true
                    requestCurrentLocation()
                }

                mCvCuadroInfo!!.visibility = View.VISIBLE
            }
        }
        return true
    }

    /**
     * Parses the Date.toString form and writes it as day/month/year with 24-hour time. The output
     * formatter has no zone set, so the time is written in the device's default zone.
     */
    fun formatDate(originalDate: String): String {
        try {
            // Expects the text that Date.toString produces, whose zone is a name such as "UTC" or
            // "ART" or an offset such as "GMT-03:00". Anything else, including a null rendered as
            // text, ends in the fallback string.
            val entrada = SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
            entrada.setTimeZone(TimeZone.getTimeZone("GMT-03:00"))

            val date = entrada.parse(originalDate)

            val salida = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            return salida.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any parse failure is printed and shown as this text.
            return "Sin datos"
        }
    }

    /**
     * Asks the server for the most recent reported position of this device's IMEI (start 0, limit
     * 1). It is called only when the fused provider had no fix and a marker tap is waiting for a
     * distance.
     */
    private fun fetchUserLocation() {
        val port = RenvaTroApplication.getServerConfig().getPort().toString()
        val filter = "[{\"property\":\"sp_cIMEI\",\"value\":\"" + RenvaTroApplication.getAppGlobalData()
            .imei + "\"}]"
        var url = RenvaTroApplication.getServerConfig()
            .getBaseUrl() + ":" + port + "/rest/search/p_posicionesSP?" + "start=0&limit=1&filter=" + Uri.encode(filter)
        url += ApiAuth.buildAuthQuery(false)

        Log.i("UBICACION", url)

        HttpRequest(
            url,
            object : HttpCallback {
                override fun onResponse(success: Boolean, response: String) {
                    // Views are touched only while the fragment has an activity.
                    if (success && activity != null) {
                        parseLocationResponse(response)
                        // Without a parsed position there is no distance to show.
                        if (mActualLocation != null) showDistance()
                    }
                }
            }
            , RequestMode.HYBRID
        ).execute()
    }

    /**
     * Converts metres to kilometres and picks the unit: 1 km or more is rounded to whole
     * kilometres, and anything less is rounded to whole metres. For example, 2,600 m gives km 2.6
     * and reads "3" with the km string. 850 m reads "850" with the metres string, and 999.6 m
     * stays under 1 km and reads "1000" metres.
     */
    private fun buildDistanceText(): String {
        val mts = GeoUtils.distanceBetween(mActualLocation, mSelectedLocation)
        val km = mts / 1000
        val distanciaA = requireContext().getString(R.string.to_distance)
        val metros = requireContext().getString(R.string.mts)
        val kilometros = requireContext().getString(R.string.km)

        val sb = StringBuilder()
        if (km >= 1) {
            val distanceInKm = Math.round(km).toInt()
            sb.append(distanciaA).append(" ").append(distanceInKm).append(" ").append(kilometros)
        } else {
            val distanceInMeters = Math.round(km * 1000).toInt()
            sb.append(distanciaA).append(" ").append(distanceInMeters).append(" ").append(metros)
        }
        return sb.toString()
    }

    /**
     * Starts a location read before the view exists so mActualLocation may be ready for
     * onMapReady, creates the member repository used by loadMembers, and binds the views. The
     * permission dialog is shown only when the activity's pager is not on its first page.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreate")
        requestCurrentLocation()

        memberService = MemberRepository(JobExecutor.getInstance(), UiThread.getInstance())

        val mRootView = inflater.inflate(R.layout.group_map_fragment, container, false)

        bindViews(mRootView)

        // The activity must contain the pager with this id; a missing view throws.
        if ((requireActivity().findViewById<CustomSwipeViewPager>(
                R.id.pager
            )).currentItem != 0
        ) {
            showLocationPermissionDialog()
        }

        return mRootView
    }

    /**
     * Binds every view field and asks the child map fragment for the map; onMapReady, called
     * later, starts loading. The layout must contain the map fragment, or the !! throws.
     */
    fun bindViews(view: View) {
        mLlRetryLayout = view.findViewById<RelativeLayout?>(R.id.view_retry)
        mLlMainLayout = view.findViewById<CardView?>(R.id.cvContentMap)
        mCardView = view.findViewById<CardView?>(R.id.cvVerLista)
        mButtonRetry = view.findViewById<AppCompatButton?>(R.id.btn_retry)
        mContainer = view.findViewById<RelativeLayout?>(R.id.view_loading)
        mConfigButton = view.findViewById<AppCompatButton?>(R.id.fra_group_map_btn_config_member)
        mIvCerrar = view.findViewById<ImageView?>(R.id.ivCerrar)
        mIvImagen = view.findViewById<ImageView?>(R.id.ivImage)
        mIvEsGrupo = view.findViewById<ImageView?>(R.id.ivAdmin)
        mLlPerfil = view.findViewById<LinearLayout?>(R.id.llPerfil)
        mLlUbi = view.findViewById<LinearLayout?>(R.id.llUbi)
        mTvNotPosition = view.findViewById<TextView?>(R.id.tvNotPos)
        mTvNombre = view.findViewById<TextView?>(R.id.tvNombre)
        mTvPhone = view.findViewById<TextView?>(R.id.tvPhone)
        mTvDistance = view.findViewById<TextView?>(R.id.tvDistance)
        mTvFecha = view.findViewById<TextView?>(R.id.tvFecha)
        mCvCuadroInfo = view.findViewById<CardView?>(R.id.cvInfo)

        mapFragment = childFragmentManager.findFragmentById(R.id.groupMap) as SupportMapFragment?

        mapFragment!!.getMapAsync(this)
    }

    /**
     * Clears the map, creates one Picasso target per member at its position, and then starts the
     * first batch of image loads. Markers appear only as their images arrive or fail. When the
     * view is inactive, it cancels pending loads instead.
     */
    private fun drawMarkers() {
        var latitude: Double
        var longitude: Double
        var name: String

        if (mIsViewActive) {
            clearMarkers()

            var i = 0
            val memberCount = mMembers.size

            while (i < memberCount) {
                // Type 3 is a tracking account with stored coordinates; every other member is read
                // through getPet.
                if (mMembers[i].type == 3) {
                    val track = mMembers[i].getCuentasegumiento()
                    var lat = 0.0
                    var lon = 0.0
                    var ownLocationUsed = false
                    // For this device's own entry, the passive provider's cached fix is preferred
                    // over the stored position; no new fix is requested.
                    if (track!!.imei!! == RenvaTroApplication.getAppGlobalData().imei) {
                        val locationManager = RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        if (isLocationEnabled() && (context == null || ContextCompat.checkSelfPermission(
                                this.requireContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                                this.requireContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED)
                        ) {
                            val location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)

                            if (location != null) {
                                lat = location.latitude
                                lon = location.longitude
                            }
                            // Without a cached fix the stored position is drawn, except for the
                            // own entry added by loadMembers, which has none.
                            ownLocationUsed = location != null || track.isMapMe
                        }
                    }

                    // The device fix, or 0,0 when there was none.
                    if (ownLocationUsed) {
                        latitude = lat
                        longitude = lon
                    } else {
                        // Without a usable device location the last reported position is shown
                        latitude = track.latitud.toDouble()
                        longitude = track.longitud.toDouble()
                    }
                    name = track.nombre
                } else {
                    val pet = mMembers[i].getPet()
                    // Empty pet coordinates put the marker at 0,0; non-numeric ones throw.
                    latitude = if (pet.latitud.isEmpty()) 0.0 else pet.latitud.toDouble()
                    longitude = if (pet.longitud.isEmpty()) 0.0 else pet.longitud.toDouble()
                    name = pet.nombre
                }

                // Overwritten for each member, so after the loop it holds the last member's
                // position.
                mCameraPosition = LatLng(latitude, longitude)

                // Without a context, no target is created for this member.
                if (context != null) {
                    loadMarkerImage(mMembers[i], mCameraPosition!!, name)
                }
                i++
            }

            // The targets now exist, so images can be requested, starting with the batch at index
            // 0.
            if (!mMembers.isEmpty()) {
                loadMarkerImages(0)
            }
        } else {
            cancelMarkerLoads()
        }
    }

    /**
     * Resets all per-draw state and removes everything from the map. The batch counters must
     * restart at 0, or the next draw would begin from a later batch. The map must already be
     * ready.
     */
    private fun clearMarkers() {
        mMarkers.clear()
        googleMap!!.clear()
        mTargets.clear()
        mImageLoadCount = 0
        mImageStartPosition = 0
        mCameraPosition = null
    }

    /**
     * Creates the target for one member without starting a load. The marker is added only when its
     * image arrives or fails, using the options prepared here.
     */
    private fun loadMarkerImage(member: GroupMember, position: LatLng, name: String) {
        val markerOptions: MarkerOptions = MarkerOptions().position(position)
        val loadedImage: Target = object : Target {
            // Adds the marker, checks whether all markers have arrived, and counts the load. After
            // the 4th, 9th and 14th load (count % 5 == 4), the start moves on by five and the next
            // batch is requested. For example, with 12 members, batch 5–9 starts after four images
            // of batch 0–4 are done, and 10–11 after four of 5–9.
            fun addMarkerTo() {
                addMarker(markerOptions, member)
                checkMarkersAdded()

                synchronized(this) {
                    mImageLoadCount++
                }
                // Images are requested in batches of five
                if (mImageLoadCount % 5 == 4) {
                    mImageStartPosition += 5
                    loadMarkerImages(mImageStartPosition)
                }
            }

            // Resizes the image to 120 by 120 px and draws it as the marker icon with the
            // account's rumbo value, or 0 when there is no tracking account.
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                if (mIsViewActive && context != null) {
                    val resizedBitmap: Bitmap = BitmapUtils.resize(bitmap, 120, 120)
                    val ctx = context
                    if (ctx != null) {
                        val tracking = member.getCuentasegumiento()
                        markerOptions.icon(
                            BitmapDescriptorFactory.fromBitmap(
                                MarkerIconFactory.createIcon(ctx, resizedBitmap, null, tracking?.rumbo ?: 0L)
                            )
                        )
                        // The anchor puts the coordinate at the horizontal center, 80% of the way
                        // down the icon.
                        markerOptions.anchor(0.5f, 0.8f)
                    }

                    addMarkerTo()
                } else {
                    cancelMarkerLoads()

                    mImageLoadCount = 0
                }
            }

            // When the image fails, the icon is drawn from the member's name instead, so every
            // member still gets a marker and the batching goes on.
            override fun onBitmapFailed(errorDrawable: Drawable?) {
                Log.d(TAG, "onBitmapFailed mIsViewActive: " + mIsViewActive)

                if (mIsViewActive) {
                    val ctx = context
                    if (ctx != null) {
                        val tracking = member.getCuentasegumiento()
                        markerOptions.icon(
                            BitmapDescriptorFactory.fromBitmap(
                                MarkerIconFactory.createIcon(
                                    ctx,
                                    null,
                                    name,
                                    tracking?.rumbo ?: 0L
                                )
                            )
                        )
                        markerOptions.anchor(0.5f, 0.8f)
                    }

                    addMarkerTo()
                } else {
                    cancelMarkerLoads()

                    mImageLoadCount = 0
                }
            }


            override fun onPrepareLoad(drawable: Drawable?) {
            }
        }

        // Targets are added in the order of mMembers, since loadMarkerImages picks them by member
        // index.
        mTargets.add(loadedImage)
    }

    /**
     * Returns the drawable wrapped and tinted, or null when the resource is missing. mutate gives
     * the drawable its own state, so the tint does not change other uses of the same resource.
     */
    private fun getTintedDrawable(resId: Int, color: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(requireContext(), resId)
        if (drawable != null) {
            val wrappedDrawable = DrawableCompat.wrap(drawable)
            DrawableCompat.setTint(wrappedDrawable.mutate(), color)
            return wrappedDrawable
        }
        return null
    }

    /**
     * Requests images from startPosition up to and including the next index whose remainder by 5
     * is 4, or up to the end of the list. For example, start 0 loads 0–4 and start 5 loads 5–9;
     * with 7 members, start 5 loads 5–6.
     */
    fun loadMarkerImages(startPosition: Int) {
        Log.d(TAG, "getImages: " + startPosition)
        if (mIsViewActive) {
            val mSize = mMembers.size
            var i = startPosition
            while (i < mSize) {
                val url = ImageUrlBuilder.getImageUrl(mMembers[i])

                if (i % 5 == 4) {
                    loadImage(mTargets[i], url)
                    break
                } else {
                    loadImage(mTargets[i], url)
                }
                i++
            }
        }
    }

    /**
     * Loads the URL into the given target, neither reading from nor writing to Picasso's memory
     * cache; without a context nothing is requested.
     */
    private fun loadImage(loadedImage: Target, url: String) {
        val ctx = context
        if (ctx != null) {
            // One Picasso instance, built for the first image, sends the downloads through the app's
            // HTTP client.
            if (mPicasso == null) {
                val builder: Picasso.Builder = Picasso.Builder(ctx)
                builder.downloader(PicassoDownloader(HttpClientProvider.getClient()))
                mPicasso = builder.build()
            }

            mPicasso!!.load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .transform(ImageTransform())
                .into(loadedImage)
            Log.d(TAG, "loading image: " + url)
        }
    }

    /**
     * Shows the loading view and asks the server for the group's tracking accounts, filtered by
     * group and account ID, with the auth parameters appended. A successful response replaces
     * mMembers and continues in loadMembers. A failed request, or a body Gson cannot read, shows
     * the retry view.
     */
    fun loadGroupPositions() {
        mLlRetryLayout!!.visibility = View.GONE
        mContainer!!.visibility = View.VISIBLE

        val port = RenvaTroApplication.getServerConfig().getPort().toString()
        val filter = ("[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getAccountData().getGrupoId()
            + "},"
            + "{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getAccountData().getCuentaId() + "}]")
        var url = (RenvaTroApplication.getServerConfig().getBaseUrl() + ":" + port + "/rest/search/spcuentaseguimiento?"
            + "filter=" + Uri.encode(filter))

        url += ApiAuth.buildAuthQuery(false)

        Log.i("GRUPO", "MAPA $url")

        mLocationRequest = HttpRequest(
            url,
            object : HttpCallback {
                override fun onResponse(success: Boolean, response: String) {
                    if (activity == null) {
                        return
                    }

                    if (success) {
                        try {
                            val result: SmartPanicResult = Gson().fromJson(response, SmartPanicResult::class.java)

                            // A new list each time, so retries and reloads do not duplicate
                            // members.
                            mMembers = ArrayList()

                            for (item in result.rows) {
                                item.parseConfig()
                                mMembers.add(GroupMember(item))

                                // Records, in the application object, the user ID of the account
                                // that belongs to this device.
                                updateOwnUsuiId(item)
                            }

                            loadMembers()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            mLlRetryLayout!!.visibility = View.VISIBLE
                            mLlMainLayout!!.visibility = View.GONE
                            mContainer!!.visibility = View.GONE
                        }
                    } else {
                        mLlRetryLayout!!.visibility = View.VISIBLE
                        mLlMainLayout!!.visibility = View.GONE
                        mContainer!!.visibility = View.GONE
                    }
                }
            }
            , RequestMode.HYBRID
        )
        mLocationRequest!!.execute()
    }

    /**
     * Compares the IMEI text. An entry with a null IMEI throws here, and the caller's catch turns
     * that into the retry view.
     */
    private fun updateOwnUsuiId(item: TrackingAccount) {
        if (item.imei!!.contentEquals(RenvaTroApplication.getAppGlobalData().imei)) {
            RenvaTroApplication.currentUsuiId = item.usuiId
        }
    }

    /**
     * The listeners are set here because bindViews has already run in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mButtonRetry!!.setOnClickListener { v: View? -> onRetryClick(v) }
        mConfigButton!!.setOnClickListener { v: View? -> onConfigClick(v) }
        mLlPerfil!!.setOnClickListener { v: View? -> onProfileClick(v) }
        mIvCerrar!!.setOnClickListener { v: View? -> onInfoCloseClick(v) }
        mCardView!!.setOnClickListener { v: View? -> onListClick(v) }
    }

    /**
     * Re-enables drawing; the markers are not redrawn here.
     */
    override fun onResume() {
        super.onResume()
        mIsViewActive = true
    }

    /**
     * Centers on the device location if it arrived first, limits zoom to the range 2–19, routes
     * marker taps to onMarkerClick and then starts the group load. The location button listener is
     * set only now, since it moves this map.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        val location = mActualLocation
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10f))
        }

        googleMap!!.getUiSettings().setMapToolbarEnabled(false)
        googleMap!!.setMaxZoomPreference(19f)
        googleMap!!.setMinZoomPreference(2f)
        googleMap!!.setOnMarkerClickListener(this)

        loadGroupPositions()

        mLlUbi!!.setOnClickListener { view -> onUbiClick(view) }
    }

    /**
     * Stops marker drawing and cancels pending image loads; callbacks that arrive later see the
     * flag and cancel instead of adding markers.
     */
    override fun onPause() {
        super.onPause()
        mIsViewActive = false
        cancelMarkerLoads()
        System.gc()
    }

    /**
     * Shuts down the lazily built Picasso instance so that loadImage builds a new one for the next
     * view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mPicasso?.shutdown()
        mPicasso = null
        System.gc()
    }

    companion object {
        private val TAG: String = GroupMapFragment::class.java.getSimpleName()
    }
}
