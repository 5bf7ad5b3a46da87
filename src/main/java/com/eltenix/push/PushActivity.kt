/*
 * Hands the intent that started this activity to ClickReceiver, then finishes at once.
 */
package com.eltenix.push

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.eltenix.push.internal.logic.ClickReceiver

class PushActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ClickReceiver().onReceive(this, intent)
        finish()
    }
}
