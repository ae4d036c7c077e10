/*
 * Drives the widget configuration screen through HomeScreen, after WidgetTestSupport has pointed
 * the app at the local pods API, and checks a text rendering of it. The rendering lists the
 * visible views on a "shows:" line, the device rows on a "devices:" line and any toast last.
 */
package com.nortano.app.widgets

import app.widget.WidgetDeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NortanoWidgetConfigureActivityTest : WidgetTestSupport() {
    @Test
    fun listsTheDevicesThatCanShowAWidget() {
        login()
        val screen = home.configure()
        // endsWith pins only the tail of the rendering: three rows are listed, and the third has
        // an empty label.
        assertTrue(screen, screen.endsWith("shows: devices_header, device_list\ndevices: 0: Living room, 1: Bedroom, 2: "))
    }

    @Test
    fun failedRequestShowsTheEmptyView() {
        // This session id differs from the sessionId in PODS, so the device request fails and the
        // screen falls back to empty_view, not the not-logged-in view.
        login("an-expired-session")
        val screen = home.configure()
        assertTrue(screen, screen.contains("shows: devices_header, empty_view\ndevices: none"))
    }

    @Test
    fun withoutASessionShowsNotLoggedInAndAToast() {
        // No login call here, so no session cookie is stored at all.
        val screen = home.configure()
        assertTrue(screen, screen.endsWith("shows: not_logged_in_view\ndevices: none\ntoast: Please login to Nortano first."))
    }

    @Test
    fun pickingADeviceBindsItToTheWidget() {
        login()
        home.configure()
        // Row 0 is the first device listed, the one whose room is "Living room".
        val picked = home.pick(0)
        assertTrue(picked, picked.startsWith("result OK for widget ${home.widgetId}\n") && picked.contains("\"Living room\""))
        // Picking the row stores that device's id against the widget id, read back through
        // WidgetDeviceStore.
        assertEquals("pod-1", WidgetDeviceStore.getDeviceId(app, home.widgetId))
    }
}
