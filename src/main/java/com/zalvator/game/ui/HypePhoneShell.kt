/*
 * Builds the in-game phone's shell: the device frame and notch, wallpapers, the home screen with a
 * draggable app grid and dock, the app library search, the choice of lock screen, and the control
 * center. Sizes come from the activity's display metrics through height, width and inset, and from
 * HypePhone.sw through px, so every screen scales from a 412-unit design width. Wallpaper choices
 * and app order live in SharedPreferences named per HypePhone.accountId. Screens are rebuilt
 * rather than patched: toggles call controls(a) again and a finished drag posts HypePhone.home(),
 * while music views are updated in place through weak references.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.LruCache
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Stateless apart from the wallpaper cache and the music view references, so every screen builder
 * can be called again to redraw from the stored preferences.
 */
object HypePhoneShell {
    /**
     * Bundled default wallpaper path, used when no "wall" preference exists and as the last
     * fallback when a stored photo file can't be loaded.
     */
    const val WALL = "quasar/wallpapers/b9.webp"
    private var homePage = 0
    // Decoded photo wallpapers, limited by their byte size
    private val wallBitmaps = object : LruCache<String,Bitmap>(24*1024*1024){override fun sizeOf(k:String,v:Bitmap)=v.allocationByteCount}
    /**
     * Set by the music cell in controls and read by refreshMusicControls; they are weak so this
     * singleton doesn't keep a closed control panel's views alive, and a cleared reference is
     * simply skipped.
     */
    private var musicCover: WeakReference<ImageView>? = null
    private var musicTitle: WeakReference<TextView>? = null
    private var musicArtist: WeakReference<TextView>? = null
    private var musicPlay: WeakReference<HypePhoneIcons.Icon>? = null
    /**
     * Cubic curve with control points (.22,1) and (.36,1), so motion rises quickly and flattens
     * toward the end.
     */
    val easing = PathInterpolator(.22f,1f,.36f,1f)
    /**
     * Phone height is 96% of the screen height, and width keeps the 462:974 design ratio that
     * Frame draws in. For example, heightPixels 2000 gives height 1920, width 1920*462/974 = 910
     * and inset 910*25/462 = 49, the bezel thickness in design units.
     */
    fun height(a:Activity) = (a.resources.displayMetrics.heightPixels*.96f).toInt()
    fun width(a:Activity) = (height(a)*462f/974f).toInt()
    fun inset(a:Activity) = (width(a)*25f/462f).toInt()
    /**
     * Margin equal to 3% of the screen width.
     */
    fun right(a:Activity) = (a.resources.displayMetrics.widthPixels*.03f).toInt()
    /**
     * Each account gets its own preference file, so wallpapers and app order don't carry over when
     * HypePhone.accountId changes.
     */
    fun prefs(a:Activity):SharedPreferences = a.getSharedPreferences("hype_phone_" + HypePhone.accountId, Activity.MODE_PRIVATE)
    /**
     * Scales a value from the 412-unit design width to HypePhone.sw, truncating and never going
     * below 1. With sw 824, px(14f) is 28; px(0.3f) gives 0, which is raised to 1.
     */
    fun px(v:Float) = (HypePhone.sw*v/412f).toInt().coerceAtLeast(1)
    private fun round(color:Int,r:Float)=GradientDrawable().apply{setColor(color);cornerRadius=r}
    /**
     * Text size is given in raw pixels already scaled by px, so the system font scale doesn't
     * change it; font padding is off so the text box hugs the glyphs.
     */
    private fun label(a:Activity,text:String,size:Float,color:Int=Color.WHITE,bold:Boolean=false)=TextView(a).apply{this.text=text;setTextColor(color);setTextSize(TypedValue.COMPLEX_UNIT_PX,px(size).toFloat());includeFontPadding=false;typeface=Typeface.create("sans-serif",if(bold)Typeface.BOLD else Typeface.NORMAL);setTag(0x7f0f0001,true)}
    // Downsamples photo files to about 1.6x the screen height before caching them
    private fun wallDrawable(a:Activity,key:String):Drawable?{if(!key.startsWith("file:"))return HypePhone.asset(a,key);val f=File(key.removePrefix("file:"));if(!f.isFile)return null;val k=f.absolutePath+":"+f.lastModified();val b=wallBitmaps.get(k)?:run{runCatching{val o=BitmapFactory.Options().apply{inJustDecodeBounds=true};BitmapFactory.decodeFile(f.absolutePath,o);val target=(HypePhone.sh.coerceAtLeast(700)*1.6f).toInt();var sample=1;while(o.outHeight/sample>target||o.outWidth/sample>target)sample*=2;BitmapFactory.decodeFile(f.absolutePath,BitmapFactory.Options().apply{inSampleSize=sample})}.getOrNull()?.also{wallBitmaps.put(k,it)}}?:return null;return BitmapDrawable(a.resources,b)}
    /**
     * If the stored key points to a missing or undecodable file, wallDrawable returns null and the
     * bundled WALL asset is used instead.
     */
    fun wallpaper(a:Activity):Drawable?=wallDrawable(a,prefs(a).getString("wall",WALL)?:WALL)?:HypePhone.asset(a,WALL)
    /**
     * Lock wallpaper falls back to the home wallpaper whenever no "wall_lock" key is stored.
     */
    fun lockWallpaper(a:Activity):Drawable?=prefs(a).getString("wall_lock",null)?.let{wallDrawable(a,it)}?:wallpaper(a)
    /**
     * CENTER_CROP fills the view without distorting the image and crops whatever overflows.
     */
    fun wallpaperView(a:Activity)=ImageView(a).apply{setImageDrawable(wallpaper(a));scaleType=ImageView.ScaleType.CENTER_CROP}
    fun lockWallpaperView(a:Activity)=ImageView(a).apply{setImageDrawable(lockWallpaper(a));scaleType=ImageView.ScaleType.CENTER_CROP}
    /**
     * Copies the photo into a private folder under a name made of the account id and the current
     * time, so each call makes a new file and the path+mtime cache key changes. Setting only home
     * first pins the current home value as lock when no lock key exists, so the lock screen stays
     * as it was; setting both removes "wall_lock" so lock follows home. The commit happens before
     * the cleanup reads the keys back, so the new file counts as in use, and this account's
     * unreferenced files are deleted. Returns false when neither target is chosen or the copy
     * throws.
     */
    fun setPhotoWallpaper(a:Activity,photo:File,home:Boolean,lock:Boolean):Boolean{if(!home&&!lock)return false;val dir=File(a.filesDir,"hype_phone_walls").apply{mkdirs()};val out=File(dir,"${HypePhone.accountId}_${System.currentTimeMillis()}.jpg");if(!runCatching{photo.copyTo(out,true)}.isSuccess)return false;val p=prefs(a);val key="file:"+out.absolutePath;val editor=p.edit();when{home&&lock->editor.putString("wall",key).remove("wall_lock");home->{if(!p.contains("wall_lock"))editor.putString("wall_lock",p.getString("wall",WALL)?:WALL);editor.putString("wall",key)};else->editor.putString("wall_lock",key)};editor.commit();val used=setOf(p.getString("wall",""),p.getString("wall_lock",""));dir.listFiles()?.filter{it.name.startsWith("${HypePhone.accountId}_")&&"file:${it.absolutePath}" !in used}?.forEach{it.delete()};return true}
    /**
     * The soft look comes only from drawing the wallpaper into a 36x78 bitmap and letting
     * CENTER_CROP scale it up, so each source pixel covers a large area.
     */
    fun blurredWallpaperView(a: Activity): View {
        val bmp = Bitmap.createBitmap(36, 78, Bitmap.Config.ARGB_8888)
        // With no wallpaper the bitmap stays transparent, so the view shows whatever is behind it.
        wallpaper(a)?.apply { setBounds(0, 0, 36, 78); draw(Canvas(bmp)) }
        return ImageView(a).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP }
    }

    /**
     * Draws a pill whose corner radius is half its height, so both ends are semicircles, with two
     * concentric lens circles near its right end.
     */
    fun island(a: Activity) = object : View(a) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            val h = height.toFloat()
            p.color = Color.BLACK
            c.drawRoundRect(0f, 0f, width.toFloat(), h, h / 2, h / 2, p)
            // Lens circles sit 0.52 of the height in from the right edge, vertically centered.
            p.color = 0xff10151e.toInt(); c.drawCircle(width - h * .52f, h * .50f, h * .17f, p)
            p.color = 0xff1d2b42.toInt(); c.drawCircle(width - h * .52f, h * .50f, h * .09f, p)
        }
    }
    /**
     * Island is sized in 462-unit design space: with a phone width of 910, s is about 1.97, giving
     * 248x68 pixels and a top margin of 84.
     */
    fun addIsland(a: Activity, phone: FrameLayout) {
        val s = width(a) / 462f
        phone.addView(island(a), FrameLayout.LayoutParams((126 * s).toInt(), (35 * s).toInt()).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; topMargin = (43 * s).toInt() })
    }
    /**
     * Bottom bar with a home indicator pill in the center and a screenshot button near the left
     * edge.
     */
    fun homeGesture(a: Activity, onHome:()->Unit, onRecent:()->Unit, onScreenshot:()->Unit): View {
        val root=FrameLayout(a);root.addView(View(a).apply{background=round(Color.WHITE,px(3f).toFloat())},FrameLayout.LayoutParams(px(136f),px(5f),Gravity.CENTER));val shot=HypePhoneIcons.Icon(a,"camera",Color.WHITE).apply{contentDescription="Capturar tela do telefone";setOnClickListener{onScreenshot()}};root.addView(shot,FrameLayout.LayoutParams(px(22f),px(22f),Gravity.CENTER_VERTICAL or Gravity.START).apply{leftMargin=px(20f)})
        // downT holds the event time of ACTION_DOWN for measuring the press length.
        var downX=0f;var downY=0f;var downT=0L
        // A long press on the bar opens recents, a tap goes home
        root.setOnTouchListener{_,e-> if(HypePhone.isLockScreen()&&HypePhoneLock.stripTouch(e))return@setOnTouchListener true
            // On the lock screen, HypePhoneLock.stripTouch sees each event first and consumes it
            // when it returns true. Returning true on DOWN keeps MOVE and UP coming to this
            // listener. A press held over 450 ms counts as long: down at 1000 and up at 1500 gives
            // 500, so onRecent runs.
            when(e.actionMasked){MotionEvent.ACTION_DOWN->{downX=e.rawX;downY=e.rawY;downT=e.eventTime;true};MotionEvent.ACTION_UP->{if(e.eventTime-downT>450)onRecent() else onHome();true};MotionEvent.ACTION_MOVE,MotionEvent.ACTION_CANCEL->true;else->false}}
        root.setOnLongClickListener{onRecent();true};return root
    }
    /**
     * Draws the phone body in 462x974 design units, with the canvas scaled separately on each axis
     * so the frame stretches to the view's size.
     */
    class Frame(a: Activity) : View(a) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        override fun onDraw(c: Canvas) {
            c.save(); val scale = width / 462f; c.scale(scale, height / 974f)
            // EVEN_ODD with two nested rounded rectangles fills only the ring between them,
            // leaving the screen area unpainted so the content below shows through.
            path.reset(); path.fillType = Path.FillType.EVEN_ODD
            path.addRoundRect(0f, 0f, 462f, 974f, 76f, 76f, Path.Direction.CW)
            path.addRoundRect(25f, 25f, 437f, 949f, 59f, 59f, Path.Direction.CW)
            p.style = Paint.Style.FILL; p.color = 0xff090909.toInt(); c.drawPath(path, p)
            // Four outlines at insets 3, 5, 9 and 14; only the inset-5 line is 5 units wide, the
            // others are 2.
            listOf(Triple(3f, 74f, 0xff873a17.toInt()), Triple(5f, 73f, 0xffec753c.toInt()), Triple(9f, 72f, 0xff9c4a26.toInt()), Triple(14f, 67f, 0xff35221b.toInt())).forEach { (inset, r, color) ->
                p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = if (inset == 5f) 5f else 2f
                c.drawRoundRect(inset, inset, 462f - inset, 974f - inset, r, r, p)
            }
            p.style = Paint.Style.FILL; p.color = 0xff532711.toInt()
            // Short side marks at y 110 and 824, drawn on both the left and right edges.
            listOf(110f, 824f).forEach { y -> c.drawRect(0f, y, 13f, y + 5f, p); c.drawRect(449f, y, 462f, y + 5f, p) }
            p.color = 0xffc46638.toInt()
            // Side buttons: three on the left edge and one longer one on the right.
            c.drawRoundRect(0f, 165f, 5f, 196f, 3f, 3f, p); c.drawRoundRect(0f, 230f, 5f, 289f, 3f, 3f, p)
            c.drawRoundRect(0f, 309f, 5f, 368f, 3f, 3f, p); c.drawRoundRect(457f, 265f, 462f, 365f, 3f, 3f, p); c.restore()
        }
    }
    /**
     * All shapes are drawn in a 100x100 unit box that is translated and scaled into the drawable's
     * bounds; the two needle halves share the edge from (43,45) to (57,55).
     */
    private class BrowserIcon : Drawable() {
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(c: Canvas) {
            c.save(); c.translate(bounds.left.toFloat(), bounds.top.toFloat()); c.scale(bounds.width() / 100f, bounds.height() / 100f)
            pen.color = Color.WHITE; c.drawRoundRect(0f, 0f, 100f, 100f, 23f, 23f, pen)
            pen.color = 0xff159cec.toInt(); c.drawCircle(50f, 50f, 40f, pen)
            pen.color = Color.WHITE; pen.strokeWidth = 1.5f
            // Dial ticks, longer on every second step
            for (i in 0 until 24) { c.save(); c.rotate(i * 15f, 50f, 50f); c.drawLine(50f, 13f, 50f, if (i % 2 == 0) 19f else 16f, pen); c.restore() }
            pen.color = 0xffff453a.toInt(); c.drawPath(Path().apply { moveTo(73f, 22f); lineTo(43f, 45f); lineTo(57f, 55f); close() }, pen)
            pen.color = Color.WHITE; c.drawPath(Path().apply { moveTo(27f, 78f); lineTo(43f, 45f); lineTo(57f, 55f); close() }, pen)
            c.restore()
        }
        override fun setAlpha(alpha: Int) { pen.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(filter: ColorFilter?) { pen.colorFilter = filter; invalidateSelf() }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
    /**
     * Navy rounded square with text and two colored bars, drawn in the same 100-unit space as
     * BrowserIcon.
     */
    private class GovIcon : Drawable() {
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(c: Canvas) {
            c.save(); c.translate(bounds.left.toFloat(), bounds.top.toFloat()); c.scale(bounds.width() / 100f, bounds.height() / 100f)
            pen.color = 0xff0a2046.toInt(); c.drawRoundRect(0f, 0f, 100f, 100f, 22f, 22f, pen)
            pen.color = 0xfff6f8fc.toInt(); pen.textSize = 35f; pen.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            c.drawText("GOV", 17f, 58f, pen)
            pen.color = 0xff55be6b.toInt(); c.drawRoundRect(17f, 70f, 55f, 77f, 3f, 3f, pen)
            pen.color = 0xffffcf4a.toInt(); c.drawRoundRect(60f, 70f, 83f, 77f, 3f, 3f, pen)
            c.restore()
        }
        override fun setAlpha(alpha: Int) { pen.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(filter: ColorFilter?) { pen.colorFilter = filter; invalidateSelf() }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
    /**
     * The badge outline never changes in unit space, so it is built once here; the square
     * background gets rounded corners only through roundedIcon.
     */
    private class PoliceIcon : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val badge = Path().apply { moveTo(50f, 23f); lineTo(72f, 31f); lineTo(72f, 51f); cubicTo(72f, 63f, 62f, 73f, 50f, 79f); cubicTo(38f, 73f, 28f, 63f, 28f, 51f); lineTo(28f, 31f); close() }
        override fun draw(canvas: Canvas) {
            canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat()); canvas.scale(bounds.width() / 100f, bounds.height() / 100f)
            paint.color = 0xff173252.toInt(); canvas.drawRect(0f, 0f, 100f, 100f, paint)
            paint.color = 0xfff6f8fc.toInt(); canvas.drawPath(badge, paint)
            paint.color = 0xff32669a.toInt(); canvas.drawCircle(50f, 48f, 9f, paint)
            canvas.restore()
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
    /**
     * Wraps any drawable and clips it to a rounded rectangle whose radius is 22.5% of each side,
     * so a 100px icon gets radius 22.5. The source's bounds are copied on every draw so it follows
     * the wrapper's size, and restoreToCount removes the clip afterwards.
     */
    internal fun roundedIcon(source:Drawable):Drawable=object:Drawable(){val path=Path();override fun draw(c:Canvas){val r=RectF(bounds);path.reset();path.addRoundRect(r,r.width()*.225f,r.height()*.225f,Path.Direction.CW);val n=c.save();c.clipPath(path);source.bounds=bounds;source.draw(c);c.restoreToCount(n)};override fun setAlpha(a:Int){source.alpha=a;invalidateSelf()};override fun setColorFilter(f:ColorFilter?){source.colorFilter=f;invalidateSelf()};override fun getOpacity()=PixelFormat.TRANSLUCENT}
    /**
     * Three icons are drawn in code and the rest are looked up in the assets table as
     * quasar/apps/<name>; a name missing from the table yields null, and callers then fall back to
     * HypePhone.appIcon.
     */
    fun icon(a:Activity,name:String)=when(name){"Internet"->BrowserIcon();"Gov"->GovIcon();"Polícia"->PoliceIcon();else->assets[name]?.let{HypePhone.asset(a,"quasar/apps/$it")}}?.let(::roundedIcon)

    /**
     * Maps an app's display name to the base name of its bundled icon file.
     */
    private val assets = mapOf("E-mail" to "mail","Deep Web" to "darkchat","Telefone" to "phone","Câmera" to "camera","Galeria" to "gallery","Banco" to "wallet","Notas" to "notes","Calculadora" to "calculator","Ajustes" to "settings","Play Store" to "peachstore","Calendário" to "calendar","Relógio" to "clock","Contatos" to "contacts","Lembretes" to "reminders","Mapa" to "maps")
    /**
     * Default home grid order; saved orders are merged with this list in home.
     */
    private val gridApps = listOf("Galeria","Câmera","Calendário","Relógio","Banco","Gov","E-mail","iFood","Uber","Spotify","Instagram","Marketplace","Mapa","Notas","Calculadora","Contatos","Lembretes","Play Store","Ajustes","Chamados","Deep Web")
    /**
     * Default dock, used when no dock order has been saved.
     */
    private val dockApps = listOf("Telefone","WhatsApp")
    /**
     * Wallpaper is added first so the grid, dock and search pill draw on top of it.
     */
    fun home(a:Activity,scr:FrameLayout){val root=FrameLayout(a);scr.addView(root,FrameLayout.LayoutParams(-1,-1));root.addView(wallpaperView(a),FrameLayout.LayoutParams(-1,-1))
        // ordered holds every app this screen knows, with one extra app only when
        // HypePhonePolice.hasAccess is set. The dock comes from its saved order, keeping only
        // known names without repeats, at most 4. Home order keeps saved names first in their
        // saved order, then appends any known app not yet saved, leaving out dock apps. A saved
        // empty dock string splits to one blank entry, which is filtered out, so the dock stays
        // empty instead of reverting to the default. moved marks that a drop changed an order.
        val grid=GridLayout(a).apply{columnCount=4;setPadding(px(14f),0,px(14f),0)};val ordered=(gridApps+dockApps+listOfNotNull("Polícia".takeIf{HypePhonePolice.hasAccess}));val savedHome=prefs(a).getString("ios_home_order",null)?.split('|')?: emptyList();val dock=prefs(a).getString("ios_dock_order",null)?.split('|')?.filter{it in ordered}?.distinct()?.take(4)?.toMutableList()?: dockApps.toMutableList();val homeOrder=(savedHome.filter{it in ordered&&it !in dock}+ordered.filter{it !in savedHome&&it !in dock}).distinct().toMutableList();var dragging:String?=null;var moved=false
        // persist writes both lists and sets moved, which tells the drag-end handler to rebuild.
        // move rejects unknown names and drops onto the app itself.
        fun persist(){prefs(a).edit().putString("ios_home_order",homeOrder.joinToString("|")).putString("ios_dock_order",dock.joinToString("|")).apply();moved=true};fun move(name:String,target:String?,toDock:Boolean):Boolean{if(name !in ordered||name==target)return false;val fromDock=name in dock
            // A full dock only accepts a swap with the app it was dropped on
            if(toDock&&!fromDock&&dock.size>=4){if(target==null||target !in dock)return false.also{HypePhone.appToast("A barra inferior comporta até 4 apps")};val i=homeOrder.indexOf(name);val j=dock.indexOf(target);homeOrder[i]=target;dock[j]=name;persist();return true};homeOrder.remove(name);dock.remove(name)
            // The app has already been removed from both lists, so it is inserted just before the
            // target in the destination list, or appended when there is no target or the target
            // isn't in that list. With home [A,B,C], dropping C on A leaves [A,B], index 0 and
            // then [C,A,B]. For a full dock, the home app takes the target's dock slot and the
            // target takes its grid place instead.
            val list=if(toDock)dock else homeOrder;val at=target?.let{t->list.indexOf(t).takeIf{i->i>=0}}?:list.size;list.add(at,name);persist();return true}
        // Container listener: it accepts only drags whose local state is a known app name, and a
        // drop on empty space passes a null target, so the app is appended.
        fun dropTo(view:View,toDock:Boolean){view.setOnDragListener{_,e->when(e.action){DragEvent.ACTION_DRAG_STARTED->e.localState is String&&e.localState.toString() in ordered
            // DRAG_ENDED reaches every listener that accepted the start; the first one to see
            // moved clears it and posts a single HypePhone.home() rebuild after the drag has
            // finished.
            DragEvent.ACTION_DROP->{(e.localState as? String)?.let{move(it,null,toDock)};true};DragEvent.ACTION_DRAG_ENDED->{dragging=null;if(moved){moved=false;root.post{HypePhone.home()}};true};else->true}}}
        // Dock tiles get no text label, so the name goes into contentDescription instead; one app
        // shows a different label than its internal name. The icon is clipped to an outline with a
        // radius of 24% of its width.
        fun app(name:String,docked:Boolean)=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER_HORIZONTAL;if(docked)contentDescription=name;val iv=ImageView(a).apply{setImageDrawable(icon(a,name)?:HypePhone.appIcon(a,name));scaleType=ImageView.ScaleType.FIT_CENTER;outlineProvider=object:ViewOutlineProvider(){override fun getOutline(v:View,o:Outline){o.setRoundRect(0,0,v.width,v.height,v.width*.24f)}};clipToOutline=true};val outerSize=px(64f);addView(iv,LinearLayout.LayoutParams(outerSize,outerSize));if(!docked){addView(label(a,if(name=="Play Store")"App Store" else name,12f).apply{gravity=Gravity.CENTER;maxLines=1;setPadding(0,px(5f),0,0);setShadowLayer(3f,0f,1f,0x88000000.toInt())},LinearLayout.LayoutParams(-1,px(24f)))}
            // A tap passes the icon's center, relative to scr, to HypePhone.appOrigin before
            // launching. A long press starts a drag whose local state is the app name, which is
            // what move reads. The tile dims while a drag hovers over it, and a drop inserts the
            // dragged app before this tile in the tile's own list, dock or grid.
            setOnClickListener{val i=IntArray(2);iv.getLocationOnScreen(i);val r=IntArray(2);scr.getLocationOnScreen(r);HypePhone.appOrigin((i[0]-r[0]+outerSize/2f),(i[1]-r[1]+outerSize/2f));if(name=="Chamados")HypePhoneServices.prepare("");HypePhone.launchApp(name)};setOnLongClickListener{dragging=name;val shadow=View.DragShadowBuilder(iv);val started=it.startDragAndDrop(ClipData.newPlainText("app",name),shadow,name,0);if(!started)dragging=null;started};setOnDragListener{target,e->when(e.action){DragEvent.ACTION_DRAG_STARTED->e.localState is String&&e.localState.toString() in ordered;DragEvent.ACTION_DRAG_ENTERED->{target.alpha=.55f;true};DragEvent.ACTION_DRAG_EXITED->{target.alpha=1f;true};DragEvent.ACTION_DROP->{target.alpha=1f;(e.localState as? String)?.let{move(it,name,docked)};true};DragEvent.ACTION_DRAG_ENDED->{target.alpha=1f;true};else->true}}}
        // Four equal columns share the width left after the grid's side padding: at sw 412,
        // (412-28)/4 = 96 pixels per tile, each 106 high.
        for(name in homeOrder){grid.addView(app(name,false),GridLayout.LayoutParams().apply{width=(HypePhone.sw-px(28f))/4;height=px(106f)})}
        // Each dock app gets weight 1, so up to four icons split the rounded bar evenly.
        root.addView(grid,FrameLayout.LayoutParams(-1,-2).apply{topMargin=HypePhone.statusBarHeight()+px(22f)});val dockRow=LinearLayout(a).apply{gravity=Gravity.CENTER;setPadding(px(7f),px(13f),px(7f),px(13f));background=round(0x40eeeeee,px(35f).toFloat())};for(name in dock)dockRow.addView(app(name,true),LinearLayout.LayoutParams(0,-2,1f));root.addView(dockRow,FrameLayout.LayoutParams(-1,px(91f),Gravity.BOTTOM).apply{setMargins(px(12f),0,px(12f),px(28f))})
        // Drops on the root or grid background append to the home order, and drops on the dock
        // background append to the dock.
        dropTo(root,false);dropTo(grid,false);dropTo(dockRow,true);if(dock.isEmpty())dockRow.addView(label(a,"Arraste seus apps para cá",12f).apply{gravity=Gravity.CENTER},LinearLayout.LayoutParams(-1,-1))
        // Pill above the dock that opens the app library.
        val search= label(a,"⌕  Buscar",12f).apply{gravity=Gravity.CENTER;background=round(0x35ffffff,px(18f).toFloat());setOnClickListener{library(a)}};root.addView(search,FrameLayout.LayoutParams(px(92f),px(29f),Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply{bottomMargin=px(133f)})
        // Touch start point for the library swipe. The handler returns true for every event so UP
        // keeps arriving. A move of more than px(65f) sideways in either direction, or more than
        // px(55f) downward, opens the library; upward swipes do nothing.
        var downX=0f;var downY=0f
        // A sideways or downward swipe on the home screen opens the app library
        root.setOnTouchListener{_,e->when(e.actionMasked){MotionEvent.ACTION_DOWN->{downX=e.x;downY=e.y};MotionEvent.ACTION_UP->if(abs(e.x-downX)>px(65f)||e.y-downY>px(55f))library(a)};true}}
    /**
     * Library page: the search box filters gridApps plus dockApps, sorted by name, with a
     * case-insensitive substring match, and fill rebuilds every row on each text change. An empty
     * query lists them all. The app added through hasAccess in home isn't in these lists, so it
     * never appears here.
     */
    fun library(a:Activity){HypePhone.openPageFresh({ a,page->page.addView(wallpaperView(a),FrameLayout.LayoutParams(-1,-1));val box=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(px(20f),px(15f),px(20f),0);setBackgroundColor(0x88232329.toInt())};val q= HypeEditText(a).apply{hint="Biblioteca de Apps";setTextColor(Color.WHITE);setHintTextColor(0xBBFFFFFF.toInt());setSingleLine(true);background=round(0x33ffffff,px(16f).toFloat());setPadding(px(14f),0,px(14f),0)};box.addView(q,LinearLayout.LayoutParams(-1,px(46f)));val scroll=ScrollView(a);val list=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL};scroll.addView(list);box.addView(scroll,LinearLayout.LayoutParams(-1,0,1f));fun fill(s:String){list.removeAllViews();(gridApps+dockApps).sorted().filter{it.contains(s,true)}.forEach{name->val row= LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(0,px(10f),0,px(10f));setOnClickListener{HypePhone.launchApp(name)};addView(ImageView(a).apply{setImageDrawable(icon(a,name)?: HypePhone.appIcon(a,name))},LinearLayout.LayoutParams(px(48f),px(48f)));addView(label(a,name,17f).apply{setPadding(px(14f),0,0,0)})};list.addView(row)}};fill("");q.addTextChangedListener(object:TextWatcher{override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){};override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){fill(s.toString())};override fun afterTextChanged(s:Editable?){}});page.addView(box,FrameLayout.LayoutParams(-1,-1))},0 to Color.BLACK,{HypePhone.home()})}

    /**
     * Three cases in order: with no account loaded yet (id 0 or below), only a loading label is
     * shown; if setup isn't finished, the setup flow is built; otherwise the normal lock screen is
     * built.
     */
    fun lock(a:Activity,scr:FrameLayout){if(HypePhone.accountId<=0){scr.setBackgroundColor(0xff101114.toInt());scr.addView(label(a,"Carregando telefone…",15f).apply{gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,-1));return};if(!HypePhoneSetup.done(a)){HypePhoneSetup.build(a,scr);return};HypePhoneLock.build(a,scr)}
    /**
     * The cover view's tag holds the last cover key, so the thumbnail reloads only when the key
     * changes, and a blank key clears the image. The play button's kind flips between pause and
     * play from the current state and is then redrawn.
     */
    internal fun refreshMusicControls(){musicCover?.get()?.let{view->val cover=HypePhoneSpotify.controlCover();if(view.tag!=cover){view.tag=cover;if(cover.isBlank())view.setImageDrawable(null)else HypePhoneYt.thumb(view,cover)}};musicTitle?.get()?.text=HypePhoneSpotify.controlTitle();musicArtist?.get()?.text=HypePhoneSpotify.controlArtist();musicPlay?.get()?.let{it.kind=if(HypePhoneSpotify.controlPlaying())"sp_pause" else "sp_play";it.invalidate()}}
    /**
     * Rebuilt from scratch on every call; toggles call controls(a) again so every control is
     * redrawn from the current settings.
     */
    fun controls(a:Activity){HypePhone.openControls({a,c->HypePhoneApps.setCurrentApp("controls");c.addView(blurredWallpaperView(a),FrameLayout.LayoutParams(-1,-1))
        val box=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(px(24f),px(24f),px(24f),px(20f));setBackgroundColor(0x9f1c1d24.toInt())}
        fun cell()=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;background=round(0x802c2e38.toInt(),px(28f).toFloat());setPadding(px(12f),px(12f),px(12f),px(12f))}
        // Puts two views side by side with equal weights, an 8px gap on each inner side and the
        // given height.
        fun pair(left:View,right:View,h:Float){box.addView(LinearLayout(a).apply{addView(left,LinearLayout.LayoutParams(0,px(h),1f).apply{rightMargin=px(8f)});addView(right,LinearLayout.LayoutParams(0,px(h),1f).apply{leftMargin=px(8f)})},LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=px(18f)})}
        // A radius of 999 makes the button fully round at these sizes; an active button fills with
        // its accent color, otherwise translucent white.
        fun button(kind:String,desc:String,active:Boolean=false,accent:Int=0xff007aff.toInt(),action:()->Unit)=FrameLayout(a).apply{contentDescription=desc;background=round(if(active)accent else 0x38ffffff,999f);addView(HypePhoneIcons.Icon(a,kind,Color.WHITE),FrameLayout.LayoutParams(px(25f),px(25f),Gravity.CENTER));setOnClickListener{action()}}
        // The airplane and mobile-network buttons both flip airplane mode, so they always show
        // opposite states. The speaker button is active when the profile is "normal" and switches
        // between "normal" and "silent". The bluetooth button is always drawn as active.
        val top=cell().apply{addView(GridLayout(a).apply{columnCount=2;for(view in listOf(button("airplane","Modo avião",HypePhoneSettings.airplane(),0xffff9500.toInt()){HypePhoneSettings.setAirplane(!HypePhoneSettings.airplane());controls(a)},button("wifi","Rede móvel",!HypePhoneSettings.airplane(),0xff34c759.toInt()){HypePhoneSettings.setAirplane(!HypePhoneSettings.airplane());controls(a)},button("bluetooth","Compartilhar contato",true){HypePhoneBt.open()},button("speaker","",HypePhoneSettings.profile()=="normal"){HypePhoneSettings.setProfile(if(HypePhoneSettings.profile()=="normal")"silent" else "normal");controls(a)}))addView(view,GridLayout.LayoutParams().apply{width=px(55f);height=px(55f);setMargins(px(5f),px(5f),px(5f),px(5f))})})}
        // Creating this cell re-registers the weak references for cover, title, artist and play
        // button, so refreshMusicControls always targets the newest panel. Each playback button
        // runs its action and then refreshes these views in place, without rebuilding the panel.
        fun music()=cell().apply{addView(LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;addView(ImageView(a).apply{scaleType=ImageView.ScaleType.CENTER_CROP;background=round(0xff494d58.toInt(),px(9f).toFloat());clipToOutline=true;musicCover=WeakReference(this);val cover=HypePhoneSpotify.controlCover();tag=cover;if(!cover.isBlank())HypePhoneYt.thumb(this,cover);setOnClickListener{HypePhone.launchApp("Spotify")}},LinearLayout.LayoutParams(px(45f),px(45f)).apply{rightMargin=px(9f)});addView(LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;addView(label(a,"Spotify",11f,0xcfffffff.toInt(),true));addView(label(a,"Agora tocando",9f,0x80ffffff.toInt()).apply{setPadding(0,px(3f),0,0)})},LinearLayout.LayoutParams(0,-2,1f))},LinearLayout.LayoutParams(-1,px(48f)));addView(label(a,HypePhoneSpotify.controlTitle(),15f,bold=true).apply{maxLines=1;ellipsize=TextUtils.TruncateAt.END;musicTitle=WeakReference(this);setPadding(0,px(10f),0,px(4f));setOnClickListener{HypePhone.launchApp("Spotify")}},LinearLayout.LayoutParams(-1,-2));addView(label(a,HypePhoneSpotify.controlArtist(),10f,0xbfffffff.toInt()).apply{maxLines=1;ellipsize=TextUtils.TruncateAt.END;musicArtist=WeakReference(this)},LinearLayout.LayoutParams(-1,-2));addView(LinearLayout(a).apply{gravity=Gravity.CENTER;isBaselineAligned=false;for((kind,action)in listOf<Pair<String,()->Unit>>("sp_prev" to {HypePhoneSpotify.controlPrev(a)},(if(HypePhoneSpotify.controlPlaying())"sp_pause" else "sp_play") to {HypePhoneSpotify.controlToggle(a)},"sp_next" to {HypePhoneSpotify.controlNext(a)})){addView(HypePhoneIcons.Icon(a,kind,Color.WHITE).apply{if(kind=="sp_play"||kind=="sp_pause")musicPlay=WeakReference(this);setPadding(px(10f),px(10f),px(10f),px(10f));contentDescription=when(kind){"sp_prev"->"Música anterior";"sp_next"->"Próxima música";else->"Reproduzir ou pausar"};setOnClickListener{action();refreshMusicControls()}},LinearLayout.LayoutParams(0,px(43f),1f))}})}
        // Connectivity grid and music cell share one 180-unit-high row.
        pair(top,music(),180f)
        // Vertical slider: the filled part grows from the bottom, value follows the touch height
        fun slider(parent:LinearLayout,name:String,kind:String,start:Int,min:Int,change:(Int)->Unit){parent.addView(object:View(a){val paint=Paint(Paint.ANTI_ALIAS_FLAG);val clip=Path();var progress=start.coerceIn(min,100);init{contentDescription="$name: $progress%";isClickable=true;isFocusable=true};override fun onDraw(c:Canvas){val w=width.toFloat();val h=height.toFloat();val r=px(26f).toFloat();clip.reset();clip.addRoundRect(0f,0f,w,h,r,r,Path.Direction.CW);val n=c.save();c.clipPath(clip);paint.color=0x80343743.toInt();paint.style=Paint.Style.FILL;c.drawRect(0f,0f,w,h,paint);val y=h*(1f-progress/100f);paint.color=0xfff5f6fa.toInt();c.drawRect(0f,y,w,h,paint);paint.color=if(y<px(40f))0xff5a5e6a.toInt() else 0xdfffffff.toInt();paint.textSize=px(14f).toFloat();paint.typeface=Typeface.create("sans-serif-medium",Typeface.NORMAL);paint.textAlign=Paint.Align.CENTER;c.drawText("$progress%",w/2,px(31f).toFloat(),paint);HypePhoneIcons.draw(c,paint,kind,if(progress>28)0xff555967.toInt() else Color.WHITE,true,w*.3f,h-px(49f),w*.4f,px(28f).toFloat());c.restoreToCount(n);paint.style=Paint.Style.STROKE;paint.strokeWidth=1f;paint.color=0x18ffffff;c.drawRoundRect(.5f,.5f,w-.5f,h-.5f,r,r,paint);paint.style=Paint.Style.FILL};override fun onTouchEvent(e:MotionEvent):Boolean{when(e.actionMasked){MotionEvent.ACTION_DOWN,MotionEvent.ACTION_MOVE,MotionEvent.ACTION_UP->{parent.requestDisallowInterceptTouchEvent(e.actionMasked!=MotionEvent.ACTION_UP);progress=((1-e.y/height)*100).toInt().coerceIn(min,100);change(progress);contentDescription="$name: $progress%";invalidate();if(e.actionMasked==MotionEvent.ACTION_UP)performClick();return true};MotionEvent.ACTION_CANCEL->{parent.requestDisallowInterceptTouchEvent(false);return true}};return false};override fun performClick():Boolean{super.performClick();return true}},LinearLayout.LayoutParams(0,-1,1f).apply{setMargins(px(5f),0,px(5f),0)})}
        // Three profile rows, with the one matching the current profile highlighted; tapping the
        // selected row resets the profile to "normal", and tapping another row sets its value.
        val profiles=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;for((k,title,value)in listOf(Triple("moon","Foco",""),Triple("vibrate","Vibrar","vibrate"),Triple("bell_off","Silencioso","silent"))){addView(LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;background=round(if(HypePhoneSettings.profile()==value)0x668080b0 else 0x66000000,px(24f).toFloat());setPadding(px(15f),0,px(8f),0);setOnClickListener{HypePhoneSettings.setProfile(if(HypePhoneSettings.profile()==value)"normal" else value);controls(a)};addView(HypePhoneIcons.Icon(a,k,Color.WHITE),LinearLayout.LayoutParams(px(23f),px(23f)));addView(label(a,title,14f).apply{setPadding(px(8f),0,0,0)})},LinearLayout.LayoutParams(-1,0,1f).apply{bottomMargin=px(8f)})}}
        // Slider value is (1 - touchY/height)*100, clamped to min..100: on a 300px slider a touch
        // at y 75 gives 75, and touches above the top give 100. Brightness can't go below 20;
        // volume can reach 0. While the finger is down, the slider asks its parent not to
        // intercept, so the landscape ScrollView doesn't steal the drag.
        pair(profiles,LinearLayout(a).apply{slider(this,"Brilho","",prefs(a).getInt("ios_brightness",100),20){prefs(a).edit().putInt("ios_brightness",it).apply();HypePhone.brightness(it)};slider(this,"Volume da mídia","speaker",HypePhoneSpotify.controlVolume(a),0){HypePhoneSpotify.setControlVolume(a,it)}},210f)
        // Row of four shortcut buttons, each launching the app named with it.
        box.addView(LinearLayout(a).apply{for((name,kind)in listOf("Relógio" to "clock","Calculadora" to "calculator","Câmera" to "camera","Ajustes" to "settings"))addView(button(kind,name){HypePhone.launchApp(name)},LinearLayout.LayoutParams(0,px(65f),1f).apply{setMargins(px(4f),0,px(4f),0)})})
        // When the screen is wider than it is tall, the panel is wrapped in a ScrollView, since it
        // may not fit the shorter height.
        if(HypePhone.sw>HypePhone.sh)c.addView(ScrollView(a).apply{isVerticalScrollBarEnabled=false;addView(box)},FrameLayout.LayoutParams(-1,-1)) else c.addView(box,FrameLayout.LayoutParams(-1,-1))},0 to Color.BLACK,HypePhone::home)}
}
