/*
 * Shows only a static message that an update is required, with no other controls or logic.
 */
package com.devlomi.fireapp.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.devlomi.fireapp.R

class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.update_required) })
    }
}
