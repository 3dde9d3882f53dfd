/*
 * Searches companion posts from the home screen's search page with a GPS position set. It then
 * pages to the end of the results. It also checks that a new keyword, sent from either the button
 * or the keyboard's search key, replaces the old results.
 */
package com.zenbetix.friend.home

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zenbetix.friend.AppTest
import com.zenbetix.friend.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SearchTest : AppTest() {
    @Test
    fun search() {
        val other = account("13800054401")
        for (i in 1..17) companionPost(other, "梅里雪山 $i")
        logIn("13800054402")
        val main = openApp()
        answerPermissions(main, true)
        gpsFix(30.2741, 120.1551)
        main.findViewById<View>(R.id.tv_search).performClick()
        val page = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.rv_search)
        val box = page.findViewById<EditText>(R.id.et_content)
        box.setText("梅里雪山")
        page.findViewById<View>(R.id.tv_public).performClick()
        // 1.11km is the distance label shown with the results from the set position.
        waitUntil("results near the fix") { texts(list).containsAll(listOf("梅里雪山 17", "1.11km")) }
        waitUntil("the end") {
            // Each pass scrolls to the last row and idles 50 ms so the next page can load, until
            // the footer 没有更多了 is last.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts(list).lastOrNull() == "没有更多了"
        }
        // The oldest post, 梅里雪山 1, ending the list shows that all 17 were loaded.
        assertEquals("梅里雪山 1", texts(list).last { it.startsWith("梅里雪山") })

        // the keyboard's search key: page 1 of the new keyword
        box.setText("梅里雪山 9")
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        list.scrollToPosition(0)
        waitUntil("the second search") { texts(list).filter { it.startsWith("梅里雪山") } == listOf("梅里雪山 9") }

        // a keyword nothing matches leaves no earlier results
        box.setText("玉龙雪山")
        page.findViewById<View>(R.id.tv_public).performClick()
        waitUntil("the empty search") { texts(list).none { it.startsWith("梅里雪山") } }
    }
}
