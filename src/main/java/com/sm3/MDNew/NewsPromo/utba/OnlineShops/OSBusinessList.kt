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

class OSBusinessList : AppCompatActivity() {

    private lateinit var binding: RcViewTopBannerGalleryBinding
    private lateinit var galleryPgAdapter: GalleryPagerAdapter

    // Track the current page index for gallery
    private var lastItemCount: Int = 0


    // Runnable task for auto-scrolling the gallery
    private class AutoSlideTask(
        private val handler: Handler,
        private val businessList: OSBusinessList
    ) : TimerTask() {
        override fun run() {
            handler.post { advanceGallery(businessList) }
        }

        private fun advanceGallery(businessList: OSBusinessList) {
            if (businessList.isFinishing) return

            if (businessList.lastItemCount >= businessList.galleryPgAdapter.count) {
                businessList.lastItemCount = 0
            }

            businessList.binding.viewPager.currentItem = businessList.lastItemCount++
        }
    }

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
