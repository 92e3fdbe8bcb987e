/*
 * Inflates fragment_second unattached, adds it to parent only when attachToParent is true and
 * parent isn't null, and finds button_second in it.
 */
package au.net.welvedor.workshopprohelpoverlay.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import au.net.welvedor.workshopprohelpoverlay.R

/**
 * The view binding of fragment_second, written by hand since no Android build generates it here.
 */
class FragmentSecondBinding private constructor(val root: LinearLayout, val buttonSecond: Button) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSecondBinding {
            // With attachToRoot false, inflate returns the layout's own root rather than parent,
            // which is what the cast to LinearLayout needs.
            val root = inflater.inflate(R.layout.fragment_second, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentSecondBinding(root, root.findViewById(R.id.button_second))
        }
    }
}
