package com.selrira.secovid.utilities

import android.app.Activity
import android.app.Application
import com.selrira.secovid.LifecycleListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the screens when the app goes to the background and comes back. LifecycleListener counts
 * the started activities; each change of its appOnTop is passed on to every listener once.
 */
class Foreground private constructor(
    private val counter: LifecycleListener
) : Application.ActivityLifecycleCallbacks by counter {

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    interface Binding {
        fun unbind()
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener): Binding {
        listeners.add(listener)
        return object : Binding {
            override fun unbind() {
                listeners.remove(listener)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) = track { counter.onActivityStarted(activity) }

    override fun onActivityStopped(activity: Activity) = track { counter.onActivityStopped(activity) }

    private fun track(count: () -> Unit) {
        val wasOnTop = LifecycleListener.appOnTop
        count()
        val onTop = LifecycleListener.appOnTop
        if (onTop != wasOnTop) {
            for (listener in listeners) {
                if (onTop) listener.onBecameForeground() else listener.onBecameBackground()
            }
        }
    }

    companion object {
        private var instance: Foreground? = null

        /** Registers the tracking on the application; called once from its onCreate. */
        @JvmStatic
        fun init(application: Application): Foreground {
            val foreground = Foreground(LifecycleListener())
            application.registerActivityLifecycleCallbacks(foreground)
            instance = foreground
            return foreground
        }

        @JvmStatic
        fun get(): Foreground =
            instance ?: throw IllegalStateException("Foreground.init(application) has not been called")
    }
}
