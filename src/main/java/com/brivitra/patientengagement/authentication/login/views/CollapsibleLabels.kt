/*
 * Lays out a hint label and an optional tappable link side by side, or stacked when either text
 * needs more than half the available width. Each layout change of the hint label reruns the width
 * check, stores the result in shouldCollapse and re-applies the arrangement both here and on
 * sisterView, so paired instances can stack together. Stacking sets the inner group vertical and
 * aligns the link to the start; the side-by-side form aligns it to the end.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.brivitra.patientengagement.authentication.R

class CollapsibleLabels : LinearLayout, View.OnLayoutChangeListener {

    private lateinit var hintLabel: TextView
    private lateinit var linkLabel: TextView
    private lateinit var groupLayout: LinearLayout
    private lateinit var linkLayout: FrameLayout

    /**
     * Paired instance whose collapse flag also forces this view to stack; each view reads only its
     * own sister's flag, so the link works in one direction unless both views set it.
     */
    var sisterView : CollapsibleLabels? = null
    var shouldCollapse = false

    private var isStacked = false

    private class LinkClickListener(private val onLinkClicked: () -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            onLinkClicked()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * Inflates the child layout into this view and fetches its parts, where the !! throws if any
     * of the four ids is missing; the listener added to the hint label is what starts every width
     * check.
     */
    private fun initViews() {
        val layout = inflate(context, R.layout.wp_collapsible_labels, this)
        hintLabel = layout.findViewById<TextView>(R.id.wp_hint)!!
        linkLabel = layout.findViewById<TextView>(R.id.wp_link)!!
        groupLayout = layout.findViewById<LinearLayout>(R.id.wp_group)!!
        linkLayout = layout.findViewById<FrameLayout>(R.id.wp_link_group)!!
        hintLabel.addOnLayoutChangeListener(this)
    }

    /**
     * A null link hides the whole link area with GONE and clears its text, while a non-null link
     * makes a tap call onLinkClicked.
     */
    fun setLabels(hint: String, link: String?, linkColor: Int, onLinkClicked: () -> Unit) {
        hintLabel.text = hint
        if (link != null) {
            linkLabel.text = link
            linkLabel.setTextColor(linkColor)
            linkLayout.visibility = View.VISIBLE
            linkLabel.setOnClickListener(LinkClickListener(onLinkClicked))
        } else {
            linkLabel.text = ""
            linkLabel.setTextColor(linkColor)
            linkLayout.visibility = View.GONE
        }
    }

    // Updates the collapse state and re-lays out both this view and its sister view
    private fun applyShouldCollapse(collapse: Boolean) {
        shouldCollapse = collapse
        updateLayout()
        sisterView?.updateLayout()
    }

    /**
     * Measures each label with an unspecified spec (0) to get its natural width, and reports too
     * wide when either one exceeds half the group's width; for example, a 600 px group and a 320
     * px link give 320 > 300, so true. A group width of 0, as before its first layout, never
     * counts as too wide.
     */
    private fun isTextTooWide(): Boolean {
        val parentWidth = groupLayout.width
        linkLabel.measure(0, 0)
        if (parentWidth != 0 && linkLabel.measuredWidth > (parentWidth / 2)) return true
        hintLabel.measure(0, 0)
        if (parentWidth != 0 && hintLabel.measuredWidth > (parentWidth / 2)) return true
        return false
    }

    private fun updateLayout() {
        if (sisterView?.shouldCollapse == true) {
            stackLabels()
            return
        }
        if (shouldCollapse) {
            stackLabels()
        } else {
            arrangeHorizontal()
        }
    }

    private fun stackLabels() {
        groupLayout.orientation = LinearLayout.VERTICAL
        val lp = linkLabel.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.START
        linkLabel.layoutParams = lp
        isStacked = true
    }

    private fun arrangeHorizontal() {
        groupLayout.orientation = LinearLayout.HORIZONTAL
        val lp = linkLabel.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.END
        linkLabel.layoutParams = lp
        isStacked = false
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        applyShouldCollapse(isTextTooWide())
    }
}
