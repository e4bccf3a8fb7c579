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

class OnlineShopList : AppCompatActivity() {

    private lateinit var binding: RcViewTopBannerGalleryBinding
    private lateinit var galleryPgAdapter: GalleryPagerAdapter
    private var lastItemCount: Int = 0

    private class AutoSlideTask(
        private val handler: Handler,
        private val onlineShopList: OnlineShopList
    ) : TimerTask() {
        override fun run() {
            handler.post { advanceGallery(onlineShopList) }
        }

        private fun advanceGallery(onlineShopList: OnlineShopList) {
            // If the activity is finishing, do not update the gallery.
            if (onlineShopList.isFinishing) return

            // Reset the gallery index if it reaches the end.
            if (onlineShopList.lastItemCount >= onlineShopList.galleryPgAdapter.count) {
                onlineShopList.lastItemCount = 0
            }

            // Set the current item based on the lastItemCount value and increment it.
            onlineShopList.binding.viewPager.currentItem = onlineShopList.lastItemCount++
        }
    }

    private class VisibilityTextWatcher(private val textView: TextView) : TextWatcher
    {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            if (count > 0) {
                if(textView.visibility != View.VISIBLE) {
                    textView.visibility = View.VISIBLE
                }
            } else {

                textView.visibility = View.GONE

            }

        }

        override fun afterTextChanged(s: Editable?) {

        }

    }
}
