/*
 * Keeps a transparent full-screen view over the game that fetches the HUD radar rectangle from
 * native code four times a second and forwards the world-map waypoint. It turns touches on that
 * rectangle into a world-map tap, or a long-press that opens HypeRadarTuner. Tilt, zoom and size
 * live in static volatile fields shared with the tuner; they are loaded from SharedPreferences at
 * init and pushed to native through applyToNative. show and hide set a static visible flag and
 * native radar visibility, and forceHidden blocks show until it is cleared.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** "GTA 3D" minimap — a full-screen View that tracks the game HUD's radar widget rect and handles touches on it.
 * Controls: short tap → World Map; long-press (500 ms, no drag) → in-app tuner. */
public final class HypeRadarV extends View {
    /** HUD widget id of the radar. */
    private static final int WIDGET_RADAR=0xA1;
    private static final String PREFS="hype_radar3d";

    /**
     * These defaults are repeated in resetDefaults and serve as fallbacks in loadPrefs, so the
     * three places must stay in step.
     */
    public static volatile float radarTilt=0.30f;
    public static volatile float radarZoom=1.30f;
    public static volatile float radarSize=0.85f;
    public static volatile boolean rotating=true;

    private static Activity activity;
    private static HypeRadarV view;
    private static boolean visible;
    private static boolean forceHidden; // programmatic lock; while set, show() does nothing

    // Radar widget rect in screen pixels.
    private boolean hasRect=false;
    private float rectLeft,rectTop,rectWidth,rectHeight;

    // Touch state: tap vs. drag vs. long-press.
    private static final float SLOP_DP=14f;
    /**
     * Pixels per dp, used for the 3 dp hit margin and the 14 dp slop.
     */
    private final float dp;
    private float downX,downY;
    private boolean downInside=false,longFired=false;
    /**
     * Runs 500 ms after a down inside the rect unless it is removed first; longFired then stops
     * the matching up from also opening the map.
     */
    private final Runnable longPress=()->{
        longFired=true;
        try{HypeRadarTuner.open();}catch(Throwable t){}
    };

    private HypeRadarV(Activity a){super(a);dp=a.getResources().getDisplayMetrics().density;}

    @Override protected void onDraw(final Canvas cv){
        // While hidden, no further redraw is posted, so the 4 Hz loop stops; show restarts it
        // through postInvalidateOnAnimation.
        if(!visible)return;
        float[] r=null;
        try{r=BigMapBridge.nativeGetWidgetRect(WIDGET_RADAR);}catch(Throwable t){}
        // Rects of 40 px or less in either direction are ignored and the last good rect is kept;
        // corners may arrive in any order, hence min and abs.
        if(r!=null&&Math.abs(r[2]-r[0])>40&&Math.abs(r[3]-r[1])>40){
            rectLeft=Math.min(r[0],r[2]);rectTop=Math.min(r[1],r[3]);
            rectWidth=Math.abs(r[2]-r[0]);rectHeight=Math.abs(r[3]-r[1]);hasRect=true;
        }
        // Push the user waypoint to native and update the GPS route to it.
        try{BigMapBridge.nativeSetWaypoint(HypeWorldMap.wpX,HypeWorldMap.wpY,HypeWorldMap.hasWaypoint);}
        catch(Throwable t){}
        HypeWorldMap.updateGpsRoute();
        postInvalidateDelayed(250); // refresh at 4 Hz
    }

    // ===================== touch: tap → World Map · long-press 500 ms (no drag) → tuner ====================
    @Override public boolean onTouchEvent(MotionEvent e){
        // Until the first usable rect has been read, every touch passes through.
        if(!visible||!hasRect)return false;
        // The hit area is the rect widened by 3 dp on each side.
        boolean inside=e.getX()>=rectLeft-3*dp&&e.getX()<=rectLeft+rectWidth+3*dp
            &&e.getY()>=rectTop-3*dp&&e.getY()<=rectTop+rectHeight+3*dp;
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside the rect leaves the touch to the views below,
                // and Android then sends this view none of that gesture's later events.
                if(!inside)return false;
                downInside=true;longFired=false;downX=e.getX();downY=e.getY();
                postDelayed(longPress,500);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving 14 dp or more cancels the long-press; at density 3 that is 42 px.
                if(downInside&&Math.hypot(e.getX()-downX,e.getY()-downY)>=SLOP_DP*dp)removeCallbacks(longPress);
                return downInside;
            case MotionEvent.ACTION_UP:{
                removeCallbacks(longPress);
                if(!downInside)return false;
                downInside=false;
                // A tap needs no fired long-press, no open tuner, and an end point less than the
                // slop from the down point.
                if(!longFired&&!HypeRadarTuner.isShowing
                    &&Math.hypot(e.getX()-downX,e.getY()-downY)<SLOP_DP*dp)
                    HypeBigMap.open(); // bare tap only
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);downInside=false;return true;
        }
        return downInside;
    }

    // ====================================================== lifecycle ============================
    public static void init(Activity a){
        // Only the first call takes effect, and the Activity passed to later calls is ignored.
        if(view!=null)return;
        // Saved values are loaded and sent to native before the view exists, so the radar starts
        // with the user's settings.
        activity=a;loadPrefs(a);applyToNative();
        view=new HypeRadarV(a);view.setVisibility(View.GONE);
        a.addContentView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Apply the global lock. While forced hidden, show() is a no-op and any current view is hidden. */
    public static void setForceHidden(boolean hide){
        forceHidden=hide;
        // Clearing the lock does not show the radar again; show must be called.
        if(hide)hide();
    }

    public static void show(){
        if(forceHidden)return;
        visible=true;
        try{BigMapBridge.nativeSetRadarVisible(true);}catch(Throwable t){}
        if(activity!=null&&view!=null)
            activity.runOnUiThread(()->{view.setVisibility(View.VISIBLE);view.postInvalidateOnAnimation();});
    }

    public static void hide(){
        visible=false;
        try{BigMapBridge.nativeSetRadarVisible(false);}catch(Throwable t){}
        if(activity!=null&&view!=null)activity.runOnUiThread(()->view.setVisibility(View.GONE));
    }

    public static void applyToNative(){
        try{
            BigMapBridge.nativeSetRadar3D(0,radarTilt);
            BigMapBridge.nativeSetRadar3D(1,radarZoom);
            BigMapBridge.nativeSetRadar3D(2,radarSize);
        }catch(Throwable t){}
    }

    public static void loadPrefs(Context c){
        try{
            SharedPreferences p=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
            radarTilt=p.getFloat("tilt",radarTilt);
            radarZoom=p.getFloat("zoom",radarZoom);
            radarSize=p.getFloat("size",radarSize);
        }catch(Throwable t){}
    }

    public static void savePrefs(Context c){
        try{
            // The keys must match those read in loadPrefs.
            c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit()
                .putFloat("tilt",radarTilt).putFloat("zoom",radarZoom).putFloat("size",radarSize).apply();
        }catch(Throwable t){}
    }

    public static void resetDefaults(){
        radarTilt=0.30f;radarZoom=1.30f;radarSize=0.85f;
    }
}
