/*
 * Small replacement of the support library's LinearLayoutManager, written for this app (the
 * support library is not served here). Vertical only; the RecyclerView replacement lays the rows
 * out, this answers for them.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The position of the first row wholly visible, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        return firstCompletelyVisibleRow();
    }
}
