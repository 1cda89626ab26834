/*
 * Builds the stepped character-creator controls: a tabbed group selector whose chips switch which
 * content slot is shown, placement wrappers that move existing editor rows into those slots while
 * keeping their original visibility rules, and custom palette and slider visuals. Shared outer
 * state, notably female, stepped, step and the nine page roots, steers every inner view, so female
 * must be set before a group's sync runs for the beard and chestHair chips to hide. Palette views
 * map an 8 by 8 grid of 64 colours onto either a SeekBar's progress or an editor picker's index,
 * and two drawables paint a square marker and a slider track.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

final class HypeCreatorSteps {
    /**
     * When true, the group selector's layout listener stops updating the scroll hint.
     */
    private boolean createDetached;
    /**
     * Raised to true whenever the user taps a different group chip; nothing here clears it.
     */
    private boolean createDnaUserAction;
    /**
     * CreateGroupPlacement stops its ancestor walk at any of these roots, so entries left null
     * never match.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private int step;
    /**
     * Each group chip and each scroll hint is recorded here with TRUE.
     */
    private final Map<View, Boolean> converted;
    private final Activity a;
    /**
     * Switches the palette views to the create hair helpers and, for other Swatches, gates touches
     * through createColorAllowed.
     */
    private final boolean stepped;
    /**
     * When true, the beard and chestHair groups are hidden and a selection of either falls back to
     * hair.
     */
    private boolean female;

    // Keeps the horizontal scroll position when focus or layout would move it.
    private final class CreateHorizontalScroll extends HorizontalScrollView {
        CreateHorizontalScroll() { super(a); }
        @Override public boolean requestChildRectangleOnScreen(View c, Rect r, boolean i) { return false; }
        @Override public void requestChildFocus(View c, View f) {
            int before = getScrollX(); super.requestChildFocus(c, f);
            if (getScrollX() != before) super.scrollTo(before, 0);
        }
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int before = getScrollX(); super.onLayout(changed, l, t, r, b);
            if (getScrollX() != before) super.scrollTo(before, 0);
        }
    }
    /**
     * Overflow indicator wrapped around a group's chip scroller, sized with createUnit.
     */
    private final class CreateOverflowHint extends HypePreviewWidgets.HorizontalOverflow {
        CreateOverflowHint(HorizontalScrollView scroll,String tag){super(a,scroll,tag,createUnit);}
    }

    /**
     * Tabbed group selector: one chip per key in a sideways scroller, with one content slot per
     * key stacked below, of which sync leaves at most one visible. keys and labels are parallel
     * arrays and keys must be non-empty, since the first key is the initial selection.
     */
    private final class CreateStageGroups extends LinearLayout {
        final int page; final String[] keys;final String[] labels; String selected; final HorizontalScrollView horizontal;final LinearLayout chips;
        /**
         * The listener is held in a field so the same instance can be removed from the observer on
         * detach.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener navigationLayout=this::syncNavigationHint;private ViewTreeObserver navigationObserver;final TextView navigationHint;
        final Map<String,LinearLayout> slots=new LinkedHashMap<>(); final Map<String,TextView> buttons=new HashMap<>();
        CreateStageGroups(int page,String[]keys,String[]labels){super(a);this.page=page;this.keys=keys;this.labels=labels;selected=keys[0];setOrientation(LinearLayout.VERTICAL);setTag("creator-stage-groups:"+page);
            horizontal=new CreateHorizontalScroll();horizontal.setHorizontalScrollBarEnabled(false);chips=new LinearLayout(a);horizontal.addView(chips);
            addView(new CreateOverflowHint(horizontal,"creator-group-scroll:"+page),new LayoutParams(-1,d(40)));
            // The hint starts hidden and is only shown by syncNavigationHint once the chips
            // overflow the scroller.
            navigationHint=text("Deslize para ver mais",9,false,Color.GRAY);navigationHint.setTag("creator-group-scroll-hint:"+page);navigationHint.setGravity(Gravity.CENTER);
            navigationHint.setVisibility(GONE);converted.put(navigationHint,Boolean.TRUE);addView(navigationHint,new LayoutParams(-1,d(16)));
            // Tapping the already selected chip does nothing; otherwise the scroll position is
            // saved before sync and the camera change reshape the layout, then restored for the
            // current step.
            for(int i=0;i<keys.length;i++){String key=keys[i];TextView chip=text(labels[i],10,true,0xffa8a8a8);chip.setTag("creator-group:"+key);chip.setGravity(Gravity.CENTER);chip.setPadding(d(12),0,d(12),0);chip.setOnClickListener(v->{if(selected.equals(key))return;rememberCreateScroll();selected=key;createDnaUserAction=true;sync();applyCreateGroupCamera(true);restoreCreateScroll(step);});converted.put(chip,Boolean.TRUE);LayoutParams params=new LayoutParams(-2,d(32));params.rightMargin=d(5);chips.addView(chip,params);buttons.put(key,chip);
                // Slots are added in key order, so they follow the chip row in the same order
                // below the hint.
                LinearLayout slot=new LinearLayout(a);slot.setOrientation(VERTICAL);slot.setTag("creator-group-content:"+key);slots.put(key,slot);addView(slot,new LayoutParams(-1,-2));}}
        void sync(){
            // Female characters cannot keep beard or chestHair selected; selection moves to hair,
            // and if keys has no hair entry no slot ends up visible.
            if(female&&("beard".equals(selected)||"chestHair".equals(selected)))selected="hair";
            for(String key:keys){
                boolean available=!female||(!"beard".equals(key)&&!"chestHair".equals(key));
                buttons.get(key).setVisibility(available?VISIBLE:GONE);
                buttons.get(key).setTextColor(key.equals(selected)?Color.WHITE:0xffa8a8a8);
                buttons.get(key).setBackground(shape(key.equals(selected)?0xff252525:Color.TRANSPARENT,0,key.equals(selected)?0xffc93d3d:Color.TRANSPARENT,1));
                // A slot shows only when its group is both available and selected.
                slots.get(key).setVisibility(available&&key.equals(selected)?VISIBLE:GONE);}
        }
        private void syncNavigationHint(){
            if(createDetached)return;
            // Overflow means the scroller can still move either way, so a row scrolled fully right
            // still counts because it can scroll left.
            boolean overflow=horizontal.canScrollHorizontally(-1)||horizontal.canScrollHorizontally(1);
            navigationHint.setVisibility(overflow?VISIBLE:GONE);
        }
        @Override protected void onAttachedToWindow(){
            // The observer is stored so detach removes the listener from the same observer it was
            // added to; the hint is synced at once instead of waiting for the next layout pass.
            super.onAttachedToWindow();navigationObserver=getViewTreeObserver();
            navigationObserver.addOnGlobalLayoutListener(navigationLayout);syncNavigationHint();
        }
        @Override protected void onDetachedFromWindow(){
            // isAlive guards against removing from an observer that is no longer valid.
            if(navigationObserver!=null&&navigationObserver.isAlive())navigationObserver.removeOnGlobalLayoutListener(navigationLayout);
            navigationObserver=null;super.onDetachedFromWindow();
        }
    }
    /**
     * Grid of 64 palette cells bound to a SeekBar, where picking a cell sets the bar's progress.
     * Makeup bars, recognised by words in name, use the makeup palette; in stepped mode other bars
     * hand measuring, drawing and touches to the create hair helpers. A bar whose max is 64 counts
     * from 1, so progress 1 selects the first cell.
     */
    final class Swatches extends View {
        final SeekBar bar;final int[]colors;final int offset;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean createHair;
        Swatches(SeekBar b,String name){super(a);bar=b;boolean makeup=name.contains("maquiagem")||name.contains("blush")||name.contains("batom");createHair=stepped&&!makeup;colors=palette(makeup?"makeup-palette.png":"hair-palette.png");offset=b.getMax()==64?1:0;setContentDescription("Cartões de cor: "+b.getContentDescription());}
        /**
         * Height is the width rounded down to a multiple of 8, so a 500px width gives a 496px
         * height.
         */
        @Override protected void onMeasure(int width,int height){int w=MeasureSpec.getSize(width);if(createHair){setMeasuredDimension(w,createHairHeight(this,w));return;}int h=(w/8)*8;setMeasuredDimension(w,h);}
        /**
         * Cells are drawn row by row with a gap of 6% of a cell, at least 1px; the cell at
         * progress minus offset gets a red outline, so a progress outside the grid outlines
         * nothing.
         */
        @Override protected void onDraw(Canvas canvas){if(createHair){drawCreateHairColors(this,canvas,bar,paint);return;}if(colors==null)return;float cell=getWidth()/8f;float gap=Math.max(1,cell*.06f);int selected=bar.getProgress()-offset;for(int i=0;i<64;i++){float x=i%8*cell,y=i/8*cell;paint.setStyle(Paint.Style.FILL);paint.setColor(colors[i]);canvas.drawRoundRect(x+gap,y+gap,x+cell-gap,y+cell-gap,0,0,paint);if(i==selected){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(2,cell*.08f));paint.setColor(0xffc93d3d);canvas.drawRoundRect(x+gap/2,y+gap/2,x+cell-gap/2,y+cell-gap/2,0,0,paint);}}}
        /**
         * In stepped non-hair mode createColorAllowed can veto the gesture, told true for down and
         * up events. A pick happens on ACTION_UP: with 50px cells a tap at (120,160) gives row 3,
         * column 2, index 26 and progress offset+26, and any onPick consumer for this bar gets the
         * same value. Returning true for other events keeps the gesture so the up arrives.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(stepped&&!createHair&&!createColorAllowed(bar,event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_UP))return false;if(createHair)return touchCreateHairColors(this,event,bar);if(!bar.isEnabled()||colors==null)return false;if(event.getAction()==MotionEvent.ACTION_UP){float cell=getWidth()/8f;int index=Math.min(63,(int)(event.getY()/cell)*8+Math.min(7,(int)(event.getX()/cell)));bar.setProgress(offset+index);IntConsumer consumer=HypeAppearanceProdStyle.onPick.get(bar);if(consumer!=null)consumer.accept(index+offset);invalidate();}return true;}
    }
    /**
     * Moves an existing editor row into a group slot while still following the visibility of the
     * row's original ancestors.
     */
    private final class CreateGroupPlacement{
        final View picker;final View row;final LinearLayout wrapper;final List<View> policy=new ArrayList<>();
        /**
         * Walks up from the row until a page root, keeping ancestors whose tag is missing or lacks
         * the creator- prefix; this must run before the row is detached, or the walk would miss
         * the original ancestors.
         */
        CreateGroupPlacement(View picker,View row,LinearLayout slot){this.picker=picker;this.row=row;ViewParent parent=row.getParent();while(parent instanceof View){View current=(View)parent;boolean pageRoot=false;for(LinearLayout page:pages)if(page==current){pageRoot=true;break;}if(pageRoot)break;Object tag=current.getTag();if(tag==null||!tag.toString().startsWith("creator-"))policy.add(current);parent=current.getParent();}
            // The original parent is remembered unless the row is tagged creator-standalone-group,
            // then the row is detached and rehosted in a tagged wrapper inside the slot.
            wrapper=new LinearLayout(a);wrapper.setOrientation(LinearLayout.VERTICAL);wrapper.setTag("creator-group-native-owner");if(!"creator-standalone-group".equals(row.getTag()))rememberCreateParent(row);if(row.getParent() instanceof ViewGroup)((ViewGroup)row.getParent()).removeView(row);wrapper.addView(row,new LinearLayout.LayoutParams(-1,-2));slot.addView(wrapper,new LinearLayout.LayoutParams(-1,-2));}
        /**
         * The wrapper shows only if the picker has a presentation group, the row is VISIBLE and
         * every recorded ancestor is VISIBLE; otherwise it collapses to GONE.
         */
        void sync(){boolean visibleGroup=CreatorPhotoCatalog.presentationGroup(picker)!=null&&row.getVisibility()==View.VISIBLE;boolean visible=visibleGroup;for(View ancestor:policy)if(ancestor.getVisibility()!=View.VISIBLE)visible=false;wrapper.setVisibility(visible?View.VISIBLE:View.GONE);}}

    /**
     * Hair palette grid bound to an editor picker instead of a SeekBar; cell i selects picker
     * index i+1, so index 1 is the first cell.
     */
    final class PickerSwatches extends View {
        final View picker;final int[] colors;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * For a three-child picker row, the outer children are hidden once a palette is loaded,
         * and text changes in the middle child redraw the grid so the outline follows the picker.
         */
        PickerSwatches(View pickerView){super(a);picker=pickerView;colors=palette("hair-palette.png");setContentDescription("Cartões de cor: Cor do cabelo");if(pickerView instanceof LinearLayout){LinearLayout row=(LinearLayout)pickerView;if(row.getChildCount()==3){if(colors!=null){row.getChildAt(0).setVisibility(GONE);row.getChildAt(2).setVisibility(GONE);}
                if(row.getChildAt(1)instanceof TextView)((TextView)row.getChildAt(1)).addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){}@Override public void afterTextChanged(Editable s){invalidate();}});}}
            // Without a palette the view is hidden and measures zero height.
            if(colors==null)setVisibility(GONE);}
        @Override protected void onMeasure(int w,int h){w=MeasureSpec.getSize(w);if(stepped)h=colors!=null?createHairHeight(this,w):0;else h=colors!=null?(w/8)*8:0;setMeasuredDimension(w,h);}
        /**
         * The grid is active only if the picker is enabled and has at least 65 entries; inactive
         * cells are drawn at alpha 90 with no outline.
         */
        @Override protected void onDraw(Canvas canvas){if(stepped){drawCreateHairColors(this,canvas,picker,paint);return;}if(colors==null)return;boolean active=picker.isEnabled()&&editorPickerCount(picker)>=65;float cell=getWidth()/8f;float gap=Math.max(1,cell*.06f);int selected=editorPickerIndex(picker)-1;for(int i=0;i<64;i++){float x=i%8*cell,y=i/8*cell;paint.setStyle(Paint.Style.FILL);paint.setColor(colors[i]);paint.setAlpha(active?255:90);canvas.drawRect(x+gap,y+gap,x+cell-gap,y+cell-gap,paint);if(active&&i==selected){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(2,cell*.08f));paint.setColor(0xffc93d3d);canvas.drawRect(x+gap/2,y+gap/2,x+cell-gap/2,y+cell-gap/2,paint);} }}
        /**
         * Touches are refused with no palette, a disabled picker or fewer than 65 entries;
         * otherwise the up event picks a cell with the same row and column math as Swatches.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(stepped)return touchCreateHairColors(this,event,picker);if(colors==null||!picker.isEnabled()||editorPickerCount(picker)<65)return false;if(event.getAction()==MotionEvent.ACTION_UP){float cell=getWidth()/8f;int index=Math.min(63,(int)(event.getY()/cell)*8+Math.min(7,(int)(event.getX()/cell)));editorPickerSelect(picker,index+1);invalidate();}return true;}}
    /**
     * Draws a red square 16dp across centred in its bounds with a smaller white square inside;
     * alpha and colour filters are ignored.
     */
    final class Pin extends Drawable{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);public void draw(Canvas canvas){Rect b=getBounds();float x=b.exactCenterX();float y=b.exactCenterY();float size=d(8);paint.setStyle(Paint.Style.FILL);paint.setColor(0xffc93d3d);canvas.drawRect(x-size,y-size,x+size,y+size,paint);paint.setColor(Color.WHITE);canvas.drawRect(x-size*.35f,y-size*.35f,x+size*.35f,y+size*.35f,paint);}
        public void setAlpha(int alpha){}public void setColorFilter(ColorFilter filter){}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public int getIntrinsicWidth(){return d(22);}public int getIntrinsicHeight(){return d(22);} }
    /**
     * Slider track: a grey baseline with a red segment from an origin to the bar's progress
     * position.
     */
    final class RulerTrack extends Drawable{final SeekBar bar;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);RulerTrack(SeekBar seekbar){bar=seekbar;}
        /**
         * A max of 200 is treated as centred, with the origin at mid-width: progress 50 puts x at
         * a quarter of the width and fills from there to the middle; any other max fills from the
         * left edge. max is floored at 1 to avoid dividing by zero.
         */
        public void draw(Canvas canvas){Rect b=getBounds();float y=b.exactCenterY();float left=b.left,right=b.right,width=right-left;paint.setColor(0xff292929);paint.setStrokeWidth(Math.max(1,d(2)));canvas.drawLine(left,y,right,y,paint);int max=Math.max(1,bar.getMax());boolean centered=max==200;float origin=centered?left+width/2f:left;float x=left+width*bar.getProgress()/max;paint.setColor(0xffc93d3d);paint.setStrokeWidth(d(2.5f));paint.setStrokeCap(Paint.Cap.BUTT);canvas.drawLine(Math.min(origin,x),y,Math.max(origin,x),y,paint);paint.setStrokeCap(Paint.Cap.BUTT);}
        /**
         * Redraws on level changes, which is how a SeekBar reports progress to its track drawable.
         */
        @Override protected boolean onLevelChange(int level){invalidateSelf();return true;}public void setAlpha(int alpha){}public void setColorFilter(ColorFilter filter){}public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
}
