/*
 * A GridView that, after setExpanded(true), measures itself tall enough for all its rows and keeps
 * that height in its layout params, so a scrolling parent shows every item; otherwise it measures
 * normally.
 */
package com.cyteto.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 展開時はすべての行の高さで測るGridView（ScrollViewの中で使う）。
 */
public class ExpandableHeightGridView extends GridView {

    private boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // 最大の高さで測り、全行分の高さを確保する
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
