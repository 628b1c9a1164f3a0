// Stand-in for BottomNavigationViewEx: a BottomNavigationView whose item views can be tuned one by one.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.R;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private BottomNavigationMenuView menuView() {
        return (BottomNavigationMenuView) getChildAt(0);
    }

    private BottomNavigationItemView itemView(int position) {
        return (BottomNavigationItemView) menuView().getChildAt(position);
    }

    public int getItemCount() {
        return menuView().getChildCount();
    }

    /** Without animation the selected label keeps the size of the others, so selecting changes nothing but colour. */
    public void enableAnimation(boolean enable) {
        // Passing true returns at once, so label sizes changed by an earlier false stay changed.
        // The library's enableAnimation(true) restores the saved label sizes and scaling.
        if (enable)
            return;
        for (int i = 0; i < getItemCount(); i++) {
            TextView small = itemView(i).findViewById(R.id.smallLabel);
            ((TextView) itemView(i).findViewById(R.id.largeLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PX, small.getTextSize());
        }
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    public void enableShiftingMode(int position, boolean enable) {
        itemView(position).setShifting(enable);
    }

    public void enableItemShiftingMode(boolean enable) {
        for (int i = 0; i < getItemCount(); i++)
            enableShiftingMode(i, enable);
    }

    /** Width and height in dp. */
    public void setIconSizeAt(int position, float width, float height) {
        float density = getResources().getDisplayMetrics().density;
        View icon = itemView(position).findViewById(R.id.icon);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = Math.round(width * density);
        params.height = Math.round(height * density);
        icon.setLayoutParams(params);
    }

    public void setIconSize(float width, float height) {
        for (int i = 0; i < getItemCount(); i++)
            setIconSizeAt(i, width, height);
    }

    public void setItemBackground(int position, int background) {
        itemView(position).setItemBackground(background);
    }
}
