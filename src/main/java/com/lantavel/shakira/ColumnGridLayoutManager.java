package com.lantavel.shakira;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{ 
    /**
     * Held weakly so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int columns;


    public ColumnGridLayoutManager(Context context, int items)
    { super(context, items); }


    /**
     * Never returns fewer than columns when a column width is themed. It tries columns to
     * columns+8 and keeps the count whose cell width is closest to the themed width. For example,
     * with width 1080, column width 300 and columns 2, the cell widths are 540, 360, 270 and 216.
     * The differences are 240, 60, 30 and 84, so the search stops at 5 and returns 4.
     */
    protected final int computeSpanCount(int columns)
    {
        int result = columns;

        final RecyclerView recyclerView = recyclerViewRef.get();

        // Without an attached view, the span count is left unchanged.
        if (recyclerView == null) { return columns; }

        if (recyclerView.getWidth() == 0)
        {// The RecyclerView hasn't been laid out yet so we have to use a listener.
            // The current count is returned now; the listener recomputes once a width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanUpdatingLayoutListener(recyclerView));
        }
        else
        {// We have a RecyclerView with a non-0 width so calculate the number of spans.
            final Context context = recyclerView.getContext();
            if (ThemeUtils.hasColumnWidth(context))
            {
                // Calculate the number of columns.

                // The desired column width.
                final int columnWidth = ThemeUtils.getColumnWidth(context);

                int cellWidth = 0;
                int dwdith = Integer.MAX_VALUE;
                int numColumns = columns;
                int previousDwidth = Integer.MAX_VALUE;

                // Try nine times to find the most appropriate number of columns.
                for (int i = 0; i < 9; i++)
                {
                    // Number of columns to try.
                    int tryColumns = columns + i;
                    // Calculate the cell width for this number of columns.
                    cellWidth = recyclerView.getWidth() / tryColumns;
                    // Find the difference from the desired column width.
                    int currentDwidth = Math.abs(cellWidth - columnWidth);
                    if (currentDwidth < dwdith)
                    {
                        numColumns = tryColumns;
                        dwdith = currentDwidth;
                    }
                    else if (currentDwidth > previousDwidth)
                    { return numColumns; }
                    previousDwidth = currentDwidth;
                }
                result = numColumns;
            }
            else { result = columns; }
        }

        return result;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Initially span count is set with the default constructor so calculate it here.
        setSpanCount(computeSpanCount(this.columns));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int count)
    {
        super.setSpanCount(count);
        // The count is stored so the next computeSpanCount starts its search from it.
        this.columns = count;
    }


    protected final class SpanUpdatingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView view;


        public SpanUpdatingLayoutListener(RecyclerView view)
        { this.view = view; }


        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            final View view = this.view;
            final int sdkVersion = Build.VERSION.SDK_INT;
            // The listener removes itself first so the relayout that setSpanCount causes does not
            // call it again. The pre-JELLY_BEAN method name is needed on older platforms.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            { view.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
            else
            { view.getViewTreeObserver().removeOnGlobalLayoutListener(this); }

            ((GridLayoutManager) this.view.getLayoutManager())
                .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(columns));
        }

    }

}
