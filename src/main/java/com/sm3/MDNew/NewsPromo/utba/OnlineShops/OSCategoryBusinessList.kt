package com.sm3.MDNew.NewsPromo.utba.OnlineShops

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.adapter.GalleryPagerAdapter
import app.ui.binding.RcViewTopBannerGalleryBinding
import java.util.TimerTask

class OSCategoryBusinessList : AppCompatActivity() {

    private lateinit var binding: RcViewTopBannerGalleryBinding

    // Adapter for managing gallery pages
    private lateinit var galleryPgAdapter: GalleryPagerAdapter

    // Current position in the gallery
    private var galleryPosition: Int = 0

    /**
     * Task that handles auto-sliding of the gallery.
     */
    private class AutoSlideTask(
        private val handler: Handler,
        private val categoryList: OSCategoryBusinessList
    ) : TimerTask() {
        override fun run() {
            handler.post { advanceGallery(categoryList) }
        }

        private fun advanceGallery(categoryList: OSCategoryBusinessList) {
            if (categoryList.isFinishing) return

            if (categoryList.galleryPosition >= categoryList.galleryPgAdapter.count) {
                categoryList.galleryPosition = 0
            }

            categoryList.binding.viewPager.currentItem = categoryList.galleryPosition++
        }
    }

    /**
     * TextWatcher to manage visibility of views based on input text.
     */
    private class VisibilityTextWatcher(private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (count > 0) {
                if (textView.visibility != View.VISIBLE) {
                    textView.visibility = View.VISIBLE
                }
            } else {
                textView.visibility = View.GONE
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }


}
