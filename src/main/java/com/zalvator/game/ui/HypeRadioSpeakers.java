/*
 * Shows entries from nativeList as rows stacked at the bottom-left of an activity's content view,
 * each row with a name and an "ID " label. tick is meant to be called repeatedly: it rebuilds the
 * rows only when the native string or the activity changes. clear detaches the list and resets the
 * cached state. All state is static, so there is one list for the whole process.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HypeRadioSpeakers {
    private HypeRadioSpeakers(){}
    private static Typeface regular, bold;
    /**
     * Each face is loaded from assets at most once and cached. If loading throws, a default face
     * is returned without being cached, so the next call tries again.
     */
    private static Typeface font(Activity activity,boolean isBold){
        try{
            if(isBold){ if(bold==null) bold=Typeface.createFromAsset(activity.getAssets(),"hype_novo/fonts/montserrat_bold.ttf"); return bold; }
            if(regular==null) regular=Typeface.createFromAsset(activity.getAssets(),"hype_novo/fonts/montserrat_regular.ttf"); return regular;
        }catch(Throwable ignored){ return isBold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT; }
    }
    /**
     * The parser in tick reads this string as entries separated by ';', each split into name and
     * id at its last '|'.
     */
    static native String nativeList();
    private static final int BG=0xE611151B,RED=0xFFC93D3D,WHITE=0xFFFAFAFA,DIM=0xFFAFB4BA;
    private static LinearLayout list;
    private static Activity owner;
    private static String last="";
    private static int px(Activity activity,float dp){return(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,activity.getResources().getDisplayMetrics());}
    static void tick(Activity activity){
        if(activity==null)return;
        String raw;try{raw=nativeList();}catch(Throwable ignored){return;}
        if(raw==null)raw="";
        // Skips the rebuild when the same string is already shown for the same activity. A native
        // exception leaves the current rows untouched.
        if(list!=null&&owner==activity&&raw.equals(last))return;
        last=raw;
        // A different activity replaces the old list through clear. If the content view is
        // missing, list stays null, so the next tick tries again.
        if(list==null||owner!=activity){
            clear();owner=activity;
            ViewGroup root=activity.findViewById(android.R.id.content);
            if(root==null)return;
            list=new LinearLayout(activity);list.setOrientation(LinearLayout.VERTICAL);list.setGravity(Gravity.START|Gravity.BOTTOM);
            list.setClickable(false);list.setFocusable(false);list.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int h=activity.getResources().getDisplayMetrics().heightPixels;
            FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(-2,-2,Gravity.START|Gravity.BOTTOM);
            // The list sits 12 dp from the left and 40% of the display height above the bottom,
            // and bottom gravity makes it grow upward.
            fp.leftMargin=px(activity,12);fp.bottomMargin=(int)(h*0.40f);
            root.addView(list,fp);
        }
        list.removeAllViews();
        // An empty string hides the list but leaves it attached for reuse.
        if(raw.isEmpty()){list.setVisibility(View.GONE);return;}
        list.setVisibility(View.VISIBLE);
        for(String line:raw.split(";")){
            // Splitting at the last '|' lets names contain '|': "A|B|7" gives name "A|B" and id
            // "7". An entry with no '|' or an empty name (p is 0 or -1) is skipped.
            int p=line.lastIndexOf('|');if(p<=0)continue;
            String name=line.substring(0,p),id=line.substring(p+1);
            LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable bg=new GradientDrawable();bg.setColor(BG);bg.setCornerRadius(px(activity,3));row.setBackground(bg);
            View st=new View(activity);st.setBackgroundColor(RED);
            row.addView(st,new LinearLayout.LayoutParams(px(activity,3),-1));
            TextView nameText=new TextView(activity);nameText.setText(name);nameText.setTextColor(WHITE);nameText.setTypeface(font(activity,true));nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);nameText.setIncludeFontPadding(false);
            TextView idText=new TextView(activity);idText.setText("ID "+id);idText.setTextColor(DIM);idText.setTypeface(font(activity,false));idText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);idText.setIncludeFontPadding(false);
            LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(-2,-2);np.leftMargin=px(activity,8);
            LinearLayout.LayoutParams dd=new LinearLayout.LayoutParams(-2,-2);dd.leftMargin=px(activity,8);dd.rightMargin=px(activity,10);
            row.addView(nameText,np);row.addView(idText,dd);row.setPadding(0,px(activity,6),0,px(activity,6));
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-2,-2);rp.topMargin=px(activity,4);
            list.addView(row,rp);
        }
    }
    static void clear(){
        // Detaches the list from whatever parent holds it and resets the cache, so the next tick
        // rebuilds from scratch.
        if(list!=null){ViewGroup par=(ViewGroup)list.getParent();if(par!=null)par.removeView(list);}
        list=null;owner=null;last="";
    }
}
