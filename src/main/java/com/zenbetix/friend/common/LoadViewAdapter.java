/*
 * Wraps MultiTypeAdapter so that a paged list gets a load-more footer without the caller handling
 * a footer item. The parent adapter only sees FooterList, a live view over items that appends one
 * LoadMoreFooter while isFooterShown holds. LoadMoreBinder renders the footer by loadMoreStatus
 * and starts loads through requestLoadMore. The caller drives the state: it asks for the first
 * page itself, then reports each page with loadMoreComplete, loadMoreEnd or loadMoreFail. Every
 * data or state change ends in notifyDataSetChanged.
 */
package com.zenbetix.friend.common;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 *@包名：com.zenbetix.friend.common
 *@类名：LoadViewAdapter
 * 带"加载更多"脚部的 MultiTypeAdapter。getItems() 是调用方持有的同一个 ArrayList，
 * 数据之后多一行脚部：设置了加载更多监听、列表不为空、且调用方报告过第一页结果之后才显示。
 * 脚部在空闲状态被绑定（滑到底）时请求下一页；加载中不再请求；失败时点击重试。
 */
public class LoadViewAdapter extends MultiTypeAdapter {
    /** 调用方还没报告过任何一页的结果（第一页由调用方自己请求），不显示脚部 */
    private static final int STATUS_NONE = 0;
    /**
     * Set by loadMoreComplete; binding the footer in this state starts the next page.
     */
    private static final int STATUS_IDLE = 1;
    /**
     * Set as soon as a load is requested, so further binds only show the loading text.
     */
    private static final int STATUS_LOADING = 2;
    private static final int STATUS_END = 3;
    private static final int STATUS_FAIL = 4;

    /**
     * The list callers edit; FooterList reads through to it, so replacing it in setItems changes
     * what the view shows at the next notify.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private BaseQuickAdapter.RequestLoadMoreListener mRequestLoadMoreListener;
    private boolean mLoadMoreEnable = true;
    private int loadMoreStatus = STATUS_NONE;
    /**
     * Main-thread handler that runs load-more requests after the current bind.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoadViewAdapter() {
        // MultiTypeAdapter 的方法都是 final 的，脚部只能作为它看到的列表的最后一项
        super.setItems(new FooterList());
        register(LoadMoreFooter.class, new LoadMoreBinder());
    }

    /**
     * 直接使用调用方传入的列表（调用方之后还会改它）
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setItems(List<?> items) {
        // An ArrayList is kept by reference, so the caller's later edits show up. Any other list
        // is copied, so later edits to the original are not seen. No notify is sent here.
        this.items = items instanceof ArrayList ? (ArrayList<Object>) items : new ArrayList<Object>(items);
    }

    @Override
    public List<Object> getItems() {
        return items;
    }

    public BaseQuickAdapter.RequestLoadMoreListener getMRequestLoadMoreListener() {
        return mRequestLoadMoreListener;
    }

    public void setMRequestLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener listener) {
        mRequestLoadMoreListener = listener;
        notifyDataSetChanged();
    }

    public void setMLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
        notifyDataSetChanged();
    }

    /** 替换全部数据 */
    public void refresh(List<?> data) {
        // Passing the adapter's own list skips the clear, which would otherwise empty it before
        // addAll copied from it.
        if (data != items) {
            items.clear();
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    /** 追加到末尾 */
    public void append(List<?> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    /** 插入到 position 处 */
    public void append(int position, List<?> data) {
        // position counts data rows only; the footer is never part of items.
        items.addAll(position, data);
        notifyDataSetChanged();
    }

    public void add(int position, Object item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void removeAll(List<?> data) {
        items.removeAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /** 本页加载完成，还可以继续加载 */
    public void loadMoreComplete() {
        setLoadMoreStatus(STATUS_IDLE);
    }

    /** 没有更多数据了 */
    public void loadMoreEnd() {
        setLoadMoreStatus(STATUS_END);
    }

    /** 加载失败，点击脚部重试 */
    public void loadMoreFail() {
        setLoadMoreStatus(STATUS_FAIL);
    }

    private void setLoadMoreStatus(int status) {
        loadMoreStatus = status;
        notifyDataSetChanged();
    }

    private boolean isFooterShown() {
        // All four must hold: a listener is set, loading is enabled, a page has been reported and
        // there is at least one data row.
        return mRequestLoadMoreListener != null && mLoadMoreEnable
                && loadMoreStatus != STATUS_NONE && !items.isEmpty();
    }

    private void requestLoadMore() {
        // The state changes at once, so rebinding the footer before the posted call runs does not
        // request again.
        loadMoreStatus = STATUS_LOADING;
        // The listener runs after the bind that triggered it, so it can change data or call notify
        // outside RecyclerView's layout pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mRequestLoadMoreListener != null) {
                    mRequestLoadMoreListener.onLoadMoreRequested();
                }
            }
        });
    }

    /** MultiTypeAdapter 看到的列表：数据加上脚部 */
    private class FooterList extends AbstractList<Object> {
        @Override
        public Object get(int index) {
            // With 10 data rows and the footer shown, size is 11 and get(10) returns the footer.
            return index < items.size() ? items.get(index) : LoadMoreFooter.INSTANCE;
        }

        @Override
        public int size() {
            return items.size() + (isFooterShown() ? 1 : 0);
        }
    }

    private static final class LoadMoreFooter {
        static final LoadMoreFooter INSTANCE = new LoadMoreFooter();
    }

    private static final class FooterHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        FooterHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    private class LoadMoreBinder extends ItemViewBinder<LoadMoreFooter, FooterHolder> {
        @Override
        protected FooterHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
            TextView textView = new TextView(parent.getContext());
            // 14 dp converted to pixels, so 28 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    parent.getResources().getDisplayMetrics());
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTextColor(Color.parseColor("#999999"));
            final FooterHolder holder = new FooterHolder(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps only act after a failure; the label is set directly because
                    // requestLoadMore sends no notify.
                    if (loadMoreStatus == STATUS_FAIL) {
                        requestLoadMore();
                        holder.textView.setText("加载中…");
                    }
                }
            });
            return holder;
        }

        @Override
        protected void onBindViewHolder(FooterHolder holder, LoadMoreFooter item) {
            // An idle footer coming into view triggers the next page; the status is then LOADING,
            // so the else branch shows the loading text.
            if (loadMoreStatus == STATUS_IDLE) {
                requestLoadMore();
            }
            if (loadMoreStatus == STATUS_END) {
                holder.textView.setText("没有更多了");
            } else if (loadMoreStatus == STATUS_FAIL) {
                holder.textView.setText("加载失败，点击重试");
            } else {
                holder.textView.setText("加载中…");
            }
        }
    }
}
