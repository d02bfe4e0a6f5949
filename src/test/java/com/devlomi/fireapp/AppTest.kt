/*
 * Base for Robolectric tests of the app. setUpApp signs in a fake user, empties the database, the
 * cache and the in-call flag, routes RxJava's computation scheduler to a test clock and subscribes
 * to view events. tearDownApp destroys every screen built through screen() and undoes the rest.
 * Helpers save calls in the log, run the main looper, advance the clock and read a database value.
 */
package com.devlomi.fireapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.devlomi.fireapp.model.realms.FireCall
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import events.CallingViewEvent
import helpers.Cache
import helpers.CallRepository
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Signed in as "me", with an empty server, the view events recorded and the timers on a test clock. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as MyApp
    val db get() = FirebaseDatabase.getInstance().reference
    val prefs get() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    /**
     * Installed as the computation scheduler, so interval and timer work advances only through
     * pass().
     */
    val clock = TestScheduler()
    val events = ArrayList<CallingViewEvent>()
    private val screens = ArrayList<ActivityController<*>>()

    /** Destroyed after the test, so that no screen of it goes on syncing. */
    fun <T : Activity> screen(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { screens += it }

    @Before
    fun setUpApp() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("me", "+100")
        db.removeValue()
        // The Cache data is process-wide, so it must be cleared between tests.
        Cache().messages.clear()
        MyApp.isInCall = false
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDownApp() {
        // runCatching keeps one failing destroy from stopping the others or hiding the test's own
        // result.
        screens.forEach { runCatching { it.destroy() } }
        EventBus.getDefault().unregister(this)
        RxJavaPlugins.reset()
    }

    /**
     * Subscribed without a thread mode, so events are recorded on the posting thread, in the order
     * posted.
     */
    @Subscribe
    fun onViewEvent(event: CallingViewEvent) {
        events += event
    }

    /** A call with the peer "peer", in the call log; direction 4 is incoming. */
    fun call(id: String, direction: Int = 4, video: Boolean = false, group: Boolean = false, channel: String = "ch") =
        FireCall(id, User("peer"), "+200", 1, direction, video, group, channel).also { CallRepository.getInstance().save(it) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun pass(seconds: Long) {
        // Timers fire first, and then idle runs whatever they posted to the main looper.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        idle()
    }

    fun valueAt(path: String): Any? {
        var value: Any? = null
        val ref = db.child(path)
        // Returns the value only when the listener fires during addValueEventListener itself,
        // before the removal right after; otherwise it returns null.
        ref.removeEventListener(ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.value
            }
        }))
        return value
    }
}
