/*
 * Sets up process-wide services at app start: an AppController is built, initialized and asked to
 * prepare data, the Mobile Ads SDK is initialized with a test-device configuration, and a network
 * callback is registered. When a Wi-Fi or cellular network with internet becomes available, the
 * callback sends an explicit broadcast to InternetStateReceiver carrying the active network info.
 * Firebase Analytics is created lazily on first use. Helpers report Google Play services status
 * and whether night mode is on, and MultiDex is installed in attachBaseContext, before onCreate.
 */
package com.sm3.MDNew.ygn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.multidex.MultiDex

import app.evsato.AppController

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.sm3.myCom.Listener.InternetStateReceiver

class sm3DIRApplication : Application() {
    private var analytics: FirebaseAnalytics? = null

    /**
     * Does nothing below Lollipop, where NetworkCallback is unavailable; the request matches a
     * network with internet capability on Wi-Fi or cellular, since any one of the added transports
     * satisfies it.
     */
    private fun registerNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)

            val cm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
            } else this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val b = cm
            cm.registerNetworkCallback(
                builder.build(),
                object : ConnectivityManager.NetworkCallback() {

                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)

                        // The explicit intent reaches only InternetStateReceiver; the extra holds
                        // the active (default) network's info, which need not be the network
                        // passed in and may be null.
                        val rST = Intent(baseContext, InternetStateReceiver::class.java)
                        rST.setAction(resources.getString(R.string.customIntentActionName_ConnectivityChg))
                        rST.putExtra("networkInfo", b.activeNetworkInfo)
                        sendBroadcast(rST)
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        super.onCapabilitiesChanged(network, networkCapabilities)
                        val unmetered = networkCapabilities
                            .hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

                    }
                })
        }
    }

    /**
     * Creates the instance on first access and re-enables collection on every access.
     */
    val firebaseAnalytics: FirebaseAnalytics
        get() {
            if (analytics == null) {
                analytics = FirebaseAnalytics.getInstance(this)
            }
            analytics!!.setAnalyticsCollectionEnabled(true)
            return analytics!!
        }

    /**
     * MultiDex must be installed here, before onCreate, so classes in secondary dex files can
     * load.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    val playServicesAvailability: Int
        get() = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this)

    /* Check to ensure we have Google Play Services available */
    fun isPlayServicesAvailable(): Boolean {
        return playServicesAvailability == ConnectionResult.SUCCESS
    }

    override fun onCreate() {
        super.onCreate()
        val appController = AppController(this)
        appController.initialize()
        appController.prepareData(this)
        MobileAds.initialize(
            baseContext
        )
        // Ad requests from devices with these IDs are served as test requests.
        val testDeviceIds = listOf(
            "F87810863446300F4854ADE422A72070",
            "8CAE27EC00962032155D995E3C9E19ED"
        )
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(testDeviceIds)
            .build()
        MobileAds.setRequestConfiguration(configuration)

        // Registered last and not unregistered anywhere here, so the callback stays active for the
        // life of the process.
        registerNetworkCallback()
    }

    /** Whether the device shows the night (dark) theme. */
    fun isDarkMode(): Boolean =
        resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
}
