/*
 * Shows an emoji picker popup at the bottom of the anchor's window, as wide as the root view: a
 * scrolling row of tabs above a scrolling grid built from the HypeEmojis tables. The build lambda
 * redraws the grid for one category, and each tab calls it with its index. Tapping a cell passes
 * the emoji to insert and dismisses the popup. The popup is returned so the caller can close it.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/** Emoji picker popup: category tabs above a 12-column grid. */
final class HypeKeyboardEmojis {
    static android.widget.PopupWindow open(Activity activity,View anchor,float density,Consumer<String> insert) {
        LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF121519);
        HorizontalScrollView top=new HorizontalScrollView(activity);LinearLayout tabs=new LinearLayout(activity);
        top.addView(tabs);root.addView(top,new LinearLayout.LayoutParams(-1,(int)(32*density)));
        ScrollView scroll=new ScrollView(activity);LinearLayout grid=new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);scroll.addView(grid);
        root.addView(scroll,new LinearLayout.LayoutParams(-1,(int)(116*density)));
        // The popup is not focusable; with a background set and outside touches allowed, a touch
        // outside it dismisses it.
        android.widget.PopupWindow popup=new android.widget.PopupWindow(root,anchor.getRootView().getWidth(),
                (int)(148*density),false);
        popup.setBackgroundDrawable(new ColorDrawable(0xFF121519));popup.setOutsideTouchable(true);
        java.util.function.Consumer<Integer> build=group->{
            // Each GROUPS entry holds a start index and a count into ITEMS; a count of 30 gives
            // rows of 12, 12 and 6.
            grid.removeAllViews();int start=HypeEmojis.GROUPS[group][0],count=HypeEmojis.GROUPS[group][1];
            for(int row=0;row<count;row+=12){LinearLayout horizontal=new LinearLayout(activity);
                grid.addView(horizontal,new LinearLayout.LayoutParams(-1,(int)(36*density)));
                for(int column=0;column<12&&row+column<count;column++){String item=HypeEmojis.ITEMS[start+row+column];
                    TextView cell=new TextView(activity);cell.setText(item);cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(20);cell.setContentDescription(item);
                    // Width 0 with weight 1 gives each cell an equal share, so a short last row
                    // keeps the same cell width.
                    horizontal.addView(cell,new LinearLayout.LayoutParams(0,-1,1));
                    cell.setOnClickListener(v->{insert.accept(item);popup.dismiss();});}}
            // Switching tabs returns the grid to its top.
            scroll.scrollTo(0,0);
        };
        for(int c=0;c<HypeEmojis.CATEGORIES.length;c++){TextView tab=new TextView(activity);
            tab.setText(HypeEmojis.CATEGORIES[c]);tab.setTextColor(0xFFF2F1EC);tab.setGravity(Gravity.CENTER);
            tab.setPadding((int)(12*density),0,(int)(12*density),0);
            // index copies c because the listener lambda needs an effectively final value.
            tabs.addView(tab,new LinearLayout.LayoutParams(-2,-1));int index=c;tab.setOnClickListener(v->build.accept(index));}
        build.accept(0);popup.showAtLocation(anchor,Gravity.BOTTOM,0,0);return popup;
    }
}
