/*
 * Decides whether the app is running in a risky environment by combining several independent
 * checks: network interface names typical of a VPN, su binaries and su lookups, the RootBeer
 * library, installation on external storage, and Build fields typical of emulators. Only
 * isUnsafeDevice is public, and it ORs the private checks together. Most checks swallow their own
 * exceptions and report false.
 */
package com.zenmelia.footybuzz.Utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.scottyab.rootbeer.RootBeer
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

class DeviceSecurity {
    companion object {

        private const val XIAOMI: String = "Xiaomi"
        private const val MOTO: String = "moto"
        private const val ONEPLUS: String = "oneplus"

        // Returns true when a VPN, root, external-storage install or emulator is detected
        fun isUnsafeDevice(context: Context): Boolean {
            // The || operator short-circuits, so once one check returns true the later checks do
            // not run. The RootBeer scan and the storage lookup, for example, are skipped when a
            // VPN is found.
            return vpn() || checkRooted() || rootBeerCheck(context) || isOnExternalStorage(context) || isEmulator()
        }

        /**
         * iface keeps the name of the last interface that was up. A down interface therefore
         * re-tests the previous up name. A name like "tun0" or "ppp0" matches by substring and
         * returns true.
         */
        private fun vpn(): Boolean {
        try {
            var iface = ""
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp) {
                    iface = intf.name
                }
                Log.d("DEBUG", "IFACE NAME: $iface")
                if (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true
                }
            }
        } catch (e1: SocketException) {
            e1.printStackTrace()
        }

        return false}

        /**
         * Below API 23 the check uses which plus the list of su paths. From API 23 on, it uses the
         * same path list plus a which call whose output is read.
         */
        private fun checkRooted(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkRooted22()
        } else checkRoot23Method1() || checkRoot23Method2()}

        /**
         * Above API 7 the check tests the FLAG_EXTERNAL_STORAGE bit. A NameNotFoundException falls
         * through to the path heuristic below.
         */
        private fun isOnExternalStorage(context: Context): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            val pm = context.packageManager
            try {
                val info = pm.getPackageInfo(context.packageName, 0)
                return info.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE ==
                        ApplicationInfo.FLAG_EXTERNAL_STORAGE
            } catch (e: PackageManager.NameNotFoundException) {
            }

        }
        try {
            val rootDir: String = context.filesDir.absolutePath
            // A files directory under /data/ counts as internal. Any other path containing /mnt/
            // or /sdcard/, such as /mnt/asec/app/files, counts as external.
            return if (rootDir.startsWith("/data/")) {
                false
            } else rootDir.contains("/mnt/") || rootDir.contains("/sdcard/")
        } catch (e: Throwable) {
        }
        return false
    }
        /**
         * && binds tighter than ||, so a generic brand and a generic device together form one
         * term, and neither matches on its own.
         */
        private fun isEmulator(): Boolean {
        val isEmu =
            (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || "google_sdk" == Build.PRODUCT)
        return isEmu}

        /**
         * contains() is case-sensitive, so only brand strings that include "oneplus", "moto" or
         * "Xiaomi" exactly skip RootBeer's BusyBox check.
         */
        private fun rootBeerCheck(context: Context): Boolean {
        val rootBeer = RootBeer(context)
        val brand = Build.BRAND
        return when {
            brand.contains(ONEPLUS) -> rootBeer.isRootedWithoutBusyBoxCheck
            brand.contains(MOTO) -> rootBeer.isRootedWithoutBusyBoxCheck
            brand.contains(XIAOMI) -> rootBeer.isRootedWithoutBusyBoxCheck
            else -> rootBeer.isRooted
        }
    }

        private fun checkRooted22(): Boolean {
        return canExecuteCommand("/system/xbin/which su") || isSuperuserPresent()
    }

        /**
         * waitFor() blocks until the command exits, and only an exit code of 0 counts as success.
         * Any exception, such as a missing binary, yields false.
         */
        private fun canExecuteCommand(command: String): Boolean {
        var executedSuccessfully: Boolean
        var p: Process? = null
        try {
            p = Runtime.getRuntime().exec(command)
            executedSuccessfully = p.waitFor() == 0


        } catch (e: Exception) {
            executedSuccessfully = false
        } finally {
            // The process and its streams are released on every path.
            p?.destroy()
        }

        return executedSuccessfully
    }

        /**
         * Returns true at the first of the nine fixed su or Superuser paths that exists.
         */
        private fun isSuperuserPresent(): Boolean {
        val locations = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
        )

        for (location in locations) {
            if (File(location).exists()) {
                return true
            }
        }
        return false
    }


        /**
         * Checks the same nine paths as isSuperuserPresent.
         */
        private fun checkRoot23Method1(): Boolean {
            val locations = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )
            for (path in locations) {
                if (File(path).exists()) {
                    return true
                }
            }

            return false
        }

        /**
         * Any line of output from which counts as finding su; the exit code is not checked. Any
         * Throwable yields false, and the process is destroyed in every case.
         */
        private fun checkRoot23Method2(): Boolean {
            var process: Process? = null
            return try {
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                val `in` = BufferedReader(InputStreamReader(process!!.inputStream))
                `in`.readLine() != null
            } catch (t: Throwable) {
                false
            } finally {
                process?.destroy()
            }
        }
}
}
