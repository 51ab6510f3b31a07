package com.velriza.app.ui.fragment

import androidx.fragment.app.Fragment

/**
 *  Base class for fragments; updateUI is a no-op hook that subclasses may override
 */

open class BaseFragment : Fragment() {
    /**
     * This default does nothing. Subclasses override it to react to success or failure.
     */
    open fun updateUI(success: Boolean) {

    }
}
