// Stand-in for the device's HTTP stack: on Android, http:// URLs are served by the platform's
// OkHttp-based handler, which sends PATCH (ApiClient.updateApp); the JVM's own handler refuses
// PATCH. Routes http:// through Robolectric's copy of that platform handler, once per JVM.
// Installed by the tests and the start example; not part of the app.
package com.fenririx.stubs

import java.net.URL

object DeviceHttpStub {
    fun install() {
        synchronized(System.getProperties()) {
            if (System.getProperty("fenririx.deviceHttp") != null) return
            // https keeps the JVM's handler here, unlike Android, where OkHttp serves it too.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") com.android.okhttp.HttpHandler() else null }
            System.setProperty("fenririx.deviceHttp", "installed")
        }
    }
}
