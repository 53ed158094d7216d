package br.com.prilatix.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The tab strip of the garden, kitchen garden and professional screens: the same strip as
 * SlidingTabLayout (and the same SlidingTabLayout.TabColorizer), with smaller titles that keep
 * their own case.
 */
public class SlidingTabLayoutGarden extends SlidingTabLayout {

    public SlidingTabLayoutGarden(Context context) {
        super(context);
    }

    public SlidingTabLayoutGarden(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTabLayoutGarden(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected TextView createDefaultTabView(Context context) {
        TextView textView = super.createDefaultTabView(context);
        textView.setAllCaps(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return textView;
    }
}
