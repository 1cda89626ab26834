/*
 * Shows stacked in-game notification cards in the top-right corner of the current Activity, each
 * with a typed icon and title, an HTML message body, a close button and a shrinking progress bar.
 * Callers go through show or toast, which hop onto the UI thread before build assembles a card.
 * All state is static: one container per Activity, plus a list of live cards ordered oldest first
 * and capped at MAX_TOASTS. A card leaves when its timer runs out, when its close button is
 * tapped, or when a newer card evicts it, and removeToast plus a detach listener keep the list and
 * the posted callbacks in step.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.ArrayList;

public final class HypeNotify {
    /**
     * Handler on the main looper; the hide runnables are posted here at absolute uptime, so the
     * timestamps must come from SystemClock.uptimeMillis.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int MAX_TOASTS = 3;
    private static final long DURATION_MS = 9000L;
    private static final long DURATION_MAX_MS = 15000L;
    private static final String CAR_PATH = "M18.92 6.01C18.72 5.42 18.16 5 17.5 5h-11c-.66 0-1.21.42-1.42 1.01L3 12v8c0 .55.45 1 1 1h1c.55 0 1-.45 1-1v-1h12v1c0 .55.45 1 1 1h1c.55 0 1-.45 1-1v-8l-2.08-5.99zM6.5 7h11l1.08 3H5.42L6.5 7zM6.5 16c-.83 0-1.5-.67-1.5-1.5S5.67 13 6.5 13s1.5.67 1.5 1.5S7.33 16 6.5 16zm11 0c-.83 0-1.5-.67-1.5-1.5s.67-1.5 1.5-1.5 1.5.67 1.5 1.5-.67 1.5-1.5 1.5z";
    /**
     * Icon path strings passed to SvgIconDrawable; build maps a type index to an entry here or to
     * CAR_PATH, and takes the matching viewport size from VB.
     */
    private static final String[] PATHS={"M256 512A256 256 0 1 0 256 0a256 256 0 1 0 0 512zM216 336h24V272H216c-13.3 0-24-10.7-24-24s10.7-24 24-24h48c13.3 0 24 10.7 24 24v88h8c13.3 0 24 10.7 24 24s-10.7 24-24 24H216c-13.3 0-24-10.7-24-24s10.7-24 24-24zm40-208a32 32 0 1 1 0 64 32 32 0 1 1 0-64z","M14.5306 5.03063L6.53063 13.0306C6.46095 13.1005 6.37816 13.156 6.28699 13.1939C6.19583 13.2317 6.09809 13.2512 5.99938 13.2512C5.90067 13.2512 5.80293 13.2317 5.71176 13.1939C5.6206 13.156 5.53781 13.1005 5.46813 13.0306L1.96813 9.53063C1.89836 9.46087 1.84302 9.37804 1.80527 9.28689C1.76751 9.19574 1.74808 9.09804 1.74808 8.99938C1.74808 8.90072 1.76751 8.80302 1.80527 8.71187C1.84302 8.62072 1.89836 8.53789 1.96813 8.46813C2.03789 8.39837 2.12072 8.34302 2.21187 8.30527C2.30302 8.26751 2.40072 8.24808 2.49938 8.24808C2.59804 8.24808 2.69574 8.26751 2.78689 8.30527C2.87804 8.34302 2.96086 8.39837 3.03063 8.46813L6 11.4375L13.4694 3.96938C13.6103 3.82848 13.8014 3.74933 14.0006 3.74933C14.1999 3.74933 14.391 3.82848 14.5319 3.96938C14.6728 4.11028 14.7519 4.30137 14.7519 4.50063C14.7519 4.69989 14.6728 4.89098 14.5319 5.03188L14.5306 5.03063Z","M13.0306 12.4694C13.1715 12.6103 13.2507 12.8014 13.2507 13.0006C13.2507 13.1999 13.1715 13.391 13.0306 13.5319C12.8897 13.6728 12.6986 13.7519 12.4994 13.7519C12.3001 13.7519 12.109 13.6728 11.9681 13.5319L8 9.56249L4.03063 13.5306C3.88973 13.6715 3.69864 13.7507 3.49938 13.7507C3.30012 13.7507 3.10902 13.6715 2.96813 13.5306C2.82723 13.3897 2.74808 13.1986 2.74808 12.9994C2.74808 12.8001 2.82723 12.609 2.96813 12.4681L6.9375 8.49999L2.96938 4.53061C2.82848 4.38972 2.74933 4.19862 2.74933 3.99936C2.74933 3.80011 2.82848 3.60901 2.96938 3.46811C3.11027 3.32722 3.30137 3.24806 3.50063 3.24806C3.69989 3.24806 3.89098 3.32722 4.03188 3.46811L8 7.43749L11.9694 3.46749C12.1103 3.32659 12.3014 3.24744 12.5006 3.24744C12.6999 3.24744 12.891 3.32659 13.0319 3.46749C13.1728 3.60838 13.2519 3.79948 13.2519 3.99874C13.2519 4.19799 13.1728 4.38909 13.0319 4.52999L9.0625 8.49999L13.0306 12.4694Z","M256 32c14.2 0 27.3 7.5 34.5 19.8l216 368c7.3 12.4 7.3 27.7 .2 40.1S486.3 480 472 480H40c-14.3 0-27.6-7.7-34.7-20.1s-7-27.8 .2-40.1l216-368C228.7 39.5 241.8 32 256 32zm0 128c-13.3 0-24 10.7-24 24V296c0 13.3 10.7 24 24 24s24-10.7 24-24V184c0-13.3-10.7-24-24-24zm32 224a32 32 0 1 0 -64 0 32 32 0 1 0 64 0z","M240 32a32 32 0 1 1 64 0 32 32 0 1 1 -64 0zM192 48a32 32 0 1 1 0 64 32 32 0 1 1 0-64zm-32 80c17.7 0 32 14.3 32 32h8c13.3 0 24 10.7 24 24v16c0 1.7-.2 3.4-.5 5.1C280.3 229.6 320 286.2 320 352c0 88.4-71.6 160-160 160S0 440.4 0 352c0-65.8 39.7-122.4 96.5-146.9c-.4-1.6-.5-3.3-.5-5.1V184c0-13.3 10.7-24 24-24h8c0-17.7 14.3-32 32-32zm0 320a96 96 0 1 0 0-192 96 96 0 1 0 0 192zm192-96c0-25.9-5.1-50.5-14.4-73.1c16.9-32.9 44.8-59.1 78.9-73.9c-.4-1.6-.5-3.3-.5-5.1V184c0-13.3 10.7-24 24-24h8c0-17.7 14.3-32 32-32s32 14.3 32 32h8c13.3 0 24 10.7 24 24v16c0 1.7-.2 3.4-.5 5.1C600.3 229.6 640 286.2 640 352c0 88.4-71.6 160-160 160c-62 0-115.8-35.3-142.4-86.9c9.3-22.5 14.4-47.2 14.4-73.1zm224 0a96 96 0 1 0 -192 0 96 96 0 1 0 192 0zM368 0a32 32 0 1 1 0 64 32 32 0 1 1 0-64zm80 48a32 32 0 1 1 0 64 32 32 0 1 1 0-64z","M256 512A256 256 0 1 0 256 0a256 256 0 1 0 0 512zM216 336h24V272H216c-13.3 0-24-10.7-24-24s10.7-24 24-24h48c13.3 0 24 10.7 24 24v88h8c13.3 0 24 10.7 24 24s-10.7 24-24 24H216c-13.3 0-24-10.7-24-24s10.7-24 24-24zm40-208a32 32 0 1 1 0 64 32 32 0 1 1 0-64z","M192 512C86 512 0 426 0 320C0 228.8 130.2 57.7 166.6 11.7C172.6 4.2 181.5 0 191.1 0h1.8c9.6 0 18.5 4.2 24.5 11.7C253.8 57.7 384 228.8 384 320c0 106-86 192-192 192zM96 336c0-8.8-7.2-16-16-16s-16 7.2-16 16c0 61.9 50.1 112 112 112c8.8 0 16-7.2 16-16s-7.2-16-16-16c-44.2 0-80-35.8-80-80z","M416 0C400 0 288 32 288 176V288c0 35.3 28.7 64 64 64h32V480c0 17.7 14.3 32 32 32s32-14.3 32-32V352 240 32c0-17.7-14.3-32-32-32zM64 16C64 7.8 57.9 1 49.7 .1S34.2 4.6 32.4 12.5L2.1 148.8C.7 155.1 0 161.5 0 167.9c0 45.9 35.1 83.6 80 87.7V480c0 17.7 14.3 32 32 32s32-14.3 32-32V255.6c44.9-4.1 80-41.8 80-87.7c0-6.4-.7-12.8-2.1-19.1L191.6 12.5c-1.8-8-9.3-13.3-17.4-12.4S160 7.8 160 16V150.2c0 5.4-4.4 9.8-9.8 9.8c-5.1 0-9.3-3.9-9.8-9L127.9 14.6C127.2 6.3 120.3 0 112 0s-15.2 6.3-15.9 14.6L83.7 151c-.5 5.1-4.7 9-9.8 9c-5.4 0-9.8-4.4-9.8-9.8V16z","M480 416h96c35.3 0 64-28.7 64-64V160c0-35.3-28.7-64-64-64H480V416zM448 96H192V416H448V96zM64 96C28.7 96 0 124.7 0 160V352c0 35.3 28.7 64 64 64h96V96H64zM248 208a24 24 0 1 1 48 0 24 24 0 1 1 -48 0zm120-24a24 24 0 1 1 0 48 24 24 0 1 1 0-48zM248 304a24 24 0 1 1 48 0 24 24 0 1 1 -48 0zm120-24a24 24 0 1 1 0 48 24 24 0 1 1 0-48z"};
    /**
     * One viewport size per type index, paired with the path that build picks for that index, so
     * it must stay the same length as the title arrays.
     */
    private static final float[] VB={512f,16f,17f,512f,640f,512f,384f,448f,640f,512f,448f,384f,24f};
    /**
     * Parallel title arrays indexed by type, with Portuguese, Spanish and English variants; index
     * 9 is the one the organization notification preference controls.
     */
    private static final String[] TITLE={"INFORMAÇÃO","SUCESSO","NEGADO","ATENÇÃO","POLÍCIA","SERVIDOR","SEDE","FOME","STRESS","ORGANIZAÇÃO","COMIDA","BEBIDA","VEÍCULO"};
    private static final String[] TITLE_ES={"INFORMACIÓN","ÉXITO","DENEGADO","ATENCIÓN","POLICÍA","SERVIDOR","SED","HAMBRE","ESTRÉS","ORGANIZACIÓN","COMIDA","BEBIDA","VEHÍCULO"};
    private static final String[] TITLE_EN={"INFORMATION","SUCCESS","DENIED","ATTENTION","POLICE","SERVER","THIRST","HUNGER","STRESS","ORGANIZATION","FOOD","DRINK","VEHICLE"};
    /**
     * Cards on screen, oldest first; only build adds to it, and removeToast or the detach listener
     * take cards out.
     */
    private static final ArrayList<View> toasts = new ArrayList<>();
    /**
     * Last Activity used and its overlay container; both are replaced together by ensureContainer.
     */
    private static Activity activity; private static LinearLayout container;

    private HypeNotify(){}
    /**
     * Reads density from the static activity, so it is valid only after ensureContainer has set
     * it.
     */
    private static int dp(int v){return (int)(v*activity.getResources().getDisplayMetrics().density);}

    // Longer messages stay on screen longer, capped at DURATION_MAX_MS.
    private static long durationFor(String text){
        // Only characters past the first 60 add time, at 60 ms each: a 100-character message gives
        // 9000 + 40*60 = 11400 ms, and anything from 160 characters up hits the 15000 ms cap.
        int extraText=Math.max(0,(text==null?0:text.length())-60);
        long duration=DURATION_MS+extraText*60L;
        return Math.min(DURATION_MAX_MS,duration);
    }

    private static void ensureContainer(Activity act){
        // Reuses the existing container while the Activity is the same; a new Activity drops every
        // old card and detaches the old container first.
        if(container!=null&&activity==act)return;
        while(!toasts.isEmpty())removeToast(toasts.get(0));
        if(container!=null&&container.getParent() instanceof ViewGroup)((ViewGroup)container.getParent()).removeView(container);
        activity=act;
        container=new LinearLayout(act);container.setOrientation(LinearLayout.VERTICAL);container.setGravity(Gravity.END);
        // The container wraps its content and is anchored top/end in the Activity content with
        // 14dp margins; -2 is WRAP_CONTENT.
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END);p.topMargin=dp(14);p.rightMargin=dp(14);act.addContentView(container,p);
    }

    // Strips inline color codes such as {FF0000}.
    private static String clean(String msg){if(msg==null)return"";return msg.replaceAll("\\{[0-9A-Fa-f]{6,8}\\}","").trim();}

    /**
     * runOnUiThread lets this be called from any thread, while build always touches views on the
     * main thread.
     */
    public static void show(Activity act,int type,String msg){act.runOnUiThread(new Runnable(){public void run(){build(act,type,msg);}});}

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, falls back to the last Activity
     * used, and shows the text as type 0. It does nothing if neither exists or the text is null.
     */
    public static void toast(Context context,CharSequence text){
        Activity act=null;
        Context walk=context;
        while(walk instanceof ContextWrapper&&!(walk instanceof Activity)){
            walk=((ContextWrapper)walk).getBaseContext();
        }
        if(walk instanceof Activity)act=(Activity)walk;
        if(act==null)act=activity;
        if(act!=null&&text!=null)show(act,0,text.toString());
    }

    private static void build(final Activity act,final int type,String rawMessage){
        // The preference check uses the raw type, so only type 9 can be muted, and that happens
        // before any view work.
        if(type==9&&!act.getSharedPreferences("hype_game_cfg",Context.MODE_PRIVATE).getBoolean("organization_notifications",true))return;
        // No card is shown while any of these full-screen UIs is up.
        if(HypeSpawnScreen.isShowing()||HypeMultichars.isShowing()||HypeRegister.isShowing()||HypeHudEditor.isShowing)return;
        ensureContainer(act);
        container.bringToFront();
        // Out-of-range types fall back to index 0 for the title and icon, although the raw type
        // still goes to HypeUiAudio.
        final int ti=(type>=0&&type<TITLE.length)?type:0;
        String msg=clean(rawMessage);
        final long toastDurationMs=durationFor(msg);
        // Runs after the container has been made and raised, so a message that is empty after
        // cleaning adds no card but still leaves the container in place.
        if(msg.isEmpty())return;

        final LinearLayout card=new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header=new LinearLayout(act); header.setGravity(Gravity.CENTER_VERTICAL); header.setMinimumHeight(dp(28)); header.setPadding(dp(18),dp(4),dp(6),dp(4));
        // The horizontal gradient starts fully transparent at the left edge, so the card fades in
        // from the left.
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0x000D0D0D,0xE8261B22,0xED1A151B}));
        // Indexes 9 to 12 reuse or replace entries; for example, type 10 draws PATHS[7] with
        // VB[10]. Types 0 to 8 use PATHS at the same index.
        String path=ti==9?PATHS[0]:ti==10?PATHS[7]:ti==11?PATHS[6]:ti==12?CAR_PATH:PATHS[ti];
        ImageView icon=new ImageView(act); icon.setImageDrawable(new SvgIconDrawable(path,0xFFFF9B9B,VB[ti],0f));
        LinearLayout.LayoutParams ix=new LinearLayout.LayoutParams(dp(14),dp(14)); ix.setMarginEnd(dp(7)); header.addView(icon,ix);
        TextView title=new TextView(act); title.setText(HypeLanguage.text(act,TITLE[ti],TITLE_ES[ti],TITLE_EN[ti])); title.setTextColor(0xFFFF9B9B); title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12); title.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD_ITALIC)); title.setIncludeFontPadding(false);
        header.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        TextView close=new TextView(act); close.setText("×"); close.setContentDescription(HypeLanguage.text(act,"Fechar aviso","Cerrar aviso","Dismiss notification")); close.setGravity(Gravity.CENTER); close.setTextColor(0xCCFFFFFF); close.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
        // Tapping the close button removes the card through the same path as expiry, so the list
        // and the timers are cleared the same way.
        close.setOnClickListener(v->removeToast(card)); header.addView(close,new LinearLayout.LayoutParams(dp(26),dp(24))); card.addView(header,new LinearLayout.LayoutParams(-1,-2));

        LinearLayout body=new LinearLayout(act); body.setGravity(Gravity.TOP); body.setPadding(dp(18),dp(4),dp(10),dp(4));
        body.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0x000D0D0D,0xBF1B161B,0xBF19151B}));
        // A 5dp outlined square rotated 45 degrees, drawn as a hollow diamond bullet.
        View bullet=new View(act); GradientDrawable dot=new GradientDrawable(); dot.setColor(Color.TRANSPARENT); dot.setStroke(Math.max(1,dp(1)),0xFFF4DEDC); bullet.setBackground(dot); bullet.setRotation(45f);
        LinearLayout.LayoutParams bx=new LinearLayout.LayoutParams(dp(5),dp(5)); bx.topMargin=dp(4); bx.setMarginStart(dp(4)); bx.setMarginEnd(dp(12)); body.addView(bullet,bx);
        // The cleaned message is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        TextView text=new TextView(act); text.setText(Html.fromHtml(msg)); text.setTextColor(0xFFF3ECEE); text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11); text.setIncludeFontPadding(false); text.setShadowLayer(dp(2),0,dp(1),0xD9000000);
        body.addView(text,new LinearLayout.LayoutParams(0,-2,1)); card.addView(body,new LinearLayout.LayoutParams(-1,-2));

        FrameLayout progressTrack=new FrameLayout(act); progressTrack.setBackgroundColor(0x35FFFFFF);
        // Pivot at the left edge makes scaleX shrink the bar toward the left.
        final View progress=new View(act); progress.setBackgroundColor(0xFFE95858); progressTrack.addView(progress,new FrameLayout.LayoutParams(-1,-1)); progress.setPivotX(0f);
        LinearLayout.LayoutParams px=new LinearLayout.LayoutParams(-1,Math.max(1,dp(3))); px.setMarginStart(dp(18)); px.setMarginEnd(dp(8)); px.topMargin=dp(2); card.addView(progressTrack,px);

        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(250),-2); p.gravity=Gravity.END; p.topMargin=dp(6);
        while(toasts.size()>=MAX_TOASTS)removeToast(toasts.get(0));
        // The newest card goes in at index 0, the top of the stack, and slides in 60dp from the
        // right while fading in over 280 ms.
        container.addView(card,0,p); toasts.add(card); HypeUiAudio.notification(act,type); card.setAlpha(0f); card.setTranslationX(dp(60)); card.animate().alpha(1f).translationX(0f).setDuration(280).start();

        // The deadline is absolute uptime, shared by the frame countdown and the Handler
        // postAtTime fallback.
        final long endAt=SystemClock.uptimeMillis()+toastDurationMs;
        final Runnable hide=new Runnable(){public void run(){removeToast(card);}};
        final Runnable countdown=new Runnable(){public void run(){
            long left=endAt-SystemClock.uptimeMillis();
            if(left<=0L){hide.run();return;}
            // The fraction of time left sets the bar width: with 9000 ms total and 4500 ms left
            // the scale is 0.5.
            progress.setScaleX(left/(float)toastDurationMs);
            // Reposts itself every frame until the deadline, when it calls hide directly.
            card.postOnAnimation(this);
        }};
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            public void onViewAttachedToWindow(View view){}
            // Any detach, including when the container leaves the window, stops both timers and
            // drops the card from the list.
            public void onViewDetachedFromWindow(View view){card.removeCallbacks(countdown);MAIN.removeCallbacks(hide);toasts.remove(card);}
        });
        // Both hide and the countdown may call removeToast; whichever runs second finds the card
        // gone from the list and returns at once.
        MAIN.postAtTime(hide,endAt);
        card.postOnAnimation(countdown);
    }

    private static void removeToast(final View toast){
        // The list acts as the guard, so repeated or stale removals do nothing.
        if(!toasts.remove(toast))return;
        // Cancels a running slide-in before the view is removed.
        toast.animate().cancel();
        // Removing the view fires the card's detach listener, which cancels its pending callbacks.
        if(toast.getParent() instanceof ViewGroup)((ViewGroup)toast.getParent()).removeView(toast);
    }
}
