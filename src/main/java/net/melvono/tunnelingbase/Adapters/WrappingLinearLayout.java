/*
 * LinearLayoutManager that sizes its RecyclerView to fit every item. It measures each item and
 * sums the sizes along the orientation, taking the cross-axis size from the first item. An EXACTLY
 * spec overrides the computed size on that axis. Vertical scrolling is turned off.
 */
package net.melvono.tunnelingbase.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrappingLinearLayout extends LinearLayoutManager {

    public WrappingLinearLayout(Context context) {
        super(context);
    }

    /**
     * Scratch output for measureScrapChild: width in [0], height in [1]. It is reused for each
     * item.
     */
    private int[] mMeasuredDimension = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // Every item is measured on each pass, so the cost grows with the item count.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == HORIZONTAL) {

                measureScrapChild(recycler, i,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        heightSpec,
                        mMeasuredDimension);

                width = width + mMeasuredDimension[0];
                // Only item 0 sets the cross-axis size. Example: vertical items 40, 60 and 50 high
                // give a height of 150 and item 0's width.
                if (i == 0) {
                    height = mMeasuredDimension[1];
                }
            } else {

                measureScrapChild(recycler, i,
                        widthSpec,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        mMeasuredDimension);

                height = height + mMeasuredDimension[1];
                if (i == 0) {
                    width = mMeasuredDimension[0];
                }
            }
        }

        // Under AT_MOST or UNSPECIFIED, the summed size is used as it is, without clamping to
        // widthSize or heightSize.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                   int heightSpec, int[] measuredDimension) {

        View view;
        try {
            view = recycler.getViewForPosition(position);

        } catch (Exception e) {
            return;
        }

        if (view != null) {
            // GONE items add nothing to the totals.
            if (view.getVisibility() == View.GONE){
                measuredDimension[0] = 0;
                measuredDimension[1] = 0;
                return;
            }
           super.measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The available space shrinks by this manager's padding and the item's decoration
            // insets before the child spec is derived.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    this.getPaddingLeft() + this.getPaddingRight() +
                            this.getLeftDecorationWidth(view) + this.getRightDecorationWidth(view),
                    p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    this.getPaddingTop() + this.getPaddingBottom() +
                            this.getTopDecorationHeight(view) + this.getBottomDecorationHeight(view),
                    p.height);
            // This measure runs after measureChildWithMargins, so its result decides the size read
            // below.
            view.measure(childWidthSpec, childHeightSpec);

            // The sizes include decorations and margins, so totals match the space the items take
            // on screen.
            measuredDimension[0] = this.getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
            measuredDimension[1] = this.getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;
            // Returns the view to the recycler so layout can reuse it.
            recycler.recycleView(view);
        }
    }

    /**
     * Vertical scrolling is off; the list shows at its full measured height.
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
