/*
 * Shows a full-screen vehicle key-sharing panel built in code from JSON pushed by the native side,
 * and sends the player's choices back through nativeAction as numbered actions carrying the
 * vehicle and, where needed, a target player. request asks the native side for data. onJson opens,
 * rebuilds or closes the panel, and dismiss removes it. The static fields are the shared state:
 * root doubles as the is-showing flag, status is the line busy() rewrites, and vehicle is
 * remembered so that a close started by the user can report which vehicle it was.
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
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeChaves {
    private HypeChaves() {}

    private static final int BG = -300870373;
    private static final int CARD = -14999516;
    private static final int EDGE = -13749191;
    private static final int WHITE = -855052;
    private static final int DIM = -5393480;
    private static final int RED = -3588803;
    private static FrameLayout root;
    private static TextView status;
    private static int vehicle;

    private static native void nativeAction(int action, int veh, int player);
    /**
     * Swallows every Throwable, including a missing native library, so a failed native call never
     * breaks the UI.
     */
    private static void act(int action,int veh,int player){try{nativeAction(action,veh,player);}catch(Throwable ignored){}}

    /**
     * Vehicle ids outside 1 to 65535 are ignored. A valid one is remembered for a later dismiss
     * and sent as action 1.
     */
    public static void request(int veh) { if(veh>0&&veh<=65535){vehicle=veh;act(1,veh,0);} }
    public static boolean isShowing(){return root!=null;}

    public static void onJson(Activity a, JSONObject j) {
        // A missing or finishing activity ignores the message, and any exception is swallowed. An
        // st value other than close or open does nothing.
        try { if(a==null||a.isFinishing()) return; String st=j.optString("st");
            // A close from the native side does not notify it back, unlike a close started by the
            // user.
            if("close".equals(st)){dismiss(false);return;}
            if("open".equals(st)) render(a,j);
        } catch(Throwable ignored) {}
    }
    /**
     * The fields are cleared before the view is removed, so isShowing is false and busy() stops
     * writing even if removal fails.
     */
    public static void dismiss(boolean notify){var old=root;root=null;status=null;
        if(old!=null&&old.getParent() instanceof ViewGroup g)g.removeView(old);
        // Only a panel that was actually shown resets the radial flag, which matches the true set
        // when render created root.
        if(old!=null){try{BigMapBridge.nativeSetRadialOpen(false);}catch(Throwable ignored){}}
        if(notify&&vehicle>0)act(5,vehicle,0);
    }
    /**
     * Every size is a fraction of screen height, at least 1 pixel. With a 1080 pixel height, 0.017
     * gives 18.
     */
    private static int px(Activity a,float r){return Math.max(1,(int)(a.getResources().getDisplayMetrics().heightPixels*r));}
    /**
     * Uses the shared style font and falls back to the platform default typefaces if that call
     * fails.
     */
    private static Typeface face(Activity a,boolean bold){try{return HypeOrgStyle.INSTANCE.face(a,bold);}catch(Throwable t){return bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT;}}
    private static TextView label(Activity a,String s,float r,int color,boolean bold){TextView v=new TextView(a);v.setText(s);v.setTextColor(color);v.setTypeface(face(a,bold));v.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(a,r));v.setIncludeFontPadding(false);return v;}
    /**
     * A zero stroke colour means no border.
     */
    private static GradientDrawable box(int fill,int stroke,int width){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(0);if(stroke!=0)d.setStroke(width,stroke);return d;}
    private static TextView button(Activity a,String s,boolean primary,View.OnClickListener l){TextView v=label(a,s.toUpperCase(Locale.ROOT),0.017f,WHITE,true);v.setGravity(Gravity.CENTER);v.setPadding(px(a,0.022f),px(a,0.012f),px(a,0.022f),px(a,0.012f));v.setBackground(box(primary?RED:CARD,primary?0:EDGE,px(a,0.0015f)));v.setOnClickListener(l);return v;}
    /**
     * Does nothing when no panel is shown. It only reveals the waiting line and does not disable
     * any button.
     */
    private static void busy(Activity a){if(status!=null){status.setText("Aguardando confirmacao do servidor...");status.setVisibility(View.VISIBLE);}}

    /**
     * The vehicle from the JSON replaces the remembered one, so later dismiss notifications use
     * it.
     */
    private static void render(Activity a,JSONObject j){int veh=j.optInt("veh");vehicle=veh;int mode=j.optInt("mode");boolean vip=j.optInt("vip")!=0;
        String holder=j.optString("guest").replace('_',' ');int gid=j.optInt("gid");
        // The root overlay is created once and covers the content, and a tap on it dismisses with
        // notification. A re-render only clears its children and keeps the overlay and the radial
        // flag.
        if(root==null){root=new FrameLayout(a);root.setClickable(true);root.setFocusable(false);root.setBackgroundColor(0x88000000);root.setOnClickListener(v->dismiss(true));a.addContentView(root,new FrameLayout.LayoutParams(-1,-1));try{BigMapBridge.nativeSetRadialOpen(true);}catch(Throwable ignored){}}else root.removeAllViews();
        // The panel is clickable so taps inside it are consumed instead of reaching the root's
        // dismiss handler.
        int sw=a.getResources().getDisplayMetrics().widthPixels;LinearLayout panel=new LinearLayout(a);panel.setOrientation(LinearLayout.VERTICAL);panel.setClickable(true);panel.setBackground(box(BG,EDGE,px(a,0.0015f)));panel.setPadding(px(a,0.028f),px(a,0.024f),px(a,0.028f),px(a,0.024f));
        // Width is the smaller of screen width minus 6 percent of height and 78 percent of height.
        // On a 2400 by 1080 screen, min(2336, 842) gives 842 pixels.
        FrameLayout.LayoutParams pl=new FrameLayout.LayoutParams(Math.min(sw-px(a,0.06f),px(a,0.78f)),-2,Gravity.CENTER);root.addView(panel,pl);
        View top=new View(a);top.setBackgroundColor(RED);panel.addView(top,new LinearLayout.LayoutParams(px(a,0.060f),px(a,0.004f)));

        LinearLayout head=new LinearLayout(a);head.setOrientation(LinearLayout.HORIZONTAL);head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles=new LinearLayout(a);titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(label(a,"GERENCIAR CHAVES",0.028f,WHITE,true));
        TextView plate=label(a,"Veiculo "+j.optString("plate"),0.017f,DIM,false);plate.setPadding(0,px(a,0.008f),0,0);titles.addView(plate);
        head.addView(titles,new LinearLayout.LayoutParams(0,-2,1));
        TextView close=label(a,"\u00d7",0.040f,DIM,true);close.setPadding(px(a,0.012f),0,px(a,0.004f),0);close.setOnClickListener(v->dismiss(true));head.addView(close);
        LinearLayout.LayoutParams hlp=new LinearLayout.LayoutParams(-1,-2);hlp.topMargin=px(a,0.014f);panel.addView(head,hlp);

        LinearLayout holderCard=new LinearLayout(a);holderCard.setOrientation(LinearLayout.VERTICAL);holderCard.setBackground(box(CARD,EDGE,px(a,0.0015f)));holderCard.setPadding(px(a,0.020f),px(a,0.016f),px(a,0.020f),px(a,0.016f));
        holderCard.addView(label(a,"CHAVE DIVIDIDA COM",0.014f,DIM,true));
        // Mode 2 always shows the borrowed-key text. Otherwise a positive gid shows the holder
        // name with underscores turned into spaces, and zero or less shows nobody.
        TextView htxt=label(a,mode==2?"Voce (chave emprestada pelo dono)":(gid>0?holder+"  ["+gid+"]":"Ninguem"),0.021f,WHITE,true);htxt.setPadding(0,px(a,0.008f),0,0);holderCard.addView(htxt);
        LinearLayout.LayoutParams hcp=new LinearLayout.LayoutParams(-1,-2);hcp.topMargin=px(a,0.020f);panel.addView(holderCard,hcp);

        // In mode 1, a holder gets a revoke button that sends action 3. Without a holder, mode 1
        // shows a VIP notice, or for VIP players the nearby list, where entries flagged has get no
        // button and the others send action 2 with their id. Mode 2 gets a return button that
        // sends action 4. The list height is the smaller of 34 percent and rows times 8.5 percent
        // of height, counting skipped null entries. Two players at 1080 pixels give min(367, 182)
        // = 182.
        if(mode==1&&gid>0){TextView warn=label(a,"Quem tem a chave tranca, dirige, usa a garagem, tuna e pode desmanchar. Nao pode vender nem anunciar no leilao.",0.015f,DIM,false);warn.setPadding(0,px(a,0.014f),0,0);panel.addView(warn);TextView back=button(a,"Tirar chave",true,v->{busy(a);act(3,veh,0);});LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2);bp.topMargin=px(a,0.018f);panel.addView(back,bp);}
        else if(mode==1){if(!vip){TextView note=label(a,"So jogadores com VIP ativo podem dividir a chave do veiculo.",0.017f,DIM,false);note.setPadding(0,px(a,0.018f),0,0);panel.addView(note);}else{TextView nl=label(a,"DAR CHAVE PARA (ATE 3 METROS)",0.014f,DIM,true);nl.setPadding(0,px(a,0.020f),0,px(a,0.010f));panel.addView(nl);JSONArray near=j.optJSONArray("near");int n=near==null?0:near.length();if(n==0)panel.addView(label(a,"Nenhum jogador perto. Chame a pessoa para perto de voce e toque em Atualizar.",0.016f,DIM,false));else{LinearLayout list=new LinearLayout(a);list.setOrientation(LinearLayout.VERTICAL);for(int i=0;i<n;i++){JSONObject o=near.optJSONObject(i);if(o==null)continue;int pid=o.optInt("p");boolean has=o.optInt("has")!=0;LinearLayout row=new LinearLayout(a);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setBackground(box(CARD,EDGE,px(a,0.0015f)));row.setPadding(px(a,0.018f),px(a,0.010f),px(a,0.012f),px(a,0.010f));LinearLayout name=new LinearLayout(a);name.setOrientation(LinearLayout.VERTICAL);name.addView(label(a,o.optString("n").replace('_',' '),0.018f,WHITE,true));name.addView(label(a,has?"Ja tem a chave de outro veiculo":"ID "+o.optInt("id"),0.014f,DIM,false));row.addView(name,new LinearLayout.LayoutParams(0,-2,1));if(!has)row.addView(button(a,"Dar chave",true,v->{busy(a);act(2,veh,pid);}));LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=px(a,0.008f);list.addView(row,rp);}ScrollView sc=new ScrollView(a);sc.setVerticalScrollBarEnabled(false);sc.addView(list);panel.addView(sc,new LinearLayout.LayoutParams(-1,Math.min(px(a,0.34f),n*px(a,0.085f))));}}}
        else if(mode==2){TextView warn=label(a,"Voce pode trancar, dirigir, usar a garagem, tunar e desmanchar. Nao pode vender nem anunciar no leilao.",0.015f,DIM,false);warn.setPadding(0,px(a,0.014f),0,0);panel.addView(warn);TextView back=button(a,"Devolver chave",true,v->{busy(a);act(4,veh,0);});LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2);bp.topMargin=px(a,0.018f);panel.addView(back,bp);}

        LinearLayout actions=new LinearLayout(a);actions.setOrientation(LinearLayout.HORIZONTAL);actions.setGravity(Gravity.END);
        // Atualizar marks the panel waiting and sends action 6. Fechar closes with notification,
        // as the × and the backdrop do.
        actions.addView(button(a,"Atualizar",false,v->{busy(a);act(6,veh,0);}));actions.addView(new View(a),new LinearLayout.LayoutParams(px(a,0.012f),1));actions.addView(button(a,"Fechar",false,v->dismiss(true)));
        LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(-1,-2);alp.topMargin=px(a,0.022f);panel.addView(actions,alp);
        // status is rebuilt on each render and its visibility follows the busy flag in the JSON,
        // so a refresh that arrives while a request is pending keeps the waiting line.
        status=label(a,"",0.015f,DIM,false);status.setVisibility(j.optInt("busy")!=0?View.VISIBLE:View.GONE);if(j.optInt("busy")!=0)status.setText("Aguardando confirmacao do servidor...");status.setPadding(0,px(a,0.010f),0,0);panel.addView(status);
    }
}
