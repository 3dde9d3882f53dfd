/*
 * Checks two ways out of the app's lists. A tap on the Home banner opens WebViewActivity, which
 * loads the banner's image address on the server. On the Dynamic tab, a tap on a post's second
 * thumbnail opens ImageBrowseActivity at that picture, with both pictures swipeable. A tap on a
 * shown picture closes the viewer.
 */
package com.zenbetix.friend.common

import android.webkit.WebView
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.MainActivity
import com.zenbetix.friend.R
import com.zenbetix.friend.common.network.WebViewActivity
import com.zenbetix.friend.home.find
import com.zenbetix.friend.home.post
import com.zenbetix.friend.home.rowOf
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The banner's web page; the picture viewer at the tapped picture, swipeable. */
class WebAndImagesTest : AppTest() {
    @Test
    fun bannerOpensItsPageAndPicturesOpenTheViewer() {
        PublicUtil.saveString("privacy", "privacy")
        val other = account("13800000821").user_id!!
        post(other, "海边的照片", pics = 2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = { main.findViewById<ImageView>(R.id.iv_banner) }
        // The banner image loads asynchronously; the lambda looks the view up again on each poll.
        waitUntil("the banner") { banner()?.drawable != null }
        banner().performClick()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(server.baseUrl() + "/data/banner1.png", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(1).performClick()
        waitUntil("the post") { main.find("海边的照片") != null }
        val pictures = rowOf(main.find("海边的照片")).findViewById<RecyclerView>(R.id.recyclerview)
        // Adapter position 1 is the second picture, so the viewer must open at item 1 of 2.
        pictures.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val viewer = Robolectric.buildActivity(ImageBrowseActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.vp_image)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // A ViewPager keeps neighbouring pages as children; the one on screen is the child whose
        // left edge equals the pager's scroll offset.
        val shown = { (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }.first { it.left == pager.scrollX } }
        waitUntil("the second picture") { shown().drawable != null }
        pager.setCurrentItem(0, false)
        waitUntil("the first picture") { shown().drawable != null }
        shown().performClick()
        assertTrue(viewer.isFinishing)
    }
}
