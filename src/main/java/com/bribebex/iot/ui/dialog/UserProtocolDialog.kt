/*
 * Dialog that shows an HTML message with clickable phrases and two buttons, all configured through
 * the nested Builder. onCreate copies the title and enableDismiss from the builder, then builds
 * the content text and button handlers. getContent renders the message, and for each entry in
 * msgClickSpanMap it treats the key as a regular expression and attaches a blue, non-underlined
 * ClickableSpan to its first match. The dismiss override checks enableDismiss, which the right
 * button forces back to true before closing.
 */
package com.bribebex.iot.ui.dialog

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bribebex.iot.R
import com.bribebex.iot.base.BaseDialog
import java.util.LinkedHashMap
import java.util.regex.Pattern

/**
 * 富文本弹框
 */
class UserProtocolDialog(
    context: Context,
    val builder: Builder = Builder()
) : BaseDialog(context) {

    /**
     * Each view is looked up with findViewById on first access and cached after that.
     */
    val tvDialogTitle: TextView by lazy { findViewById(R.id.tvDialogTitle) }
    val tvAlertDialogContent: TextView by lazy { findViewById(R.id.tvAlertDialogContent) }
    val tvDialogBtnLeft: TextView by lazy { findViewById(R.id.tvDialogBtnLeft) }
    val tvDialogBtnRight: TextView by lazy { findViewById(R.id.tvDialogBtnRight) }

    /**
     * When false, dismiss() does nothing, so the dialog can only be closed through the right
     * button.
     */
    var enableDismiss: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.dialog_user_protocol
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isBlank also hides a title made only of whitespace.
        if (builder.title.isBlank()){
            tvDialogTitle.visibility = View.GONE
        }else{
            tvDialogTitle.visibility = View.VISIBLE
            tvDialogTitle.text = builder.title
        }
        enableDismiss = builder.enableDismiss
        createContentView()
        initButton()
    }

    private fun createContentView() {
        tvAlertDialogContent.movementMethod = LinkMovementMethod.getInstance()
        tvAlertDialogContent.text = getContent(getContext())
        //只适配3行以上的居左显示
        tvAlertDialogContent.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val paint = tvAlertDialogContent.paint
            // The line count is estimated by summing each character's measured width and starting
            // a new line when the next character would pass the view width. Example: width 300 and
            // 20 px per character gives 15 characters per line, so 40 characters wrap after the
            // 15th and 30th and leave 200 px, which makes 3 lines. The listener reruns on every
            // layout change.
            val width = v.width
            var lineCount = 0
            var lineWidth = 0f
            for (item in tvAlertDialogContent.text.toString().toCharArray()) {
                val charWidth = paint.measureText(item.toString())
                if (lineWidth + charWidth > width) {
                    lineCount++
                    lineWidth = 0f
                }
                lineWidth += charWidth
            }
            if (lineWidth > 0){
                lineCount++
            }
            // Gravity is only ever switched to START and never restored, so shorter text keeps the
            // layout's own gravity.
            if (lineCount >= 3){
                tvAlertDialogContent.gravity = Gravity.START
            }
        }
    }

    private fun initButton() {
        // With no left listener the dialog tries to close, which enableDismiss still governs; with
        // a listener it stays open unless the callback closes it.
        tvDialogBtnLeft.setOnClickListener {
            if (builder.lClickListener == null){
                dismiss()
            }else{
                builder.lClickListener?.invoke()
            }
        }

        tvDialogBtnRight.setOnClickListener {
            // Forcing this flag means the right button always closes the dialog, even when the
            // builder disabled dismissal, and it closes before the callback runs.
            enableDismiss = true
            if (builder.rClickListener == null){
                dismiss()
            }else{
                dismiss()
                builder.rClickListener?.invoke()
            }
        }
    }



    /**
     * This timestamp is shared by every span in the dialog and is updated even when a click is
     * suppressed. Example: taps at 0, 1000 and 2000 ms fire only the first, because each later tap
     * falls within 1500 ms of the one before.
     */
    private var lastClickTime = 0L
    private fun getContent(context: Context) : SpannableString{
        val s = SpannableStringBuilder()
        s.append(Html.fromHtml(builder.msg, Html.FROM_HTML_MODE_LEGACY))
        // Keys are visited in insertion order. Each key is a regex, so characters such as . or (
        // have pattern meaning. An invalid pattern throws inside the try, and that entry is
        // skipped.
        builder.msgClickSpanMap.entries.forEach { entry ->
            val text = entry.key
            val clickListener = entry.value
            Log.e("text",text)
            try {
                val pattern = Pattern.compile(text)
                // 在渲染后的文本中查找，保证下标与 s 对应
                val matcher = pattern.matcher(s)
                if (matcher.find()) {
                    val startIndex = matcher.start()
                    val endIndex = matcher.end()
                    val clickSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            val currentTime = System.currentTimeMillis()
                            if (currentTime - lastClickTime > 1500) {
                                clickListener()
                            }
                            lastClickTime = currentTime
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = Color.parseColor("#2C89FB")
                            ds.isUnderlineText = false
                        }
                    }
                    // Only the first match gets a span. With exclusive bounds, text inserted at
                    // either edge is not covered by the link.
                    s.setSpan(clickSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }catch (e: Exception){
                Log.e("UserProtocolDialog", "getContent error: $e")
            }
        }
        // The builder is copied into a fixed SpannableString, which keeps its spans.
        return SpannableString(s)
    }

    override fun dismiss() {
        if (enableDismiss){
            super.dismiss()
        }
    }

    /**
     * Each setter returns the same Builder for chaining, and create passes that instance itself.
     * Changes made before the dialog is first shown are therefore still read by onCreate.
     */
    class Builder {

        var title: String = ""
        var msg: String = ""
        var enableDismiss = true

        fun setTitleText(title: String) : Builder{
            this.title = title
            return this
        }

        fun setMsgText(msg: String) : Builder{
            this.msg = msg
            return this
        }

        fun setEnableDismiss(enableDismiss: Boolean) : Builder{
            this.enableDismiss = enableDismiss
            return this
        }

        /**
         * 类型为java.util.LinkedHashMap，有序的map，保证传入顺序，key = 需要点击的字符，value = 点击事件回调，
         */
        val msgClickSpanMap: MutableMap<String, () -> Unit> = LinkedHashMap()

        fun addClickSpan(text: String, click: () -> Unit): Builder{
            // Adding an existing key replaces its callback but keeps that key's original position
            // in the map.
            msgClickSpanMap[text] = click
            return this
        }

        var lClickListener: (() -> Unit)? = null
        var rClickListener: (() -> Unit)? = null

        fun addLeftClickListener(click: () -> Unit): Builder{
            lClickListener = click
            return this
        }

        fun addRightClickListener(click: () -> Unit): Builder{
            rClickListener = click
            return this
        }

        fun create(context: Context): UserProtocolDialog{
            return UserProtocolDialog(context, this)
        }
    }

}
