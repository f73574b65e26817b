package es.meldaren.mobile.android.meldaren.common

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

/**
 * The tabs' base: each tab sets up its views in initializeViews, which runs once the fragment's
 * view has been created.
 */
abstract class BaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeViews(savedInstanceState)
    }

    open fun initializeViews(savedInstanceState: Bundle?) {
    }
}
