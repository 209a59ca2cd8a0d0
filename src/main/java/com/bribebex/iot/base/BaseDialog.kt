/*
 * Base dialog that removes the title, makes the window background transparent and inflates the
 * subclass layout in onCreate. show and dismiss catch any exception and log it with the subclass
 * name, so a call made when the window can no longer be shown or removed does not crash.
 */
package com.bribebex.iot.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Window
import androidx.annotation.LayoutRes

abstract class BaseDialog : Dialog {

    @LayoutRes
    abstract fun getLayoutId(): Int

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) : super(
        context,
        cancelable,
        cancelListener
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since requesting window features after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(getLayoutId())
    }

    /**
     * On failure the dialog simply stays hidden and the caller is not told.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            Log.d(this::class.java.simpleName, "show error!e=" + e.message)
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            Log.d(this::class.java.simpleName, "dismiss error!e=" + e.message)
        }
    }
}
