/*
 * Builds a set of descriptive strings about the app, the OS, the network, the device model, the
 * WebView and the screen size. Each public field is filled once, by its initializer, when the
 * object is constructed. The initializers run in declaration order and call private helpers that
 * read mContext. Lookup failures end in "UNKNOWN", an empty string or a user-agent-based guess
 * rather than an exception. WebView details come from the package API on API 26+, and from the
 * hidden WebViewFactory on older builds. Both paths fall back to parsing the WebView user agent.
 */
package com.evdefen.mangodisplay.Models

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.settings.getScreenHeight
import app.settings.getScreenWidth
import java.net.NetworkInterface

class DeviceInfo(context: Context, act: AppCompatActivity) {
    /**
     * Must stay declared before the other fields: their initializers call helpers that use it, and
     * if it came later it would still be null when they run.
     */
    private val mContext = context.applicationContext
    var OS = "Android"
    var OSDetails = getOsDetails()
    var ConnectionType = getConnectionTypeName()
    var NetworkInfo = getIpAddress()
    var Model = getDeviceName()
    var WebViewInfo = getWebViewVersion()
    var HRes = getScreenWidth(act)
    var VRes = getScreenHeight(act)

    private fun getDeviceName(): String {
        return Build.MODEL
    }

    private fun getIpAddress(): String {
        val connManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network, which leads to the interface scan below.
        val networkInfo = connManager.activeNetworkInfo

        try {
            // On Wi-Fi, the packed integer address from WifiManager is formatted as dotted IPv4
            // text.
            if(networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                val wifiInfo = mContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                return Formatter.formatIpAddress(wifiInfo.connectionInfo.ipAddress)
            } else {
                // Otherwise returns the first non-loopback address found across all interfaces in
                // enumeration order, which may be IPv6 text.
                val ifaces = NetworkInterface.getNetworkInterfaces()
                while(ifaces.hasMoreElements()) {
                    val iface = ifaces.nextElement()
                    val addrs = iface.inetAddresses
                    while(addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if(!addr.isLoopbackAddress) {
                            return addr.hostAddress
                        }
                    }
                }
            }
        } catch(ex: Exception) {
        }

        // Reached after an exception or when every address found was loopback.
        return "UNKNOWN"
    }

    private fun getConnectionTypeName(): String {
        val connManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.activeNetworkInfo
        // Empty string when there is no active network.
        return networkInfo?.typeName ?: ""
    }

    private fun getOsDetails(): String {
        var details: String = ""
        try {
            // If the package lookup fails, the three app lines are skipped but the OS and device
            // lines are still added.
            val packageInfo: PackageInfo = mContext.getPackageManager().getPackageInfo(
                mContext.getPackageName(), PackageManager.GET_META_DATA
            )
            details += "App Package Name: " + mContext.packageName + " \n"
            details += "App Version Name: " + packageInfo.versionName + " \n"
            details += "App Version Code: " + packageInfo.versionCode + " \n"
        } catch (e: PackageManager.NameNotFoundException) {
            // do nothing
        }
        details += "OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ") \n"
        details += "OS API: " + Build.VERSION.SDK_INT+ " \n"
        // The last line has no trailing newline, unlike the lines before it.
        details += "Device: " + Build.DEVICE
        return details
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun getWebViewInfoFromPackage(): String {
        // A null result means no WebView package is available, so the version is guessed from the
        // user agent instead.
        val packageInfo: PackageInfo? = WebView.getCurrentWebViewPackage()
        if(packageInfo == null) {
            return getWebViewInfoFromUA()
        }
        val details: String = String.format(
            "WebView Version Name: %s \n WebView Version Code: %s \n WebView Package Name: %s",
            packageInfo.versionName, packageInfo.versionCode, packageInfo.packageName)
        return details
    }

    private fun getWebViewInfoFromUA(): String {
        try {
            // Any exception thrown while constructing the WebView or parsing makes this method
            // return an empty string.
            val ua = WebView(mContext).settings.userAgentString
            // Matches "Chrome/" followed by digits and dots. The prefix is stripped below, so the
            // version name is just that number, or empty if there is no match.
            val regex = Regex("Chrome/[.0-9]*")
            val result = regex.find(ua)
            val fullVersion = result?.value ?: ""
            val details: String = String.format(
                "WebView Version Name: %s \n WebView Version Code: %s \n WebView Package Name: %s",
                fullVersion.replace("Chrome/", ""), "UNKNOWN", "com.android.webview"
            )
            return details
        } catch(e: Exception) {
        }
        return ""
    }


    private fun getWebViewInfoUsingReflection(): String {
        try {
            val webViewFactoryClass =
                Class.forName("android.webkit.WebViewFactory")
            // A hidden static method, so it is invoked with a null receiver. Any failure here
            // falls back to the user-agent path.
            val method = webViewFactoryClass.getMethod("getWebViewPackageName")
            val packageName = method.invoke(null) as? String
            val packageInfo =
                if (packageName == null) null else mContext.getPackageManager()
                    .getPackageInfo(packageName, 0)
            val details: String = String.format(
                "WebView Version Name: %s \n WebView Version Code: %s \n WebView Package Name: %s",
                packageInfo?.versionName, packageInfo?.versionCode, packageInfo?.packageName)
            return details
        } catch (e: Exception) {
            // if the API is hidden,  fallback to user agent string
            return getWebViewInfoFromUA()
        }
    }

    private fun getWebViewVersion(): String {
        // API 26+ exposes the current WebView package directly; older builds use the hidden factory
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWebViewInfoFromPackage()
        } else {
            getWebViewInfoUsingReflection()
        }
    }
}
