/*
 * Builds and shows a right-aligned overlay panel with three sliders that edit HypeRadarV's static
 * tilt, zoom and size values, pushing each change to native code and saving it at once. init must
 * run first to store the Activity and font. open builds the view tree lazily on its first call and
 * adds it to the content view, while close only hides it. Each slider registers a sync Runnable in
 * a shared list, which runs on every open and after a reset so the bars show values changed
 * elsewhere.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/** "GTA 3D" radar tuner panel built with HypeOrgStyle. Opened with a long-press on the 3D radar.
 * Controls (live + persisted): tilt, zoom, size. */
public final class HypeRadarTuner {
    /**
     * Flipped on the calling thread before the UI work is posted, so a repeated open or close in
     * the meantime is ignored; HypeRadarV reads it to suppress map taps while the panel is up.
     */
    public static boolean isShowing;

    private static Activity activity;
    private static Typeface font;
    private static FrameLayout root;
    /**
     * Filled during build with one entry per slider; because root is built only once, the list
     * does not grow on later opens.
     */
    private static final ArrayList<Runnable> syncs = new ArrayList<>();

    private HypeRadarTuner(){}

    public static void init(Activity a){
        activity=a;
        font=HypeOrgStyle.INSTANCE.face(a,false);
    }

    public static void open(){
        // Before init, activity is null and opening does nothing.
        if(activity==null||isShowing)return;
        isShowing=true;
        activity.runOnUiThread(()->{
            if(root==null)build(activity);
            // Checking the parent prevents adding the same root twice after a close, which only
            // sets it to GONE.
            if(root.getParent()==null)
                activity.addContentView(root,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
            root.setVisibility(View.VISIBLE);
            for(Runnable r:syncs)r.run();
        });
    }

    public static void close(){
        if(activity==null||!isShowing)return;
        isShowing=false;
        activity.runOnUiThread(()->{if(root!=null)root.setVisibility(View.GONE);});
    }

    /**
     * Converts dp to pixels with the display density, truncating; at density 2.75, dp(16) gives
     * 44.
     */
    private static int dp(float v){return(int)(v*activity.getResources().getDisplayMetrics().density);}

    private static void build(Activity a){
        root=new FrameLayout(a);
        ScrollView scroll=new ScrollView(a);
        scroll.setBackground(HypeOrgStyle.INSTANCE.surface(0xF2111412,false));
        // A clickable panel consumes its own touches, so taps on its background do not fall
        // through to views beneath it.
        scroll.setClickable(true);
        LinearLayout col=new LinearLayout(a);col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16),dp(14),dp(16),dp(14));
        scroll.addView(col,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));

        // Header: "RADAR" ── SAIR
        LinearLayout header=new LinearLayout(a);header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        col.addView(header);
        TextView hdr=new TextView(a);hdr.setText("RADAR");hdr.setTypeface(HypeOrgStyle.INSTANCE.face(a,true));
        hdr.setTextColor(0xFFE8EAE4);hdr.setTextSize(18);hdr.setIncludeFontPadding(false);
        header.addView(hdr);
        View hline=new View(a);hline.setBackgroundColor(0x48FFFFFF);
        // The divider takes all spare width through weight 1; Math.max keeps it at least 1 px when
        // 0.6 dp truncates to 0.
        LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(0,Math.max(1,dp(0.6f)),1f);
        hlp.setMargins(dp(10),0,dp(10),0);
        header.addView(hline,hlp);
        TextView close=makeBtn(a,"SAIR",v->close());
        close.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(close);

        TextView hint=new TextView(a);hint.setText("Muda ao vivo e salva. Tamanho e posição também no editor de HUD.");
        hint.setTypeface(font);hint.setTextColor(0xFFA3AAA2);hint.setTextSize(11);hint.setPadding(0,dp(8),0,dp(6));
        col.addView(hint);

        // Each FloatRef reads and writes one static field of HypeRadarV, so the slider edits the
        // same live value that applyToNative sends.
        addSlider(a,col,"Inclinação (3D)",0.0f,0.8f,2,new FloatRef(){public float get(){return HypeRadarV.radarTilt;}public void set(float v){HypeRadarV.radarTilt=v;}});
        addSlider(a,col,"Zoom do mapa",0.6f,3.0f,2,new FloatRef(){public float get(){return HypeRadarV.radarZoom;}public void set(float v){HypeRadarV.radarZoom=v;}});
        addSlider(a,col,"Tamanho",0.5f,1.15f,2,new FloatRef(){public float get(){return HypeRadarV.radarSize;}public void set(float v){HypeRadarV.radarSize=v;}});

        LinearLayout btns=new LinearLayout(a);btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0,dp(8),0,0);col.addView(btns);
        // Resets, pushes and saves the defaults, then reruns the syncs so the sliders move to
        // 0.30, 1.30 and 0.85.
        btns.addView(makeBtn(a,"Restaurar padrão",v->{
            HypeRadarV.resetDefaults();HypeRadarV.applyToNative();HypeRadarV.savePrefs(a);
            for(Runnable r:syncs)r.run();
        }));

        // The width is the smaller of 290 dp and 44% of the screen width; at density 2 on a 1600
        // px wide screen that is min(580, 704) = 580 px.
        int panelW=Math.min(dp(290),(int)((a.getResources().getDisplayMetrics().widthPixels)*0.44f));
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(panelW,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.END|Gravity.CENTER_VERTICAL);
        lp.setMargins(0,0,dp(10),0);
        root.addView(scroll,lp);
    }

    private interface FloatRef{float get();void set(float v);}

    private static void addSlider(Activity a,LinearLayout col,String name,final float min,final float max,
                                  final int dec,final FloatRef ref){
        LinearLayout row=new LinearLayout(a);row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12),dp(8),dp(12),dp(4));row.setBackground(HypeOrgStyle.INSTANCE.surface(0xE6090B0A,false));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin=dp(6);col.addView(row,lp);
        LinearLayout top=new LinearLayout(a);top.setOrientation(LinearLayout.HORIZONTAL);row.addView(top);
        TextView lab=new TextView(a);lab.setText(name);lab.setTypeface(font);lab.setTextColor(0xFFE8EAE4);lab.setTextSize(12);
        top.addView(lab,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        final TextView val=new TextView(a);val.setTypeface(font);val.setTextColor(0xFFA3AAA2);val.setTextSize(12);val.setGravity(Gravity.END);
        top.addView(val,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Progress runs from 0 to 1000 and maps linearly onto min to max, giving steps of
        // span/1000.
        final SeekBar sb=new SeekBar(a);sb.setMax(1000);
        android.content.res.ColorStateList tint=android.content.res.ColorStateList.valueOf(0xFFC93D3D);
        sb.setProgressTintList(tint);sb.setThumbTintList(tint);
        sb.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF343B35));
        row.addView(sb,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        final float span=max-min;
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar s,int p,boolean fromUser){
                // A programmatic setProgress from a sync arrives with fromUser false and is
                // skipped, so syncing never writes a truncated value back into the field.
                if(!fromUser)return;
                // For tilt (0.0 to 0.8), progress 375 gives 0.0 + 0.8·375/1000 = 0.30.
                float v=min+span*p/1000f;ref.set(v);val.setText(fmt(v,dec));
                // Every drag step applies and saves; savePrefs uses SharedPreferences.apply, which
                // does not block on the disk write.
                HypeRadarV.applyToNative();HypeRadarV.savePrefs(a);
            }
            @Override public void onStartTrackingTouch(SeekBar s){}
            @Override public void onStopTrackingTouch(SeekBar s){}
        });
        Runnable r=()->{
            // The inverse mapping is truncated and clamped to 0–1000 for values outside the range;
            // zoom 1.30 in 0.6–3.0 gives (0.7/2.4)·1000 ≈ 291.
            float v=ref.get();int p=Math.max(0,Math.min(1000,(int)(((v-min)/span)*1000f)));
            sb.setProgress(p);val.setText(fmt(v,dec));
        };
        r.run();syncs.add(r);
    }

    private static TextView makeBtn(Activity a,String label,View.OnClickListener click){
        TextView b=new TextView(a);b.setText(label);b.setTypeface(font);b.setTextColor(0xFFE8EAE4);b.setTextSize(12);
        b.setGravity(Gravity.CENTER);b.setPadding(dp(12),dp(8),dp(12),dp(8));
        b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x55C93D3D),
            HypeOrgStyle.INSTANCE.surface(0xE6090B0A,false),null));
        b.setOnClickListener(click);
        // Zero width with weight 1 shares a row equally between buttons; the SAIR button's params
        // are replaced with wrap_content after creation.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        lp.setMargins(dp(3),0,dp(3),0);b.setLayoutParams(lp);return b;
    }

    private static String fmt(float v,int dec){
        // Locale.US keeps the decimal point a dot whatever the device locale; dec 2 builds "%.2f",
        // so 0.3 shows as 0.30.
        return dec<=0?String.valueOf(Math.round(v)):String.format(java.util.Locale.US,"%."+dec+"f",v);
    }
}
