/*
 * Activity that only calls the base onCreate and sets no content view.
 */
package com.sm3.MDNew.ygn

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
