/*
 * Lets the user pick a device for a home screen widget being configured. onCreate restores the
 * session cookie, presets a canceled result, reads the widget ID and wires list clicks. onStart
 * then shows the logged-in or logged-out views and starts a device fetch on an IO coroutine.
 * DevicesCallback filters the result and fills the list on the UI thread, and a device click
 * stores it for the widget, redraws the widget and returns RESULT_OK.
 */
package com.nortano.app.widgets

import adapters.DeviceAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import api.DeviceApi
import app.widget.WidgetDeviceStore
import app.widget.NortanoWidgetUtils
import app.widgets.model.AppInfo
import app.widgets.model.Device
import config.AppConfig
import databinding.WidgetConfigureBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("LongLogTag")
class NortanoWidgetConfigureActivity : Activity(){

    /**
     * Coroutines launched here run on the IO dispatcher, so the device fetch stays off the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts invalid until readWidgetId replaces it with the ID from the launching intent; it keys
     * both the stored device choice and the returned result.
     */
    private var selectedWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var binding: WidgetConfigureBinding


    /**
     * Exactly one of onSuccess or onFailure runs, and each posts its view changes with
     * runOnUiThread, because this runs on whatever thread DeviceApi calls back on.
     */
    private class DevicesCallback(private val activity: NortanoWidgetConfigureActivity) :
        (Result<List<Device>>) -> Unit {
        override fun invoke(r: Result<List<Device>>) {
            r.onSuccess { devices ->
                val filteredDevices = devices.filter {
                    // A device is kept only if its model is neither "pure" nor "elements" and its
                    // features contain "widgets"; a "pure" device listing "widgets" is still
                    // dropped.
                    it.productModel != "pure" &&
                            it.productModel != "elements" &&
                            "widgets" in it.features
                }
                Log.d("👾NortanoWidgetConfigureActivity👾", "got devices")
                activity.runOnUiThread {
                    showDevices(activity, filteredDevices)
                }
            }
            r.onFailure { throwable ->
                Log.d("👾NortanoWidgetConfigureActivity👾", "error: $throwable")
                throwable.printStackTrace()
                activity.runOnUiThread {
                    showNoDevices(activity)
                }
            }
        }

        /**
         * An empty filtered list shows the empty view in place of the list. Otherwise a new
         * DeviceAdapter replaces the list contents, and the empty view keeps the state onStart
         * gave it.
         */
        private fun showDevices(activity: NortanoWidgetConfigureActivity, devices: List<Device>) {
            activity.binding.loadingIndicator.visibility = View.GONE
            if (devices.isEmpty()) {
                activity.binding.deviceList.visibility = View.GONE
                activity.binding.emptyView.visibility = View.VISIBLE
            } else {
                val adapter = DeviceAdapter(activity, devices)
                activity.binding.deviceList.adapter = adapter
                activity.binding.deviceList.visibility = View.VISIBLE
            }
        }

        /**
         * Used on fetch failure, so an error looks to the user the same as having no eligible
         * devices.
         */
        private fun showNoDevices(activity: NortanoWidgetConfigureActivity) {
            activity.binding.loadingIndicator.visibility = View.GONE
            activity.binding.deviceList.visibility = View.GONE
            activity.binding.emptyView.visibility = View.VISIBLE
        }
    }

    private fun fetchDevicesAndPopulateSpinner(context: Context) {
        Log.d(
            "👾NortanoWidgetConfigureActivity👾", "fetchDevicesAndPopulateSpinner"
        )
        // Without a session no fetch starts; only a toast is shown, and the loading indicator
        // stays hidden as onStart left it.
        if (DeviceApi.hasSession(context)) {
            binding.loadingIndicator.visibility = View.VISIBLE
            scope.launch {
                DeviceApi.fetchDevices(context, DevicesCallback(this@NortanoWidgetConfigureActivity) )
            }
        } else {
            Log.d("👾NortanoWidgetConfigureActivity👾", "NortanoAPI.isConnected() is false")
            Toast.makeText(
                this,
                "Please login to ${AppInfo.current().displayName()} first.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }




    private fun readWidgetId() {

        // Get the App Widget ID from the Intent that launched this configure activity
        selectedWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // If the ID is invalid, exit the activity
        if (selectedWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only schedules closing, so onCreate still goes on to set up the click
            // listener.
            finish()
        }
    }

    // Handles the device selection event
    private fun onDeviceSelected(
        activity: NortanoWidgetConfigureActivity,
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val selectedDevice = binding.deviceList.getItemAtPosition(position) as Device?

        if (selectedDevice != null) {
            // The device ID is stored under this widget's ID before the widget is redrawn with a
            // freshly loaded AppConfig.
            WidgetDeviceStore.saveDeviceId(
                activity,
                selectedWidgetId,
                selectedDevice.id
            )

            // Update the widget with the selected device
            val appWidgetManager = AppWidgetManager.getInstance(activity)
            NortanoWidgetUtils.updateWidget(
                activity,
                appWidgetManager,
                selectedWidgetId,
                AppConfig.load(activity)
            )
            // The widget host needs the widget ID in the result to accept the configuration; this
            // replaces the RESULT_CANCELED set in onCreate.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, selectedWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        } else {
            Toast.makeText(
                activity,
                "Please select a device.",
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    // Sets up the device click listener in the UI
    private fun setupDeviceClickListener() {
        binding.deviceList.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onDeviceSelected(
                    this,
                    parent,
                    view,
                    position,
                    id
                )
            }
    }

    // Main function called when the activity is created
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onStart, so the session checks there see whatever this restored.
        DeviceApi.loadSessionCookie(applicationContext, AppConfig.load(this))

        // Set in advance so that leaving by any path other than a device click reports a
        // cancellation to the widget host, and the widget is not added.
        setResult(RESULT_CANCELED)

        binding = WidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        readWidgetId()
        setupDeviceClickListener()
    }

    override fun onStart() {
        super.onStart()


        val context = applicationContext

        if (DeviceApi.hasSession(context)) {
            Log.d("👾NortanoWidgetConfigureActivity👾", "NortanoAPI.isConnected() is true")
            binding.devicesHeader.visibility = View.VISIBLE
            binding.deviceList.visibility = View.VISIBLE
            binding.notLoggedInView.visibility = View.GONE
        } else {
            Log.d("👾NortanoWidgetConfigureActivity👾", "NortanoAPI.isConnected() is false")
            binding.devicesHeader.visibility = View.GONE
            binding.deviceList.visibility = View.GONE
            binding.notLoggedInView.visibility = View.VISIBLE
        }

        // Reset before the fetch call below, which turns the indicator on again only when a
        // session exists.
        binding.loadingIndicator.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        fetchDevicesAndPopulateSpinner(context)
    }


}
