/*
 * Builds the frame of a job tablet panel on the shared root view and hands back the empty areas
 * for the caller to fill. create clears earlier content and derives `scale` from the root size
 * against a 1440×810 reference. It then stacks a header, a tab row that sends requests through
 * HypeServices, an empty workspace and a bottom action bar. The text, button and art helpers read
 * `scale`, so sizes follow the screen of the latest create call. art decodes bundled job images on
 * one background thread, merges repeated requests for the same image, and keeps results in a
 * memory-bounded cache.
 */
package com.zalvator.game.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

object HypeJobWorkTabletFrame256 {
  /**
   * workspace is the empty FrameLayout inside the shell; sidebar is a new LinearLayout with no
   * parent; actions is the right-hand group of the bottom bar.
   */
  data class Parts(val workspace: FrameLayout, val sidebar: LinearLayout, val width: Int, val actions: LinearLayout)
  const val ACCENT = 0xffc93d3d.toInt()
  const val DIM = 0xffb8b8bd.toInt()
  /**
   * 44 dp rounded up to pixels, independent of `scale`, so tap targets keep their size on small
   * screens; at density 2.75 this is 121.
   */
  private val touchHeight get() = ceil(44f*activity.resources.displayMetrics.density).toInt()
  /**
   * Each read goes through HypeServices, and `!!` throws if nothing is set there yet.
   */
  private val activity get() = HypeServices.activity!!
  private val root get() = HypeServices.root!!
  /**
   * Only create changes this; before the first call every helper uses 1.
   */
  private var scale = 1f

  /**
   * The floor of 1 keeps thin lines visible: at scale 0.45, px(1) gives 0.45, truncates to 0, and
   * becomes 1.
   */
  fun px(value: Int) = (value*scale).toInt().coerceAtLeast(1)
  /**
   * Takes the larger of the scaled size and 150 dp; at scale 0.5 and density 2 that is max(115,
   * 300) = 300.
   */
  fun cardWidth() = maxOf(px(230), (150f*activity.resources.displayMetrics.density).toInt())

  fun text(value: String, size: Float = 14f, color: Int = Color.WHITE, bold: Boolean = false) = TextView(activity).apply {
    text = value; setTextColor(color); includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL
    // Scaled size never drops below 12 px, so 14 at scale 0.5 (7 px) shows as 12 px.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, (size*scale).coerceAtLeast(12f))
    typeface = HypeOrgStyle.face(activity, bold)
    // Buttons are built bold, so they carry this tag as well.
    if (bold) tag = "org-heading"
  }

  fun background(fill: Int = 0xf2111412.toInt(), radius: Int = 8, line: Int = 0x33ffffff) = GradientDrawable().apply {
    setColor(fill); cornerRadius = 0f; setStroke(px(2), line)
  }

  fun button(
    title: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    compact: Boolean = false,
    action: () -> Unit,
  ): TextView = text(title, 17.25f, bold = true).apply {
    // Disabled buttons are drawn at half opacity.
    gravity = Gravity.CENTER; isFocusable = true; isEnabled = enabled; alpha = if (enabled) 1f else 0.5f
    minimumHeight = touchHeight
    background = background(if (primary) 0xff442623.toInt() else 0xe6090b0a.toInt(), 6, if (primary) ACCENT else 0x33ffffff).let {
      if (compact) {
        // Shrink the visible background vertically while keeping the full touch height
        val vertical = ((touchHeight - maxOf(px(32), ceil(textSize + px(8)).toInt())) / 2).coerceAtLeast(0)
        if (vertical > 0) InsetDrawable(it, 0, vertical, 0, vertical) else it
      } else it
    }
    // Compact buttons drop vertical padding so the label stays centred inside the inset
    // background.
    setPadding(px(12), if (compact) 0 else px(10), px(12), if (compact) 0 else px(10))
    // Clicks are ignored while HypeServices.waiting is set.
    setOnClickListener { if (!HypeServices.waiting && isEnabled) action() }
  }

