/*
 * Small replacement of the support library's RecyclerView, written for this app (the support
 * library is not served here). A vertical list: a ScrollView holding a vertical LinearLayout with
 * one row per adapter item. Rows are created and bound by the adapter, rebound on
 * notifyDataSetChanged, and scrolled by the LinearLayoutManager. Only the members the app uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Unlike the support library's RecyclerView, a ViewGroup that keeps only the visible rows and
 * recycles their holders, this stub is a ScrollView that keeps one child view and one holder for
 * every adapter item.
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The flag is stored but nothing here reads it, whereas the library uses it to skip
        // remeasuring the list when the adapter's contents change.
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    /** Creates the rows the adapter has and lacks, binds every row, drops the rows beyond its count. */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        int count = adapter.getItemCount();
        // Every item is bound at once on each change, not only those on screen as in the library,
        // so binding cost grows with the item count.
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.itemViewType != viewType) {
                ViewHolder created = adapter.onCreateViewHolder(rows, viewType);
                created.itemViewType = viewType;
                if (holder != null) {
                    rows.removeViewAt(position);
                    holders.set(position, created);
                } else {
                    holders.add(created);
                }
                rows.addView(created.itemView, position);
                holder = created;
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = NO_POSITION;
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    private void scrollToRow(int position) {
        if (isLaidOut() && !isLayoutRequested()) {
            pendingScrollPosition = NO_POSITION;
            if (position >= 0 && position < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
            }
        } else {
            pendingScrollPosition = position;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION) {
            int position = pendingScrollPosition;
            pendingScrollPosition = NO_POSITION;
            if (position >= 0 && position < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
            }
        }
    }

    /** The first row lying wholly inside the visible area, or NO_POSITION. */
    private int firstCompletelyVisibleRow() {
        if (!isLaidOut() || getHeight() == 0) {
            return NO_POSITION;
        }
        int visibleTop = getScrollY() + getPaddingTop();
        int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int top = rows.getTop() + row.getTop();
            int bottom = rows.getTop() + row.getBottom();
            if (top >= visibleTop && bottom <= visibleBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds the rows of the list showing this adapter. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;
        private int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        /**
         * Both position getters give the same value here, while in the library they can differ
         * when an adapter change is still waiting for layout.
         */
        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** Scrolls so that the row at the position is at the top, as far as the list allows. */
        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToRow(position);
            }
        }

        int firstCompletelyVisibleRow() {
            return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : NO_POSITION;
        }
    }
}
