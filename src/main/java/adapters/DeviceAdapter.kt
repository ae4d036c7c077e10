/*
 * Shows each Device as a one-line list row whose text is the device's room name instead of the
 * item's toString.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.widgets.model.Device

/**
 * Lists devices by room name; each item is the Device itself.
 */
class DeviceAdapter(context: Context, devices: List<Device>) :
    ArrayAdapter<Device>(context, android.R.layout.simple_list_item_1, devices) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply {
            // A null item sets the text to null, which leaves the row blank.
            text = getItem(position)?.getRoomName()
        }
}
