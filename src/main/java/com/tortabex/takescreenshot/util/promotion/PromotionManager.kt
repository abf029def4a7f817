/*
 * Parses the promoted-app JSON once at construction and, on demand, shows a dialog of apps that
 * are not installed and that match the device language. showDialog filters appInfos, calls the
 * fallback callback when nothing qualifies, and otherwise builds a snapping horizontal list of
 * AppAdapter cards. The install button reads which card is snapped into place and opens that app's
 * store page through openMarket; the exit button also finishes the host activity.
 */
package com.tortabex.takescreenshot.util.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.tortabex.takescreenshot.R
import java.util.Locale

class PromotionManager(json: String) {
    /**
     * Stays null when the JSON passed in is empty, which showDialog treats the same as an empty
     * list.
     */
    var appInfos: List<AppInfo>? = null

    init {
        if (!TextUtils.isEmpty(json)) {
            appInfos = Gson().fromJson(json, Array<AppInfo>::class.java).toList()
        }
    }

    /**
     * A NameNotFoundException from the package manager is the signal that the package is absent.
     */
    private fun isPackageInstalled(packageName: String, context: Context): Boolean {
        val packageManager = context.packageManager
        var installed = false
        try {
            packageManager.getPackageInfo(packageName, 0)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            installed = false
        }
        return installed
    }

    fun openMarket(name: String, activity: Activity) {
        try {
            // Tries the store app first; when no activity handles the market scheme, it falls back
            // to the web store page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${name}")))
        } catch (ex: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${name}")
                )
            )
        }
    }

    fun getLocales(): String {
        return Locale.getDefault().language
    }

    fun showDialog(context: Activity, noPromotionApp: (() -> Unit)) {
        val locales = getLocales()
        LogUtils.e("Locales: $locales")

        // An app is kept only if it is not installed; when the device language is known and the
        // app lists countries, that list must also contain the language code, so with language
        // "en" an entry with ["en","fr"] is kept and one with ["de"] is dropped.
        val list = appInfos?.filter {
            val isInstalled = isPackageInstalled(it.package_name, context)
            val countries = it.countries
            var isValid = true
            if (!TextUtils.isEmpty(locales) && countries != null && countries.isNotEmpty()) {
                isValid = !isInstalled && countries.contains(locales)
            } else {
                isValid = !isInstalled
            }

            return@filter isValid
        }

        if (list.isNullOrEmpty()) {
            noPromotionApp()
            return
        }

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.promotion_dialog)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        val recyclerViewAppList = dialog.findViewById<RecyclerView>(R.id.recyclerViewAppList)
        recyclerViewAppList.layoutManager = layoutManager
        recyclerViewAppList.setHasFixedSize(true)

        recyclerViewAppList.adapter = AppAdapter(list!!)
        val snap = LinearSnapHelper()
        snap.attachToRecyclerView(recyclerViewAppList)

        dialog.findViewById<View>(R.id.btnExit).setOnClickListener {
            dialog.dismiss()
            context.finish()
        }

        dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.btnInstall).setOnClickListener {
            dialog.dismiss()
            // The card currently snapped to the centre decides which app is opened; nothing
            // happens if no card is snapped.
            val snapView = snap.findSnapView(layoutManager) ?: return@setOnClickListener

            val appInfo = list.getOrNull(layoutManager.getPosition(snapView)) ?: return@setOnClickListener
            openMarket(appInfo.package_name, context)
        }

    }

}
