/*
 * Base for showing an ad that is already loaded, with optional close and click callbacks.
 */
package com.tortabex.takescreenshot.ads

abstract class AdDisplay {

    abstract fun show(onClosed: (() -> Unit)? = null,
                      onClicked: (() -> Unit)? = null)

}
