package com.zenbetix.friend.common

import android.content.Intent
import android.view.View
import android.view.ViewGroup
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
import com.zenbetix.friend.me.ContentActivity
import com.zenbetix.friend.util.PublicUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WebAndImagesTest : AppTest() {
    private fun views(view: View, id: Int): List<View> =
        (if (view.id == id && view.isShown) listOf(view) else emptyList()) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), id) } } ?: emptyList())

    @Test
    fun bannerOpensItsPageAndPicturesOpenTheViewer() {
        PublicUtil.saveString("privacy", "privacy")
        val other = account("13800000821")
        post(other.user_id!!, "海边的照片", pics = 2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the banners") { views(main.window.decorView, R.id.iv_banner).any { (it as ImageView).drawable != null } }
        views(main.window.decorView, R.id.iv_banner).forEach { it.performClick() }
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(server.baseUrl() + "/data/banner1.png", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        main.findViewById<RadioGroup>(R.id.rg_parent).getChildAt(1).performClick()
        waitUntil("the post") { main.find("海边的照片") != null }
        val pictures = rowOf(main.find("海边的照片")).findViewById<RecyclerView>(R.id.recyclerview)
        pictures.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.image).performClick()
        val viewer = Robolectric.buildActivity(ImageBrowseActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.vp_image)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        val shown = { (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }.first { it.left == pager.scrollX } }
        waitUntil("the second picture") { shown().drawable != null }
        pager.setCurrentItem(0, false)
        waitUntil("the first picture") { shown().drawable != null }
        shown().performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun contentPageByType() {
        for ((type, title) in listOf(null to "用户协议", 1 to "隐私政策")) {
            val intent = Intent(RuntimeEnvironment.getApplication(), ContentActivity::class.java)
            type?.let { intent.putExtra("type", it) }
            val page = Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
            assertTrue(texts(page.window.decorView).contains(title))
            assertTrue(shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl.contains(if (type == null) "agreement" else "privacy"))
        }
    }
}
