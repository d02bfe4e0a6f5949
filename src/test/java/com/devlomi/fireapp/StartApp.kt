/*
 * Runs the README's start example as a JUnit test under Robolectric, without AppTest. It sets the
 * stub's signed-in user, builds MainActivity through setup and prints its title with the text of
 * the content view's first child. The cast fails unless that child is a TextView.
 */
package com.devlomi.fireapp

import android.view.ViewGroup
import android.widget.TextView
import com.devlomi.fireapp.activities.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start example: the host's part only. Run with `mvn test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        FirebaseAuth.getInstance().currentUser = FirebaseUser("me", "+15550100")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("${main.title}: ${screen.text}")
    }
}
