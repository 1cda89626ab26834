/*
 * Shows the selected activity objective as a HUD card in the activity's top-end corner, plus a
 * modal task list opened from it, both drawn from one shared HypeActivityStore. Typed JSON
 * messages (receive) and legacy text snapshots (legacy) update the store, and any reported change
 * redraws the card and, when open, the list. init must run first: until it records an activity and
 * attaches the card, the other entry points return early or draw nothing. All state is static;
 * openList turns native task capture on, and closeList turns it off and drops the overlay views.
 */
package com.zalvator.game.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native HUD card and task list for the selected activity objective. */
public final class HypeActivityPanel {
  /**
   * Colours are packed ARGB ints; DIM is the muted tone for captions, labels and completed-step
   * tags.
   */
  private static final int RED=0xFFC93D3D, WHITE=0xFFFAFAFA, BG=0xE611151B, DIM=0xFFAFB4BA;
  /**
   * The single store behind both the card and the list; receive only touches it inside
   * runOnUiThread.
   */
  private static final HypeActivityStore store=new HypeActivityStore();
  /**
   * overlay, modalBody and modalScroll are non-null exactly while the list is open; closeList
   * nulls all three together.
   */
  private static Activity activity; private static FrameLayout overlay; private static LinearLayout card,modalBody;
  private static ScrollView modalScroll; private static boolean visible,capturing,chooserExpanded;
  /**
   * top and end are raw pixel margins set by anchor; legacyRevision gives each legacy snapshot a
   * rising revision and is reset by a type-5 message.
   */
  private static int legacyRevision,top=80,end=8; private static float scale=1,listScale=1;
  /** Whether the card shows only the compact swipe handle. */
  private static boolean cardCollapsed;
  /**
   * Flips between the compact handle and the full card and rebuilds the card; both the swipe
   * gesture and a tap on the handle lead here.
   */
  private static void toggleCard(){cardCollapsed=!cardCollapsed;renderCard();}
  /**
   * Weak keys let an Application be collected, and the set makes lifecycle callbacks register at
   * most once per Application.
   */
  private static final Set<Application> lifecycleApps=Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Every call goes through capture, which ignores UnsatisfiedLinkError when the native library is
   * absent.
   */
  private native static void nativeCaptureTasks(boolean capture);

