// Stand-in for BRVAH 2.x's BaseQuickAdapter (RecyclerView adapter library, 2.x not served here):
// only its load-more callback interface is used, so it only holds that.
package com.chad.library.adapter.base;

public abstract class BaseQuickAdapter {
    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }
}
