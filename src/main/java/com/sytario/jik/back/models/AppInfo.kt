/*
 * Pairs a package name with an app name; exist starts false and, being a body property, is left
 * out of equals and hashCode.
 */
package com.sytario.jik.back.models

data class AppInfo(var packageName: String, var appName: String) {
    var exist = false
}
