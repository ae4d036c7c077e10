/*
 * Inflates widget_configure without a parent and looks up its five views once, so callers read
 * them as fields instead of calling findViewById.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import com.nortano.app.R

/**
 * The views of res/layout/widget_configure.xml.
 */
class WidgetConfigureBinding private constructor(val root: View) {
    val loadingIndicator: View = root.findViewById(R.id.loading_indicator)
    val deviceList: ListView = root.findViewById(R.id.device_list)
    val emptyView: View = root.findViewById(R.id.empty_view)
    val devicesHeader: View = root.findViewById(R.id.devices_header)
    val notLoggedInView: View = root.findViewById(R.id.not_logged_in_view)

    companion object {
        // With a null parent, the root's own layout size attributes are not applied at inflation.
        fun inflate(inflater: LayoutInflater): WidgetConfigureBinding =
            WidgetConfigureBinding(inflater.inflate(R.layout.widget_configure, null))
    }
}
