// Stand-in for the Play Store's install-referrer service (package com.android.vending), which can't be
// had here. The real client (installreferrer) binds to it and reads the referrer that its caller gave;
// install() makes it reachable under Robolectric: the Play Store package at a version that the client
// accepts, and this Binder as the service that the client binds.
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class InstallReferrerService(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /**
     * Unlike the Play Store service, this Bundle carries only the referrer, with no timestamps.
     */
    override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }

    fun install(application: Application) {
        val component = ComponentName(
            "com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
        )
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            services = arrayOf(ServiceInfo().apply {
                packageName = component.packageName
                name = component.className
            })
        })
        shadowOf(application).setComponentNameAndServiceForBindService(component, this)
    }
}