  public static void init(Activity value){
    // Repeating init for the same activity is a no-op; otherwise the open list is closed and the
    // old card detached, so two cards never coexist.
    if(activity==value&&card!=null)return; closeList();
    if(card!=null&&card.getParent() instanceof ViewGroup)((ViewGroup)card.getParent()).removeView(card);
    activity=value; observeLifecycle(value);
    cardCollapsed=false; // a reattached card starts expanded
    // The card consumes its touches and reacts only to deliberate horizontal swipes.
    card=new SwipeCard(value); card.setOrientation(LinearLayout.VERTICAL); card.setVisibility(ViewGroup.GONE);
    // The 1x1 size is overwritten by renderCard, which sets the real width, height, margins and
    // gravity.
    value.addContentView(card,new FrameLayout.LayoutParams(1,1,Gravity.TOP|Gravity.END));
    // Re-render once the card's width changes after a layout pass.
    card.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{if(r-l!=orr-ol)card.post(HypeActivityPanel::renderCard);});
    renderCard();
  }
  private static void observeLifecycle(Activity target){
    // Set.add returns false for an Application already seen, so a second activity of the same app
    // reuses the existing callbacks.
    if(!lifecycleApps.add(target.getApplication()))return;
    target.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
      public void onActivityCreated(Activity a,Bundle b){}public void onActivityStarted(Activity a){}
      // The activity field is compared at callback time, so pausing or destroying an untracked
      // activity leaves the list open.
      public void onActivityResumed(Activity a){}public void onActivityPaused(Activity a){if(a==activity)closeList();}
      public void onActivityStopped(Activity a){}public void onActivitySaveInstanceState(Activity a,Bundle b){}
      public void onActivityDestroyed(Activity a){if(a==activity){closeList();activity=null;card=null;}}});
  }
  /**
   * Scales a size given at the 1600x900 reference and never returns below 1, e.g. scale 1.2 turns
   * 22 into 26.
   */
  private static int px(float v){return Math.max(1,Math.round(v*scale));}
  /**
   * Loads the typeface from assets on every call; any failure, such as a missing asset, falls back
   * to the platform default.
   */
  private static Typeface font(boolean bold){try{return Typeface.createFromAsset(activity.getAssets(),"hype_novo/fonts/montserrat_"+(bold?"bold":"regular")+".ttf");}catch(Exception e){return bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT;}}
  /**
   * Text size is set in raw pixels through px so text scales with the layout, and font padding is
   * off so text fits the fixed row heights.
   */
  private static TextView text(String v,float size,int color,boolean bold){TextView t=new TextView(activity);t.setText(v);t.setTextColor(color);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(size));t.setTypeface(font(bold));t.setIncludeFontPadding(false);t.setGravity(Gravity.CENTER_VERTICAL);return t;}
  private static GradientDrawable box(int color){GradientDrawable d=new GradientDrawable();d.setColor(color);return d;}

  /**
   * Margins are stored unscaled and applied on the next render; placeCard may then shift them.
   */
  public static void anchor(int topPx,int endPx){top=topPx;end=endPx;renderCard();}
  private static void placeCard(){
    if(card==null||activity==null)return;
    float[] widget=null;
    // The native rect is optional; without the library, widget stays null and placement gets no
    // rect.
    try{widget=BigMapBridge.nativeGetWidgetRect(18);}catch(UnsatisfiedLinkError ignored){}
    DisplayMetrics m=activity.getResources().getDisplayMetrics();
    FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)card.getLayoutParams();
    // Before the first layout getHeight is 0, so at least px(110) is passed; place returns the top
    // margin at index 0 and the right margin at index 1.
    int[] place=HypeActivityPlacement.place(m.widthPixels,m.heightPixels,p.width,Math.max(card.getHeight(),px(110)),top,end,px(8),widget);
    // Layout params are reassigned only when a margin differs, so a repeated placement requests no
    // extra layout.
    if(p.topMargin!=place[0]||p.rightMargin!=place[1]){p.topMargin=place[0];p.rightMargin=place[1];card.setLayoutParams(p);}
  }
  /**
   * Hiding the HUD also closes the list, because openList refuses to run while the HUD is hidden.
   */
  public static void setHudVisible(boolean value){visible=value;if(!value)closeList();renderCard();}

  public static void receive(int type,String json){
    // Callable from any thread; parsing and rendering run on the UI thread, and messages arriving
    // before init are dropped.
    if(activity==null)return; activity.runOnUiThread(()->{
      // Null payloads, payloads over 4095 chars and any version other than 1 are ignored;
      // malformed JSON is swallowed by the catch below.
      try{ if(json==null||json.length()>4095)return;
        JSONObject o=new JSONObject(json); if(o.optInt("v")!=1)return;
        String session=o.optString("session"); boolean changed=false;
        // A reset closes the list before the store is cleared for the new session and restarts the
        // legacy revision counter.
        if(type==5){closeList();changed=store.reset(session);legacyRevision=0;}
        else if(type==4){changed=store.remove(session,o.optInt("id",-1),o.optInt("rev",0));}
        else if(type==3){
          String scope=o.optString("scope");
          // Scope markers carry a scan number; a begin never redraws, and an end redraws only when
          // scopeEnd reports a change.
          if(scope.equals("deepweb.begin")){store.scopeBegin(session,o.optInt("scan"));return;}
          if(scope.equals("deepweb.end")){if(store.scopeEnd(session,o.optInt("scan"))){renderCard();if(overlay!=null)renderList();}return;}
          // A missing steps array or more than 16 steps rejects the message.
          JSONArray arr=o.optJSONArray("steps"); if(arr==null||arr.length()>16)return;
          ArrayList<HypeActivityStore.Step> steps=new ArrayList<>();
          // One non-object element aborts the whole message, so a partial step list is never
          // stored; a missing state defaults to -1.
          for(int i=0;i<arr.length();i++){JSONObject s=arr.optJSONObject(i); if(s==null)return;
            steps.add(new HypeActivityStore.Step(s.optString("text"),s.optInt("state",-1)));}
          HypeActivityStore.Entry e=new HypeActivityStore.Entry(o.optInt("id",-1),o.optInt("rev",0),o.optString("title"),o.optString("instruction"),o.optInt("done",-1),o.optInt("total",-1),o.optString("status"),steps);
          // Ids 0 to 1023 go to put; any other id, including the default -1, goes to putScoped
          // with the entry's revision.
          changed = e.id>=0&&e.id<1024 ? store.put(session,e) : store.putScoped(session,e.revision,e);
        }
        // Nothing is redrawn unless the store reports a change, so repeated identical messages
        // cost no view rebuild.
        if(changed){renderCard();if(overlay!=null)renderList();}
      }catch(JSONException ignored){}
    });
  }

  /** Legacy text snapshot: a title line followed by "state:text" step lines; id 0 clears it. */
  public static void legacy(int id,String body){
    // Once a typed session owns the store, legacy snapshots are ignored until a reset clears it.
    if(!store.session().isEmpty()&&!store.session().equals("legacy"))return; // typed authority wins for a session
    if(store.session().isEmpty())store.reset("legacy");
    // Id 0 removes entry 0 under a fresh revision, so the removal ranks after every snapshot
    // already put.
    if(id==0){store.remove("legacy",0,++legacyRevision);renderCard();if(overlay!=null)renderList();return;}
    // Only id 2 carries a snapshot; other ids and payloads over 4095 chars are ignored.
    if(id!=2||body==null||body.length()>4095)return;
    // The first line is the title and 1 to 16 step lines follow, matching the 16-step limit for
    // typed messages.
    String[] lines=body.split("\n"); if(lines.length<2||lines.length>17)return;
    ArrayList<HypeActivityStore.Step> steps=new ArrayList<>(); int done=0; String current="";
    // Each step line needs a colon at index 1 or later and an integer before it; one bad line
    // drops the whole snapshot, e.g. "1: Go" gives state 1 and label "Go".
    for(int i=1;i<lines.length;i++){int c=lines[i].indexOf(':'); if(c<1)return; int state; try{state=Integer.parseInt(lines[i].substring(0,c));}catch(NumberFormatException e){return;}
      String label=lines[i].substring(c+1).trim(); steps.add(new HypeActivityStore.Step(label,state));
      // State 2 counts as done, and the last state-1 line becomes the instruction.
      if(state==2)done++; if(state==1)current=label;}
    if(current.isEmpty())current=done==steps.size()?"Objetivos conclu\u00eddos.":"Consulte os objetivos desta atividade.";
    // Example: step states 2,1,0 give done 1, total 3, the second label as instruction and status
    // "active"; all three at 2 give "complete".
    store.put("legacy",new HypeActivityStore.Entry(0,++legacyRevision,lines[0].trim(),current,done,steps.size(),done==steps.size()?"complete":"active",steps));
    renderCard();if(overlay!=null)renderList();
  }

  private static void renderCard(){
    if(card==null)return; DisplayMetrics m=activity.getResources().getDisplayMetrics();
    // Uses the smaller ratio to the 1600x900 reference, e.g. 2400x1080 gives min(1.5, 1.2) = 1.2.
    scale=Math.min(m.widthPixels/1600f,m.heightPixels/900f); if(scale<=0)scale=m.density;
    FrameLayout.LayoutParams p=(FrameLayout.LayoutParams)card.getLayoutParams();
    // Margins are reset to the anchor values on every render, so placeCard always starts from top
    // and end rather than a previous adjustment.
    p.width=px(cardCollapsed?112:300); p.height=ViewGroup.LayoutParams.WRAP_CONTENT;p.topMargin=top;p.rightMargin=end;p.gravity=Gravity.TOP|Gravity.END;card.setLayoutParams(p);
    // The card is rebuilt from scratch each time; no child view outlives a render.
    HypeActivityStore.Entry e=store.selected(); card.removeAllViews();
    // With the HUD hidden or nothing selected the card is GONE, yet its width and margins are
    // still updated above.
    if(!visible||e==null){card.setVisibility(ViewGroup.GONE);return;}
    card.setVisibility(ViewGroup.VISIBLE);
    // O controle único compartilhado pelos dois estados: deslizar inverte o estado do card.
    TextView swipeCard=text(cardCollapsed?"Deslize para abrir":"Deslize para recolher",11,DIM,false);
    swipeCard.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
    swipeCard.setPadding(px(8),0,px(8),0);
    // A tap also toggles, giving a non-gesture path to the same state change.
    swipeCard.setOnClickListener(v->toggleCard());
    swipeCard.setContentDescription(cardCollapsed?"Abrir card de miss?o":"Recolher card de miss?o");
    if(cardCollapsed){
      // Estado recolhido: apenas o controle de deslizar.
      swipeCard.setBackground(HypeActivityGlass.header());swipeCard.setGravity(Gravity.CENTER);swipeCard.setMaxLines(1);
      int padX=px(4);swipeCard.setPadding(padX,0,padX,0);
      // Auto-sizing from 7 to 11 scaled px keeps the label on one line within the narrow collapsed
      // width.
      swipeCard.setAutoSizeTextTypeUniformWithConfiguration(px(7),px(11),1,0);
      card.addView(swipeCard,new LinearLayout.LayoutParams(-1,px(28)));
      // Placement runs now with the current height and again after layout, once the new height is
      // known.
      placeCard();card.post(HypeActivityPanel::placeCard);
      return;
    }
    LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(px(38),0,px(18),0);header.setBackground(HypeActivityGlass.header());
    // The title is uppercased with the pt-BR locale so accented letters convert by Portuguese
    // rules.
    TextView title=text("\u25c7  "+e.title.toUpperCase(new Locale("pt","BR")),14,RED,true);
    title.setShadowLayer(px(6),0,0,0x8CC93D3D);title.setSingleLine();title.setEllipsize(TextUtils.TruncateAt.END);
    header.addView(title,new LinearLayout.LayoutParams(0,px(34),1));
    // Without a positive total, the progress text stays empty and no bar is drawn.
    String progress=e.total>0?e.done+"/"+e.total:"";
    TextView prog=text(progress,14,WHITE,true);prog.setShadowLayer(px(2),0,px(1),0x99000000);prog.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
    header.addView(prog,new LinearLayout.LayoutParams(-2,px(34)));card.addView(header);
    String prefix=e.status.equals("paused")?"Pausado \u00b7 ":"";
    TextView instruction=text("\u25c7  "+prefix+e.instruction,13,WHITE,false);instruction.setMaxLines(3);
    instruction.setPadding(px(38),px(8),px(18),px(9));instruction.setBackground(HypeActivityGlass.instruction());
    instruction.setShadowLayer(px(3),0,px(1),0xD9000000);card.addView(instruction,new LinearLayout.LayoutParams(-1,-2));
    if(e.total>0){View bar=new View(activity);ClipDrawable clip=new ClipDrawable(box(RED),Gravity.LEFT,ClipDrawable.HORIZONTAL);
      // ClipDrawable levels run 0 to 10000, with done clamped to [0, total]: 3 of 8 gives 3750,
      // and 10 of 8 gives a full bar.
      bar.setBackground(new LayerDrawable(new Drawable[]{box(0x38F2F1EC),clip}));clip.setLevel((int)Math.round(Math.max(0,Math.min(e.done,e.total))*10000.0/e.total));
      bar.setContentDescription("Progresso: "+e.done+" de "+e.total);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,px(5));lp.leftMargin=px(38);lp.rightMargin=px(18);card.addView(bar,lp);}
    // "LISTA DE TAREFAS" abre SOMENTE a lista nativa (lista + trava + botões); não recolhe o card.
    TextView key=text("\u25a4  LISTA DE TAREFAS",12,WHITE,true);key.setShadowLayer(px(3),0,px(1),0xD9000000);
    key.setContentDescription("Lista de tarefas. Consultar e escolher atividade para acompanhar");key.setPadding(px(38),0,px(18),0);key.setOnClickListener(v->openList());
    LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(-1,px(32));kp.topMargin=px(9);card.addView(key,kp);
    // O controle de deslizar fica no rodapé do card aberto.
    card.addView(swipeCard,new LinearLayout.LayoutParams(-1,px(23)));placeCard();card.post(HypeActivityPanel::placeCard);
  }

  /**
   * The flag changes even when the native call is unavailable, so repeated calls with the same
   * value never reach native code.
   */
  private static void capture(boolean value){if(capturing==value)return;capturing=value;try{nativeCaptureTasks(value);}catch(UnsatisfiedLinkError ignored){}}

  /**
   * Uses listScale, which is fixed when the list opens, so a card redraw during the modal's life
   * does not resize list rows.
   */
  private static int listPx(float v){return Math.max(1,Math.round(v*listScale));}
  /**
   * Starts from text() for font and colour, then overrides the size with listPx.
   */
  private static TextView listText(String v,float size,int color,boolean bold){TextView t=text(v,size,color,bold);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,listPx(size));t.setShadowLayer(listPx(3),0,listPx(1),0xD9000000);return t;}
  private static TextView listKey(String label){TextView key=listText(label,12,WHITE,true);key.setGravity(Gravity.CENTER_VERTICAL);key.setPadding(listPx(18),0,listPx(18),0);key.setBackground(HypeActivityGlass.header());return key;}

  public static void openList(){
    // Does nothing while hidden, before init, when already open or with an empty store.
    if(!visible||activity==null||overlay!=null||store.size()==0)return;
    // Unlike the card, a non-positive list scale falls back to 1; the chooser always opens
    // collapsed.
    DisplayMetrics m=activity.getResources().getDisplayMetrics(); listScale=Math.min(m.widthPixels/1600f,m.heightPixels/900f); if(listScale<=0)listScale=1; chooserExpanded=false;
    // A tap on the dimmed backdrop closes the list, and focusability lets the overlay receive back
    // and escape keys.
    overlay=new FrameLayout(activity);overlay.setBackgroundColor(0x66080A0C);overlay.setClickable(true);overlay.setFocusableInTouchMode(true);overlay.setOnClickListener(v->closeList());
    // An empty click listener makes the panel consume taps, so taps inside it never reach the
    // backdrop's close handler.
    LinearLayout panel=new LinearLayout(activity);panel.setOrientation(LinearLayout.VERTICAL);panel.setOnClickListener(v->{});
    // Caps the scroll height at 82% of screen height minus the button row (32 + 9 margin), with a
    // floor of listPx(80): 1080 tall at scale 1.2 gives 885 - 49 = 836.
    modalScroll=new ScrollView(activity){@Override protected void onMeasure(int widthSpec,int heightSpec){super.onMeasure(widthSpec,View.MeasureSpec.makeMeasureSpec(Math.max(listPx(80),(int)(activity.getResources().getDisplayMetrics().heightPixels*0.82f)-listPx(41)),View.MeasureSpec.AT_MOST));}};
    modalScroll.setFillViewport(false);modalScroll.setOnClickListener(v->{});modalBody=new LinearLayout(activity);modalBody.setOrientation(LinearLayout.VERTICAL);modalScroll.addView(modalBody);panel.addView(modalScroll,new LinearLayout.LayoutParams(-1,-2));
    LinearLayout key=new LinearLayout(activity);key.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(-1,listPx(32));kp.topMargin=listPx(9);panel.addView(key,kp);
    // The chooser exists only with more than one entry; expanding it scrolls to the bottom so the
    // picker rows appear.
    if(store.size()>1){TextView chooser=listKey("\u25a4  ESCOLHER ATIVIDADE");chooser.setPadding(listPx(38),0,listPx(18),0);chooser.setOnClickListener(v->{chooserExpanded=!chooserExpanded;renderList();if(chooserExpanded)modalScroll.post(()->{if(modalScroll!=null)modalScroll.fullScroll(View.FOCUS_DOWN);});});key.addView(chooser,new LinearLayout.LayoutParams(0,-1,1));}
    // The close key shares the row with the chooser, or takes the full width and the chooser's
    // indent when alone.
    TextView close=listKey("FECHAR");close.setOnClickListener(v->closeList());LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-2,-1);if(store.size()>1)cp.leftMargin=listPx(4);else{close.setPadding(listPx(38),0,listPx(18),0);cp=new LinearLayout.LayoutParams(-1,-1);}key.addView(close,cp);
    overlay.addView(panel,new FrameLayout.LayoutParams(listPx(360),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
    // Back and escape are consumed on both down and up so they never reach the activity; closing
    // happens on up only.
    overlay.setOnKeyListener((v,code,event)->{if(code!=KeyEvent.KEYCODE_BACK&&code!=KeyEvent.KEYCODE_ESCAPE)return false;if(event.getAction()==KeyEvent.ACTION_UP)closeList();return true;});
    // Capture is on before the first render, and focus is requested last so the key listener is
    // live once views exist.
    activity.addContentView(overlay,new FrameLayout.LayoutParams(-1,-1));capture(true);renderList();overlay.requestFocus();
  }
  /**
   * Colours only the leading symbol; the label keeps the view's own colour.
   */
  private static CharSequence mark(String symbol,int color,String label){SpannableString s=new SpannableString(symbol+"  "+label);s.setSpan(new ForegroundColorSpan(color),0,symbol.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);return s;}
  private static void renderList(){
    // The scroll offset is read before the rebuild so it can be restored afterwards.
    if(modalBody==null)return;int restoreY=modalScroll.getScrollY();modalBody.removeAllViews();modalBody.setPadding(0,0,0,0);HypeActivityStore.Entry e=store.selected();
    // If the selection has vanished, the list closes instead of showing an empty body.
    if(e==null){closeList();return;}
    // Any unrecognised status, including an empty one, shows as the current task.
    String caption=e.status.equals("complete")?"TAREFA CONCLUIDA":e.status.equals("paused")?"TAREFA PAUSADA":e.status.equals("pending")?"TAREFA PENDENTE":"TAREFA ATUAL";
    TextView owner=listText(caption,11,DIM,false);owner.setPadding(listPx(38),0,listPx(18),0);modalBody.addView(owner,new LinearLayout.LayoutParams(-1,listPx(23)));
    LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(listPx(38),0,listPx(18),0);header.setBackground(HypeActivityGlass.header());
    TextView title=listText("\u25c7  "+e.title.toUpperCase(new Locale("pt","BR")),14,RED,true);title.setShadowLayer(listPx(6),0,0,0x8CC93D3D);title.setSingleLine();title.setEllipsize(TextUtils.TruncateAt.END);
    header.addView(title,new LinearLayout.LayoutParams(0,listPx(34),1));TextView progress=listText(e.total>0?e.done+"/"+e.total:"",14,WHITE,true);progress.setShadowLayer(listPx(2),0,listPx(1),0x99000000);progress.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);header.addView(progress,new LinearLayout.LayoutParams(-2,listPx(34)));modalBody.addView(header);
    TextView instruction=listText("\u25c7  "+e.instruction,13,WHITE,false);instruction.setPadding(listPx(38),listPx(8),listPx(18),listPx(9));instruction.setBackground(HypeActivityGlass.instruction());modalBody.addView(instruction,new LinearLayout.LayoutParams(-1,-2));
    for(HypeActivityStore.Step step:e.steps){
      // State 1 is current and 2 is done; every other value, including the default -1, renders as
      // pending.
      boolean current=step.state==1,done=step.state==2;int color=done?0x6BF2F1EC:WHITE;
      LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(listPx(38),listPx(7),listPx(18),listPx(7));if(current)row.setBackground(HypeActivityGlass.instruction());
      // Current steps are bold, and done steps are dimmed and struck through.
      row.setContentDescription(step.text+". "+(done?"Concluido":current?"Atual":"Pendente"));TextView t=listText("",13,color,current);CharSequence marked=mark(done?"\u25c6":"\u25c7",done?RED:WHITE,step.text);t.setText(marked);if(done)t.setPaintFlags(t.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
      row.addView(t,new LinearLayout.LayoutParams(0,-2,1));if(current||done){TextView tag=listText(current?"AGORA":"FEITO",12,current?WHITE:DIM,true);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-2,-2);sp.leftMargin=listPx(10);row.addView(tag,sp);}
      modalBody.addView(row,new LinearLayout.LayoutParams(-1,-2));
    }
    LinearLayout lock=new LinearLayout(activity);lock.setGravity(Gravity.CENTER_VERTICAL);lock.setPadding(listPx(38),0,listPx(18),0);TextView label=listText(e.total>0?"PROGRESSO":"ESTADO",12,DIM,true);lock.addView(label);
    // With a positive total the value shows the done/total count; otherwise the status maps to a
    // word, with unknown statuses as in progress.
    String state=e.total>0?e.done+"/"+e.total:e.status.equals("complete")?"Concluido":e.status.equals("paused")?"Pausado":e.status.equals("pending")?"Pendente":"Em andamento";
    TextView value=listText(state,12,WHITE,true);LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(-2,-2);vp.leftMargin=listPx(6);lock.addView(value,vp);modalBody.addView(lock,new LinearLayout.LayoutParams(-1,listPx(30)));
    if(e.total>0){View bar=new View(activity);ClipDrawable clip=new ClipDrawable(box(RED),Gravity.LEFT,ClipDrawable.HORIZONTAL);bar.setBackground(new LayerDrawable(new Drawable[]{box(0x38F2F1EC),clip}));clip.setLevel((int)Math.round(Math.max(0,Math.min(e.done,e.total))*10000.0/e.total));bar.setContentDescription("Progresso: "+e.done+" de "+e.total);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,listPx(5));bp.leftMargin=listPx(38);bp.rightMargin=listPx(18);modalBody.addView(bar,bp);}
    // Every entry is listed, and the selected one is found by reference identity with
    // store.selected().
    if(chooserExpanded&&store.size()>1){TextView picker=listText("\u25c7  ESCOLHER ATIVIDADE",12,RED,true);picker.setShadowLayer(listPx(6),0,0,0x8CC93D3D);picker.setPadding(listPx(38),listPx(14),listPx(18),listPx(6));modalBody.addView(picker);for(HypeActivityStore.Entry item:store.all()){boolean selected=store.selected()==item;TextView row=listText((selected?"\u25c6  ":"\u25c7  ")+item.title+(item.total>0?"  "+item.done+"/"+item.total:""),13,selected?WHITE:DIM,selected);row.setPadding(listPx(38),listPx(8),listPx(18),listPx(8));if(selected)row.setBackground(HypeActivityGlass.instruction());
      // Picking an entry updates both views and scrolls to the top; the posted scroll rechecks
      // modalScroll because the list may close first.
      row.setOnClickListener(v->{store.select(item.id);chooserExpanded=false;renderCard();renderList();if(modalScroll!=null)modalScroll.post(()->{if(modalScroll!=null)modalScroll.scrollTo(0,0);});});modalBody.addView(row,new LinearLayout.LayoutParams(-1,-2));}}
    // The saved offset is restored unless the chooser is expanded, since expanding already scrolls
    // to the bottom.
    modalScroll.post(()->{if(modalScroll!=null&&!chooserExpanded)modalScroll.scrollTo(0,restoreY);});
  }

  /**
   * Can be called repeatedly: with no overlay it only clears the fields, and capture(false) is a
   * no-op once capture is off.
   */
  public static void closeList(){if(overlay!=null&&overlay.getParent() instanceof ViewGroup)((ViewGroup)overlay.getParent()).removeView(overlay);overlay=null;modalBody=null;modalScroll=null;chooserExpanded=false;capture(false);}
  /**
   * Only static members are used, so the class is never instantiated.
   */
  private HypeActivityPanel(){}

  /** Consumes the card's touches; a dominant horizontal swipe (rightwards when open, leftwards when collapsed) toggles it. */
  private static final class SwipeCard extends LinearLayout{
    private float downX,downY;private boolean swiping;SwipeCard(Activity value){super(value);}
    /**
     * Distances are measured from the down point in raw screen coordinates, so moving the card
     * during the gesture does not skew them.
     */
    private boolean isSwipe(MotionEvent event){float dx=event.getRawX()-downX,dy=event.getRawY()-downY;
      float directional=cardCollapsed?-dx:dx;
      // Needs more than the larger of px(22) and the touch slop in the toggle direction and 1.3x
      // more horizontal than vertical travel: at threshold 26, dx 30 with dy 20 toggles an open
      // card.
      return directional>Math.max(px(22),ViewConfiguration.get(getContext()).getScaledTouchSlop())&&Math.abs(dx)>Math.abs(dy)*1.3f;}
    /**
     * Once a move qualifies as a swipe, the gesture is taken from the child handle so its click
     * does not also fire.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downX=event.getRawX();downY=event.getRawY();swiping=false;}if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&isSwipe(event)){swiping=true;return true;}return super.onInterceptTouchEvent(event);}
    /**
     * Every event is consumed so touches never pass through the card; the toggle fires on release
     * if a swipe was seen during the move or at the final position.
     */
    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event){switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:return true;case MotionEvent.ACTION_MOVE:swiping|=isSwipe(event);return true;case MotionEvent.ACTION_UP:if(swiping||isSwipe(event)){swiping=false;toggleCard();}return true;case MotionEvent.ACTION_CANCEL:swiping=false;return true;default:return true;}}
  }
}
