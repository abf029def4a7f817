/*
 * Holds one promoted app as Gson parses it from the remote JSON array.
 */
package com.tortabex.takescreenshot.util.promotion

data class AppInfo(
    val name: String,
    val package_name: String,
    val icon: String,
    val text: String,
    val image: List<String>,
    val countries: List<String>?,
)