  /**
   * Only these names are loaded; any other name yields an ImageView with no image.
   */
  private val images = setOf(
    "bs-cooker-v136.webp", "bs-delivery-v136.webp", "bs-cooker.png", "bs-delivery.png",
    "electrician-v142.webp", "mining.png", "gf-farmer.png", "gf-lumberjack.png",
    "sc-trashman.png", "butchery-fisherman.png", "tablet-wallpaper-v223.png",
  )
  /**
   * The limit is 6 MiB counted by each bitmap's allocated bytes, so eviction depends on memory
   * rather than entry count.
   */
  private val cache = object : LruCache<String, Bitmap>(6*1024*1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
  }
  /**
   * One thread decodes images in submission order; it is created on the first uncached request.
   */
  private val worker by lazy { Executors.newSingleThreadExecutor() }
  private val main = Handler(Looper.getMainLooper())
  /**
   * Maps an image name to the views waiting for its in-flight decode; it is read and changed in
   * art and in the posted result, so art must run on the main thread.
   */
  private val pending = linkedMapOf<String, MutableList<WeakReference<ImageView>>>()

  fun art(name: String, monochrome: Boolean = false) = ImageView(activity).apply {
    scaleType = ImageView.ScaleType.CENTER_CROP
    if (monochrome) colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    if (name in images) {
      // The tag lets the result handler skip views that were reused for another image.
      tag = name
      val view = WeakReference(this)
      cache.get(name)?.let { setImageBitmap(it); return@apply }
      // A load for this image is already running; queue this view for its result
      pending[name]?.let { entries ->
        entries.removeAll { it.get() == null }
        // At most 32 waiters per image; the oldest is dropped first.
        if (entries.size >= 32) entries.removeAt(0)
        entries.add(view)
        return@apply
      }
      pending[name] = mutableListOf(view)
      val assets = activity.applicationContext.assets
      worker.execute {
        val bitmap = runCatching {
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          assets.open("hud/jobs/$name").use { BitmapFactory.decodeStream(it, null, bounds) }
          // Sizes of zero or above 4096 fail the check; runCatching turns that, or any decode
          // error, into null.
          check(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
          var sample = 1
          // Doubles the sample until the long side fits 768: for 2000×1200, 2000 and 1000 are too
          // large, so sample becomes 4 (500).
          while (max(bounds.outWidth, bounds.outHeight)/sample > 768) sample *= 2
          // The stream is opened again because the bounds pass consumed the first one.
          assets.open("hud/jobs/$name").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
          }
        }.getOrNull()
        main.post {
          // Failed loads are not cached, so a later art call tries again.
          bitmap?.let { cache.put(name, it) }
          // Waiting views that are detached or retagged are left alone; the others receive the
          // bitmap, or null after a failure.
          pending.remove(name)?.forEach { ref -> ref.get()?.takeIf { it.isAttachedToWindow && it.tag == name }?.setImageBitmap(bitmap) }
        }
      }
    }
  }

