/*
 * Keeps the Context given to init and returns it or its resources; reading before init throws
 * UninitializedPropertyAccessException.
 */
package bramenix.kyle.library_third.context

import android.content.Context
import android.content.res.Resources

class ContextUtils {

    companion object {
        private lateinit var mContext: Context
        fun init(ctx: Context) {
            mContext = ctx
        }

        fun getAppContext(): Context {
            return mContext
        }

        /**
         * Renamed on the JVM so it won't clash with getAppContext().
         */
        @get:JvmName("appContext")
        val appContext: Context
            get() = mContext

        fun getAppResource():Resources{
            return mContext.resources
        }

    }

}
