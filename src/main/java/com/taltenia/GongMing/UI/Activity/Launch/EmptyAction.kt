/*
 * One shared, stateless instance; calling it any number of times has no effect.
 */
package com.taltenia.GongMing.UI.Activity.Launch

/**
 * A no-op callback for callers that need a () -> Unit action.
 */
internal object EmptyAction : () -> Unit {

    override fun invoke() {
        // Intentionally does nothing.
    }
}