  fun create(
    data: JSONObject,
    title: String,
    subtitle: String,
    image: String,
    tab: String,
    job: Int,
    working: Boolean = data.optInt("working") == 1,
    description: String = "",
  ): Parts {
    val root = root
    HypeRadialBackdrop.keepBehind(activity, root, 0x55000000)
    HypeRadialBackdrop.clearContent(root)
    root.setBackgroundColor(Color.TRANSPARENT)
    val metrics = activity.resources.displayMetrics
    // Before layout the root reports 0, so screen pixels are used instead.
    val rootWidth = root.width.takeIf { it > 0 } ?: metrics.widthPixels
    val rootHeight = root.height.takeIf { it > 0 } ?: metrics.heightPixels
    // For a 2400×1080 root: 2400/1440 = 1.67 and 1080/810 = 1.33, so scale is 1.33, clamped to
    // 0.45..1.5.
    scale = minOf(rootWidth/1440f, rootHeight/810f).coerceIn(0.45f, 1.5f)
    val width = (rootWidth * 0.94f).toInt()
    val container = FrameLayout(activity).apply {
      background = background(0xff343b35.toInt(), 28, 0); setPadding(px(5), px(5), px(5), px(5))
    }
    root.addView(container, FrameLayout.LayoutParams(width, (rootHeight * 0.94f).toInt(), Gravity.CENTER))
    val panel = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      background = background(0xf20d0f0e.toInt(), 24, 0); clipToOutline = true
      setPadding(px(8), px(8), px(8), px(8))
    }
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
    container.addView(panel, FrameLayout.LayoutParams(-1, -1))
    val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(px(16), px(6), px(16), px(6)) }
    val identity = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    identity.addView(text(title, 27f, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    identity.addView(text(subtitle, 15.75f, DIM).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
    header.addView(identity, LinearLayout.LayoutParams(0, -2, 1f))
    // The career card appears only when both keys are present.
    if (data.has("accountLevel") && data.has("accountXp")) {
      val career = HypeCareerProgress.from(data)
      val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
      card.addView(text(
        "Nível ${career.level}   ·   ${
          if (career.maximum) "Máximo" else "${career.earned} / ${career.needed} XP"
        }",
        13f, DIM,
      ).apply { maxLines = 1 })
      val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        // With max 1000, career.bar is read in thousandths of the bar.
        max = 1000; progress = career.bar; progressTintList = ColorStateList.valueOf(ACCENT)
      }
      card.addView(bar, LinearLayout.LayoutParams(-1, px(5)).apply { topMargin = px(8) })
      header.addView(card, LinearLayout.LayoutParams(-2, -2).apply {
        leftMargin = px(12); rightMargin = px(18)
      })
    }
    // The hint is shown only when the root is at least 700 dp wide.
    if (rootWidth / metrics.density >= 700f) header.addView(text("Para sair", 13f, DIM), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(12) })
    header.addView(button("SAIR") { }.apply {
      contentDescription = "Fechar painel de emprego"; setTextColor(0xff202124.toInt())
      background = background(0xfff8f8f8.toInt(), 4, 0x22000000)
      // This listener replaces the one set in button, so SAIR dismisses even while
      // HypeServices.waiting is set.
      setOnClickListener { HypeServices.dismiss() }
    }, LinearLayout.LayoutParams(-2, touchHeight))
    panel.addView(header, LinearLayout.LayoutParams(-1, maxOf(px(78), touchHeight + px(12))))
    panel.addView(LinearLayout(activity).apply { setPadding(px(16), px(14), px(16), px(2)) }.also { row ->
      fun tab(label: String, action: () -> Unit) {
        // The tab whose label matches `tab` is highlighted, and clicking it does nothing.
        val selected = label == tab
        row.addView(button(label) { }.apply {
          setTextColor(if (selected) Color.WHITE else DIM)
          background = background(if (selected) 0x33c93d3d else 0x00151416, 6, if (selected) 0x66c93d3d else 0)
          setOnClickListener { if (!HypeServices.waiting && !selected) action() }
        }, LinearLayout.LayoutParams(-2, touchHeight).apply { rightMargin = px(8) })
      }
      tab("Contrato") { HypeServices.send(1) }
      tab("Perfil") { HypeServices.send(5, job) }
      tab("Analytics") { HypeServices.send(6, job) }
      tab("Missões") { HypeServices.send(7, if (job == 9) 8 else job) }
    }, LinearLayout.LayoutParams(-1, touchHeight + px(16)))
    val workspaceShell = LinearLayout(activity).apply { setPadding(px(16), px(10), px(16), px(6)) }
    panel.addView(workspaceShell, LinearLayout.LayoutParams(-1, 0, 1f))
    val sidebar = LinearLayout(activity)
    // This FrameLayout is child 0, which create returns as the workspace.
    workspaceShell.addView(FrameLayout(activity), LinearLayout.LayoutParams(-1, -1))
    val actions = LinearLayout(activity).apply {
      gravity = Gravity.CENTER_VERTICAL; setPadding(px(16), px(8), px(16), 0)
    }
    panel.addView(actions, LinearLayout.LayoutParams(-1, touchHeight + px(8)))
    val current = data.optInt("current", -1)
    // Jobs 2 and 7 share one contract
    val differentContract = if (data.has("hired")) data.optInt("hired") != 1 else current != job &&
      (current !in listOf(2, 7) || job !in listOf(2, 7))
    val hired = !differentContract
    val contract = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    contract.addView(text(
      if (hired) "Contrato ativo · ${if (working) "Em serviço" else "Fora de serviço"}" else "Sem contrato",
      16.5f, bold = true,
    ))
    contract.addView(text(
      if (hired) "Seu histórico permanece ao encerrar o contrato."
      else "Escolha sua função para solicitar contratação.", 14.25f, DIM,
    ))
    actions.addView(contract, LinearLayout.LayoutParams(0, -2, 1f))
    val leftActions = LinearLayout(activity).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    actions.addView(leftActions, LinearLayout.LayoutParams(-2, -1))
    // Each create replaces the shared status view with a new empty label in the panel's last row.
    HypeServices.status = text("", 12f, DIM).apply { gravity = Gravity.CENTER }
    panel.addView(HypeServices.status, LinearLayout.LayoutParams(-1, px(22)))
    return Parts(workspaceShell.getChildAt(0) as FrameLayout, sidebar, width - px(58), leftActions)
  }

}
