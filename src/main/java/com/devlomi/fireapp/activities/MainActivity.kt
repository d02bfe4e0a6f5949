/*
 * A launcher screen that shows a synced message and reports itself to BaseActivity as
 * session-tracked.
 */
package com.devlomi.fireapp.activities

import android.os.Bundle
import android.widget.TextView
import com.devlomi.fireapp.R

/** The launcher: syncs while it lives. */
class MainActivity : BaseActivity() {
    override fun isSessionTracked() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.synced) })
    }
}
