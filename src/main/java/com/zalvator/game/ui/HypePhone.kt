/*
 * The in-game phone: one overlay at the right edge of the game screen holding the frame, the
 * island, the gesture bar and the screen. Pages are built in code by `(Activity, FrameLayout) -> Unit`
 * builders; the lock screen, home grid and control centre come from HypePhoneShell. Pushes from the
 * server (SAMP.phonePush) arrive in push() as {"action":A,"payload":{…}} and are routed to the apps.
 * The chat store (WhatsApp, SMS and Instagram DM chats), the account and its contacts live here.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

/**
 * Runs the phone as a singleton: ensure builds one overlay per activity, open and close slide it
 * in and out, and show swaps pages inside the screen frame while remembering the builder, colours,
 * back action and cache key so reopenApp and back can act on the page on screen. Pages built with
 * a key are kept in a small cache of up to 12 and reused unless a fresh build is asked for. Pushes
 * are marshalled to the main thread and dispatched by action name in route, where the chat actions
 * update the local chat, contact, block and status stores before the apps are told. A change of
 * account id wipes those stores and resets every app module.
 */
object HypePhone {
    /**
     * A message; url is a var because it is the one field that can change after the message is
     * parsed.
     */
    class Msg(val id: Int, val ts: Long, val text: String, val sender: Int, val senderName: String, val type: String, var url: String)
    /**
     * A conversation; app 1 chats are kept out of chatList and unreadChats and are listed by
     * dmList, while chatWith opens app 0 through HypePhoneWa and app 2 through HypePhoneMessages.
     */
    class Chat(val id: Int, val app: Int, var name: String, var phone: String, var profile: String, val isGroup: Boolean, val msgs: MutableList<Msg> = mutableListOf(), var unread: Int = 0)
    class Status(val id: Int, val ts: Long, val owner: Int, val name: String, val text: String, val url: String)

    /**
     * Main-thread handler used to route pushes that arrive on other threads and to remove toasts
     * after their delay.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Held weakly so a finished activity is not kept alive; activity() also rejects one that is
     * finishing.
     */
    private var act: WeakReference<Activity>? = null
    private var overlay: FrameLayout? = null
    private var screen: FrameLayout? = null
    private var content: FrameLayout? = null
    private var sheet: FrameLayout? = null
    private var dim: View? = null
    private var showing = false
    /**
     * True while the lock screen is shown; back and the home gestures do nothing while it is set.
     */
    private var locked = true
    /**
     * The builder, colours, back action and cache key of the page on screen, which reopenApp
     * reuses to rebuild it.
     */
    private var current: ((Activity, FrameLayout) -> Unit)? = null
    private var currentKey: String? = null
    private var currentColors: Pair<Int, Int> = -1 to -1
    private var backAction: (() -> Unit)? = null
    /**
     * Insertion-ordered, so the first key is the oldest page inserted and is the one evicted when
     * the cache goes above 12.
     */
    private val pageCache = LinkedHashMap<String, FrameLayout>()
    /**
     * A value of -1 means no pending zoom origin; appOrigin sets it, and the next newly built page
     * consumes it.
     */
    private var originX = -1f
    private var originY = -1f

    /**
     * Design-size defaults until measure runs in ensure.
     */
    var sw = 412; private set
    var sh = 924; private set
    val bottomGestureInset: Int get() = dpx(28f)
    val isDebugBuild: Boolean get() = com.zalvator.game.BuildConfig.DEBUG

    /**
     * Changing the account id in setAccount clears every store below.
     */
    var accountId = 0; private set
    var accountName = ""; private set
    var accountPhone = ""; private set
    val contacts = LinkedHashMap<String, String>()
    val blocked = LinkedHashSet<String>()
    val chats = ArrayList<Chat>()
    val statuses = ArrayList<Status>()
    val statusViewed = HashSet<Int>()
    /**
     * Keyed by the normalized number; draftFor removes the draft it returns, so each draft is read
     * once.
     */
    private val drafts = HashMap<String, String>()
    /**
     * Chats whose history was already requested, so ensureHistory asks the server at most once per
     * chat per account.
     */
    private val historyAsked = HashSet<Int>()
    /**
     * Set from the "more" field of loadData and chatsPage; true only when it equals 1.
     */
    @JvmField var chatsMore = false

    // ---------------------------------------------------------------- geometry and helpers
    private fun measure(a: Activity) { sw = HypePhoneShell.width(a) * 412 / 462; sh = HypePhoneShell.height(a) * 924 / 974 }
    fun dpx(v: Float): Int = HypePhoneShell.px(v)
    fun dpx(v: Int): Int = dpx(v.toFloat())
    fun rbg(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = radius }
    fun rbg(color: Int, radius: Int) = rbg(color, radius.toFloat())
    fun screenWidth(): Int = sw
    fun statusBarHeight(): Int = dpx(44f)
    /**
     * Returns null when no activity is held or it is finishing, so callers drop their work rather
     * than build on a dying activity.
     */
    fun activity(): Activity? = act?.get()?.takeIf { !it.isFinishing }

    /** Scales text sizes of a built tree (given in design dp) to the phone; tagged views already carry px. */
    internal fun fitText(v: View) {
        // Views tagged 0x7f0f0001 were already scaled or built in pixels, and paged views carry
        // their own sizes, so both are left alone and their children are not visited.
        if (v.getTag(0x7f0f0001) == true || v.getTag(com.zalvator.game.R.id.hypePaged) != null) return
        // textSize is in pixels, so it is divided by scaledDensity to get back the design size,
        // passed through dpx, and the tag is set so a cached page is never scaled twice.
        if (v is TextView) { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpx(v.textSize / v.resources.displayMetrics.scaledDensity).toFloat()); v.setTag(0x7f0f0001, true) }
        if (v is ViewGroup) for (i in 0 until v.childCount) fitText(v.getChildAt(i))
    }

    @JvmStatic fun appToast(msg: String) {
        if (msg.isBlank()) return
        val host = screen
        // When the phone is hidden or has no screen yet, a system toast is used instead.
        if (!showing || host == null) { activity()?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }; return }
        // The pill is tagged 0x7f0f0001 because its size is already in pixels.
        val t = TextView(host.context).apply { text = msg; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, dpx(13f).toFloat()); gravity = Gravity.CENTER; background = rbg(0xE0202228.toInt(), 999f); setPadding(dpx(16f), dpx(9f), dpx(16f), dpx(9f)); setTag(0x7f0f0001, true) }
        host.addView(t, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dpx(70f); leftMargin = dpx(20f); rightMargin = dpx(20f) })
        // The pill is removed after 2.2 seconds; the parent check makes this a no-op if the screen
        // was rebuilt first.
        ui.postDelayed({ (t.parent as? ViewGroup)?.removeView(t) }, 2200)
    }

    private val assetCache = HashMap<String, Drawable?>()
    /**
     * getOrPut also stores a null result, so a missing picture is looked up once per path, not on
     * every draw.
     */
    fun asset(a: Activity, path: String): Drawable? = assetCache.getOrPut(path) {
        // A path without a dot tries .webp, then .png, then the bare name, all under
        // assets/hypephone/.
        val names = if (path.contains('.')) listOf(path) else listOf("$path.webp", "$path.png", path)
        names.firstNotNullOfOrNull { n -> runCatching { a.assets.open("hypephone/$n").use { android.graphics.BitmapFactory.decodeStream(it) } }.getOrNull()?.let { BitmapDrawable(a.resources, it) } }
    }

    private val appColors = mapOf("WhatsApp" to 0xFF25D366.toInt(), "iFood" to 0xFFEA1D2C.toInt(), "Uber" to 0xFF000000.toInt(), "Spotify" to 0xFF1DB954.toInt(), "Instagram" to 0xFFC13584.toInt(), "Marketplace" to 0xFF1877F2.toInt(), "Chamados" to 0xFFD93025.toInt(), "Mensagens" to 0xFF34C759.toInt())
    /** App icon: its picture under hypephone/apps/ when there is one, else a plain tile with the initial. */
    fun appIcon(a: Activity, name: String): Drawable? = asset(a, "apps/" + name.lowercase().replace(" ", "")) ?: HypePhoneShell.icon(a, name) ?: object : Drawable() {
        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        // The corner radius is 22% of the width and the initial is 48% of the height, nudged down
        // by a third of the text size to sit near the vertical centre; names missing from
        // appColors get a grey tile.
        override fun draw(c: android.graphics.Canvas) { val b = bounds; p.color = appColors[name] ?: 0xFF5E6470.toInt(); c.drawRoundRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), b.width() * .22f, b.width() * .22f, p); p.color = Color.WHITE; p.textSize = b.height() * .48f; p.textAlign = android.graphics.Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD; c.drawText(name.take(1).uppercase(), b.exactCenterX(), b.exactCenterY() + p.textSize * .35f, p) }
        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { p.colorFilter = cf }
        @Deprecated("Deprecated in Java") override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }

    /**
     * A contact's photo is taken from the first status with that name and a URL, or is empty.
     */
    fun avatarUrl(name: String): String = statuses.firstOrNull { it.name == name && it.url.isNotEmpty() }?.url ?: ""
    fun avatarView(a: Activity, name: String, size: Int): View = TextView(a).apply {
        // Underscores count as spaces and at most two words give initials, so "x_y z" gives "XY";
        // a blank name gives "#".
        val initials = name.replace('_', ' ').split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercaseChar().toString() }.ifEmpty { "#" }
        text = initials; gravity = Gravity.CENTER; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .38f); setTag(0x7f0f0001, true)
        val palette = intArrayOf(0xFF5856D6.toInt(), 0xFF34C759.toInt(), 0xFFFF9500.toInt(), 0xFF007AFF.toInt(), 0xFFFF2D55.toInt(), 0xFF8E8E93.toInt())
        // floorMod keeps a negative hashCode in range, and the same name always gets the same
        // colour.
        background = rbg(palette[Math.floorMod(name.hashCode(), palette.size)], 999f)
    }
    /** Photo avatar: the fallback stays until the https photo loads over it. */
    fun photoAvatar(a: Activity, fallback: View, url: String): View {
        // Only https URLs are loaded; any other value returns the fallback view itself, without a
        // wrapper.
        if (!url.startsWith("https://")) return fallback
        val box = FrameLayout(a); box.addView(fallback, FrameLayout.LayoutParams(-1, -1))
        val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; outlineProvider = object : ViewOutlineProvider() { override fun getOutline(v: View, o: Outline) { o.setOval(0, 0, v.width, v.height) } }; clipToOutline = true }
        box.addView(iv, FrameLayout.LayoutParams(-1, -1)); HypePhoneApi.image(iv, url); return box
    }

    // ---------------------------------------------------------------- phone numbers and people
    fun normPhone(s: String): String = s.filter { it.isDigit() }
    /**
     * Valid numbers have 9 digits, or 7 digits starting with 55, the form phoneOf produces.
     */
    fun validPhone(s: String): Boolean = normPhone(s).let { it.length == 9 || (it.length == 7 && it.startsWith("55")) }
    /**
     * Nine digits are shown split five and four, so 123456789 becomes 12345-6789; anything else is
     * returned as given.
     */
    fun fmtPhone(s: String): String { val d = normPhone(s); return if (d.length == 9) d.substring(0, 5) + "-" + d.substring(5) else s }
    /**
     * The account id is zero-padded to five digits after 55, so account 42 gives 5500042.
     */
    fun phoneOf(acc: Int): String = "55" + acc.toString().padStart(5, '0')
    /**
     * A saved contact name wins; otherwise the profile name with underscores as spaces, then the
     * formatted number.
     */
    fun displayName(phone: String, profile: String): String = contacts[phone] ?: profile.replace('_', ' ').ifEmpty { fmtPhone(phone) }

    fun saveContact(a: Activity, phone: String, name: String) {
        val p = normPhone(phone)
        // The number is normalized before checking, so dashes or spaces in the input do not make
        // it invalid.
        if (!validPhone(p)) { appToast("Número inválido"); return }
        // With no name, a sheet asks for one and calls saveContact again with it; a blank entry
        // only shows a toast.
        if (name.isBlank()) {
            val field = HypeEditText(a).apply { hint = "Nome"; setSingleLine(true) }
            HypeSheet.Builder(a).setTitle("Salvar contato").setMessage(fmtPhone(p)).setView(field).setPositiveButton("Salvar") { _, _ -> val n = field.text.toString().trim(); if (n.isNotBlank()) saveContact(a, p, n) else appToast("Informe um nome") }.setNegativeButton("Cancelar", null).show()
            return
        }
        // The name is cut to 40 characters and stored locally before the server is told, whatever
        // the server later replies.
        contacts[p] = name.take(40)
        PhoneBridge.phoneAction(1, PhoneBridge.WA_ADDCONTACT, 0, p, name.take(40))
        appToast("Contato salvo"); if (isOpen()) reopenApp()
    }
    fun askBlock(a: Activity, phone: String) {
        // The same sheet blocks or unblocks, depending on whether the number is in blocked now.
        val block = phone !in blocked
        HypeSheet.Builder(a).setTitle(if (block) "Bloquear ${displayName(phone, "")}?" else "Desbloquear ${displayName(phone, "")}?").setNegativeButton("Cancelar", null).setPositiveButton(if (block) "Bloquear" else "Desbloquear") { _, _ ->
            if (PhoneBridge.phoneAction(1, PhoneBridge.WA_BLOCK, if (block) 1 else 0, phone, "")) { if (block) blocked.add(phone) else blocked.remove(phone); if (isOpen()) reopenApp() }
        }.show()
    }

    // ---------------------------------------------------------------- chats
    fun chatList(): List<Chat> = chats.filter { it.app != 1 }.sortedByDescending { c -> c.msgs.maxOfOrNull { it.ts } ?: 0L }
    internal fun dmList(): List<Chat> = chats.filter { it.app == 1 }
    fun chatById(id: Int): Chat? = chats.firstOrNull { it.id == id }
    fun chatName(id: Int): String = chatById(id)?.let { if (it.isGroup) it.name else displayName(it.phone, it.profile.ifEmpty { it.name }) } ?: "Conversa"
    fun unreadChats(): Int = chats.count { it.app != 1 && it.unread > 0 }
    /**
     * HashSet.add returns false for a chat already asked, so the history request is sent once per
     * chat.
     */
    fun ensureHistory(chatId: Int) { if (historyAsked.add(chatId)) PhoneBridge.phoneAction(1, 6, chatId, "", "") }
    fun setDraftFor(phone: String, text: String) { drafts[normPhone(phone)] = text }
    fun draftFor(phone: String): String? = drafts.remove(normPhone(phone))
    /** Opens the conversation with this number: WhatsApp (app 0) or SMS (app 2); the server creates it when new. */
    fun chatWith(phone: String, app: Int = 0) {
        val p = normPhone(phone)
        // Only one-to-one chats of the same app match; groups are never reused for a number.
        val c = chats.firstOrNull { !it.isGroup && it.app == app && it.phone == p }
        if (c != null) { if (app == 2) HypePhoneMessages.open(c.id) else HypePhoneWa.openChat(c.id); return }
        // With no chat yet, the number and app are remembered so the messageSent or receiveMessage
        // push that brings the new chat can open it.
        pendingChat = p to app
        PhoneBridge.phoneAction(1, PhoneBridge.WA_CHATPHONE, app, p, "")
    }
    private var pendingChat: Pair<String, Int>? = null
    /**
     * The current chat count is sent as the offset of the next page.
     */
    private fun askMoreChats() { PhoneBridge.phoneAction(1, 25, chats.size, "", "") }

    private fun parseMsg(m: JSONObject) = Msg(m.optInt("id"), m.optLong("ts"), m.optString("text"), m.optInt("sender"), m.optString("senderName"), m.optString("type"), m.optString("url"))
    /**
     * Incoming chats are merged, not appended blindly: id 0 is skipped, an existing chat keeps its
     * messages and unread count unless the push sends one, and the new object replaces the old at
     * the same index.
     */
    private fun parseChats(arr: JSONArray) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id"); if (id == 0) continue
            val old = chatById(id)
            val c = Chat(id, o.optInt("app"), o.optString("name"), o.optString("phone"), o.optString("profile"), o.optBoolean("group"), old?.msgs ?: mutableListOf(), o.optInt("unread", old?.unread ?: 0))
            o.optJSONArray("messages")?.let { ms -> for (j in 0 until ms.length()) ms.optJSONObject(j)?.let { m -> addMsg(c, parseMsg(m)) } }
            if (old != null) chats[chats.indexOf(old)] = c else chats.add(c)
        }
    }
    /**
     * A known message id is replaced in place; a new one is appended and the list is re-sorted by
     * timestamp, so out-of-order pushes still read oldest to newest.
     */
    private fun addMsg(c: Chat, m: Msg) { val i = c.msgs.indexOfFirst { it.id == m.id }; if (i >= 0) c.msgs[i] = m else { c.msgs.add(m); c.msgs.sortBy { it.ts } } }
    private fun parseStatuses(arr: JSONArray?) {
        // A missing array leaves the list untouched; a present one, even empty, replaces all
        // statuses.
        arr ?: return; statuses.clear()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { statuses.add(Status(it.optInt("id"), it.optLong("ts"), it.optInt("owner"), it.optString("name"), it.optString("text"), it.optString("url"))) }
    }

    // ---------------------------------------------------------------- media
    private fun mediaDir(a: Activity) = File(a.filesDir, "hypephone_photos/$accountId")
    fun photos(a: Activity): List<File> = mediaDir(a).listFiles { f -> f.isFile && f.name.endsWith(".jpg") }?.sortedWith(PhotoNameDescending()) ?: emptyList()
    fun videos(a: Activity): List<File> = mediaDir(a).listFiles { f -> f.isFile && f.name.endsWith(".mp4") }?.sortedWith(VideoNameDescending()) ?: emptyList()
    /**
     * Only the gallery is redrawn, since other apps do not show local media.
     */
    fun localMediaChanged() { if (isOpen() && HypePhoneApps.currentApp == "gallery") reopenApp() }

    // ---------------------------------------------------------------- showing and hiding
    @JvmStatic fun isShowing(): Boolean = showing
    fun isOpen(): Boolean = showing
    fun isLockScreen(): Boolean = showing && locked
    internal fun screenHost(): FrameLayout? = screen
    fun screenView(): FrameLayout? = content
    val sheetHost: FrameLayout? get() = sheet

    /** Builds the phone hidden, so the first open only animates. */
    @JvmStatic fun preload(a: Activity) { ensure(a) }

    private fun ensure(a: Activity): FrameLayout {
        // The overlay is reused only for the same activity while still attached; otherwise the
        // whole phone is rebuilt.
        overlay?.let { if (act?.get() === a && it.parent != null) return it }
        act = WeakReference(a); measure(a)
        // The root starts hidden and not clickable, so the game under it gets touches until open.
        val root = FrameLayout(a).apply { visibility = View.GONE; isClickable = false }
        val w = HypePhoneShell.width(a); val h = HypePhoneShell.height(a); val inset = HypePhoneShell.inset(a)
        val phone = FrameLayout(a).apply { isClickable = true }
        // The screen clips to a rounded rectangle whose radius is 59/412 of its width, 59 px at a
        // width of 412.
        val scr = FrameLayout(a).apply { setBackgroundColor(Color.BLACK); outlineProvider = object : ViewOutlineProvider() { override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, v.width * 59f / 412f) } }; clipToOutline = true }
        val page = FrameLayout(a); scr.addView(page, FrameLayout.LayoutParams(-1, -1))
        // Left-edge swipe (or a click on it) runs the open page's back action
        var edgeX = 0f
        // A 14 px strip on the left edge: a rightward drag of more than dpx(50) runs back, and a
        // touch released within 200 ms counts as a click, which also runs back.
        scr.addView(View(a).apply { contentDescription = "Voltar"; setOnClickListener { back() }; setOnTouchListener { v, e -> when (e.actionMasked) { android.view.MotionEvent.ACTION_DOWN -> edgeX = e.rawX; android.view.MotionEvent.ACTION_UP -> if (e.rawX - edgeX > dpx(50f)) back() else if (e.eventTime - e.downTime < 200) v.performClick() }; true } }, FrameLayout.LayoutParams(dpx(14f), -1, Gravity.START))
        // The sheet layer sits above the page, so sheets cover it; show empties it on every page
        // change.
        val sh = FrameLayout(a); scr.addView(sh, FrameLayout.LayoutParams(-1, -1))
        // Home and control-centre gestures do nothing on the lock screen; screenshot works in any
        // state.
        scr.addView(HypePhoneShell.homeGesture(a, { if (!locked) home() }, { if (!locked) HypePhoneShell.controls(a) }, { screenshot(a) }), FrameLayout.LayoutParams(-1, dpx(30f), Gravity.BOTTOM))
        phone.addView(scr, FrameLayout.LayoutParams(w - 2 * inset, h - 2 * inset).apply { setMargins(inset, inset, inset, inset) })
        phone.addView(HypePhoneShell.Frame(a), FrameLayout.LayoutParams(w, h))
        HypePhoneShell.addIsland(a, phone)
        root.addView(phone, FrameLayout.LayoutParams(w, h, Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = HypePhoneShell.right(a) })
        (overlay?.parent as? ViewGroup)?.removeView(overlay)
        a.addContentView(root, ViewGroup.LayoutParams(-1, -1))
        // Cached pages were built for the old activity, so the cache is emptied along with the
        // view references.
        overlay = root; screen = scr; content = page; sheet = sh; pageCache.clear(); dim = phone; showing = false
        return root
    }

    @JvmStatic fun open(a: Activity) {
        val root = ensure(a)
        // open does nothing when already showing, so repeated calls do not restart the animation
        // or re-lock.
        if (showing) return
        showing = true; locked = true; root.visibility = View.VISIBLE; root.bringToFront()
        // The phone starts off-screen to the right, by its width or sw, whichever is larger, and
        // slides to 0 in 260 ms.
        dim?.let { it.translationX = it.width.toFloat().coerceAtLeast(sw.toFloat()); it.animate().translationX(0f).setInterpolator(HypePhoneShell.easing).setDuration(260).start() }
        PhoneBridge.phoneAction(0, PhoneBridge.SYS_OPENED, 0, "", ""); PhoneBridge.nativeSetPhoneOpen(true)
        // During an incoming, calling or active call the phone skips the lock screen and shows the
        // call.
        if (HypePhoneCalls.state == "incoming" || HypePhoneCalls.state == "active" || HypePhoneCalls.state == "calling") { locked = false; showCall() } else relock()
    }

    @JvmStatic fun close() {
        if (!showing) return
        // showing is cleared first, so the end action below can tell whether the phone was opened
        // again during the slide-out.
        showing = false; HypePhoneLoading.cancel(); HypePhoneGov.onLeave(); HypePhoneApps.setCurrentApp("")
        val root = overlay
        // The root is hidden at the end of the 200 ms slide only if the phone is still closed;
        // without the phone view it is hidden at once.
        dim?.animate()?.translationX(sw.toFloat())?.setDuration(200)?.withEndAction { if (!showing) root?.visibility = View.GONE }?.start() ?: run { root?.visibility = View.GONE }
        PhoneBridge.phoneAction(0, PhoneBridge.SYS_CLOSED, 0, "", ""); PhoneBridge.nativeSetPhoneOpen(false)
    }

    @JvmStatic fun onHostResume(a: Activity) { act = WeakReference(a); HypePhoneCalls.resume(a); HypePhoneClock.hostResume(a) }
    @JvmStatic fun onHostPause() { HypePhoneCalls.pause(); HypePhoneClock.hostPause() }
    /**
     * The home screen is redrawn only when access changed and the unlocked phone is on the home
     * screen, with no app open.
     */
    @JvmStatic fun setPoliceAccess(on: Boolean) { val was = HypePhonePolice.hasAccess; HypePhonePolice.hasAccess = on; if (!on) HypePhonePolice.resetOperations(); if (was != on && showing && HypePhoneApps.currentApp.isEmpty() && !locked) home() }
    /**
     * Opens the phone if needed and skips the lock screen to go straight to the police app.
     */
    fun openPolice(a: Activity) { if (!showing) open(a); locked = false; launchApp("Polícia") }

    private fun screenshot(a: Activity) {
        val v = screen ?: return
        // Before the first layout the screen has no size, and no capture is taken.
        if (v.width <= 0) return
        val bmp = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        val dir = mediaDir(a).apply { mkdirs() }
        // A millisecond time plus a random UUID names the file, so two captures never collide; the
        // .jpg suffix is what photos() lists.
        runCatching { File(dir, "ph_${System.currentTimeMillis()}_${java.util.UUID.randomUUID()}.jpg").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) } }
            .onSuccess { appToast("Captura salva na Galeria") }.onFailure { appToast("Não foi possível salvar a captura") }
    }

    // ---------------------------------------------------------------- pages
    private fun show(build: (Activity, FrameLayout) -> Unit, colors: Pair<Int, Int>, back: (() -> Unit)?, key: String?, fresh: Boolean) {
        // Steps: stop videos, clear sheets, record the page state, then reuse a cached page or
        // build a new one, and attach it.
        val a = activity() ?: return
        val host = content ?: return
        HypePhoneMedia.stopVideos()
        sheet?.removeAllViews()
        current = build; currentColors = colors; backAction = back; currentKey = key
        host.removeAllViews()
        // The cache is used only with a key and when a fresh build was not asked for.
        val cached = if (key != null && !fresh) pageCache[key] else null
        val page = cached ?: FrameLayout(a).also { p ->
            if (colors.second != 0) p.setBackgroundColor(colors.second)
            // A builder that throws is logged and replaced by an error text, so one broken app
            // does not take the phone down.
            runCatching { build(a, p) }.onFailure { android.util.Log.w("HypePhone", "page failed", it); p.addView(TextView(a).apply { text = "Não foi possível abrir"; gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1)) }
            // Text scaling runs only on newly built pages; cached ones were scaled when built.
            fitText(p)
            // Above 12 entries the oldest inserted key is evicted; reuse does not move a page to
            // the end.
            if (key != null) { pageCache[key] = p; while (pageCache.size > 12) pageCache.remove(pageCache.keys.first()) }
        }
        (page.parent as? ViewGroup)?.removeView(page)
        host.addView(page, FrameLayout.LayoutParams(-1, -1))
        // The zoom from the tapped icon plays only for a newly built page and only once, since the
        // origin is reset after use.
        if (originX >= 0 && cached == null) { page.pivotX = originX; page.pivotY = originY; page.scaleX = .2f; page.scaleY = .2f; page.alpha = 0f; page.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(220).setInterpolator(HypePhoneShell.easing).start(); originX = -1f }
    }
    /**
     * The base of all page openers: it always unlocks and rebuilds, with no cache key, and back
     * defaults to home.
     */
    fun openPageFresh(build: (Activity, FrameLayout) -> Unit, colors: Pair<Int, Int> = -1 to -1, back: (() -> Unit)? = { home() }) { locked = false; show(build, colors, back, null, true) }
    fun openPage(build: (Activity, FrameLayout) -> Unit, colors: Pair<Int, Int> = -1 to -1, back: (() -> Unit)? = { home() }) = openPageFresh(build, colors, back)
    /**
     * Cached app pages are keyed with the prefix "app:", which invalidatePageCache can match.
     */
    fun openPageCached(build: (Activity, FrameLayout) -> Unit, colors: Pair<Int, Int>, key: String, back: (() -> Unit)?) { locked = false; show(build, colors, back, "app:$key", false) }
    fun openBuilder(build: (Activity, FrameLayout) -> Unit) = openPageFresh(build)
    fun openBuilder(key: String, build: (Activity, FrameLayout) -> Unit) { locked = false; show(build, -1 to -1, { home() }, "app:$key", false) }
    fun openBuilderFresh(key: String, build: (Activity, FrameLayout) -> Unit) { locked = false; show(build, -1 to -1, { home() }, "app:$key", true) }
    /**
     * The control centre is built fresh and slides down from one screen height above.
     */
    fun openControls(build: (Activity, FrameLayout) -> Unit, colors: Pair<Int, Int>, back: () -> Unit) { locked = false; show(build, colors, back, null, true); content?.getChildAt(0)?.let { it.translationY = -sh.toFloat(); it.animate().translationY(0f).setDuration(240).start() } }
    /**
     * The cache entry is dropped and the page rebuilt with its stored builder, colours and back
     * action, so current data shows.
     */
    internal fun reopenApp() { val b = current ?: return; currentKey?.let { pageCache.remove(it) }; show(b, currentColors, backAction, currentKey, true) }
    internal fun invalidatePageCache(prefix: String) { pageCache.keys.filter { it.startsWith(prefix) }.forEach { pageCache.remove(it) } }
    /**
     * Back is ignored on the lock screen or when hidden; a page with no back action falls back to
     * home.
     */
    private fun back() { if (locked || !showing) return; val b = backAction; if (b != null) b() else if (current != null) home() }
    fun appOrigin(x: Float, y: Float) { originX = x; originY = y }
    /**
     * The level is clamped to 20..100 and darkens the screen with a black foreground of alpha (100
     * − level) × 2.2, so 20 gives 176 and 100 gives 0.
     */
    fun brightness(v: Int) { dim?.alpha = 1f; screen?.foreground = android.graphics.drawable.ColorDrawable(Color.argb(((100 - v.coerceIn(20, 100)) * 2.2f).toInt(), 0, 0, 0)) }

    fun home() {
        if (!showing) return
        // Going home also closes the current app's state: the app name is cleared, the Gov app is
        // left and any splash is cancelled.
        locked = false; HypePhoneApps.setCurrentApp(""); HypePhoneGov.onLeave(); HypePhoneLoading.cancel()
        show({ a, p -> HypePhoneShell.home(a, p) }, 0 to Color.BLACK, null, null, true)
        // A saved brightness below 100 is applied again, since home rebuilds the screen.
        activity()?.let { a -> HypePhoneShell.prefs(a).getInt("ios_brightness", 100).let { if (it < 100) brightness(it) } }
    }
    fun goHome() = home()
    /** Redraws the lock screen (or the setup step under it). */
    fun relock() { if (!showing) return; locked = true; HypePhoneApps.setCurrentApp(""); show({ a, p -> HypePhoneShell.lock(a, p) }, 0 to Color.BLACK, null, null, true) }
    /**
     * Called when the lock screen is passed; it clears the lock and shows home.
     */
    internal fun unlocked() { locked = false; home() }
    /**
     * The call screen has home as its back action.
     */
    fun showCall() { if (!showing) return; locked = false; HypePhoneApps.setCurrentApp("call"); show({ a, p -> HypePhoneRing.buildCallScreen(a, p) }, 0 to Color.BLACK, { home() }, null, true) }
    fun messages() { launchApp("WhatsApp") }
    fun notifications() { openPageFresh({ a, p -> HypePhoneNotify.build(a, p) }, -1 to -1) }
    fun camera() { launchApp("Câmera") }
    fun waCalls(a: Activity, scr: FrameLayout) = HypePhoneWa.calls(a, scr)

    /** Opens an app by its home-screen name. */
    fun launchApp(name: String) {
        // Without a live activity nothing opens; otherwise the phone is opened and unlocked first.
        val a = activity() ?: return
        if (!showing) open(a)
        locked = false
        // Apps that load over HTTP keep the splash until HypePhoneApi's first reply (HypePhoneLoading.done).
        val waits = name in setOf("Instagram", "Marketplace")
        // The dialler and the 190 app open with no splash.
        if (name != "Telefone" && name != "190") HypePhoneLoading.begin(a, name, waits)
        // Each branch sets the current app name used by pushes and refreshes, then opens the app's
        // page; an unknown name cancels the splash and shows a toast.
        when (name) {
            "Telefone" -> { HypePhoneApps.setCurrentApp("discador"); openPageFresh({ a, p -> HypePhoneCallScreenReference(HypePhoneRing).invoke(a, p) }, -1 to -1) }
            "WhatsApp" -> HypePhoneWa.open()
            "Mensagens" -> HypePhoneMessages.open()
            "E-mail" -> HypePhoneMail.open()
            "Relógio", "Calendário", "Contatos", "Lembretes" -> HypePhoneUtilities.open(name)
            "Notas" -> { HypePhoneApps.setCurrentApp("notas"); openPageFresh(HypePhoneUtilities::notes, 0xFFF2F2F7.toInt() to 0xFFF2F2F7.toInt()) }
            "Calculadora" -> { HypePhoneApps.setCurrentApp("calc"); openPageFresh(HypePhoneUtilities::calculator, 0 to Color.BLACK) }
            "Play Store" -> { HypePhoneApps.setCurrentApp("playstore"); openPageFresh(HypePhoneUtilities::store, -1 to -1) }
            "Mapa" -> HypePhoneMaps.open()
            "Câmera" -> { HypePhoneApps.setCurrentApp("camera"); openPageFresh(HypePhoneApps::cameraPage, 0 to Color.BLACK) }
            "Galeria" -> { HypePhoneApps.setCurrentApp("gallery"); openPageFresh(HypePhoneApps::gallery, -1 to -1) }
            "Banco" -> { HypePhoneApps.setCurrentApp("bank"); HypePhoneApps.requestBank(); openPageFresh(HypePhoneApps::bank, 0xFF0B6E4F.toInt() to 0xFFF2F4F3.toInt()) }
            "Gov" -> HypePhoneGov.open()
            "190" -> { HypePhoneApps.setCurrentApp("chamados"); HypePhoneServices.prepare("policia"); openPageFresh(HypePhoneServices::build, -1 to -1) }
            "Chamados" -> { HypePhoneApps.setCurrentApp("chamados"); openPageFresh(HypePhoneServices::build, -1 to -1) }
            "Polícia" -> { HypePhoneApps.setCurrentApp("police-operations"); openPageFresh(HypePhonePolice::operations, 0 to 0xFF0E1624.toInt()) }
            "Ajustes" -> { HypePhoneApps.setCurrentApp("ajustes"); openPageFresh(HypePhoneSettings::build, 0xFFF2F2F7.toInt() to 0xFFF2F2F7.toInt()) }
            "Deep Web" -> HypePhoneDeepWeb.open()
            "iFood" -> { HypePhoneApps.setCurrentApp("ifood"); openPageFresh(HypePhoneFood::open, -1 to -1) }
            "Uber" -> { HypePhoneApps.setCurrentApp("uber"); openPageFresh(HypePhoneUber::build, -1 to -1) }
            "Marketplace" -> openPageFresh(HypePhoneMarket::open, -1 to -1)
            "Spotify" -> { HypePhoneApps.setCurrentApp("spotify"); HypePhoneSpotify.page("home") }
            "Instagram" -> { HypePhoneApps.setCurrentApp("insta"); HypePhoneInsta.page("home") }
            else -> { HypePhoneLoading.cancel(); appToast("App indisponível") }
        }
    }

    // ---------------------------------------------------------------- account
    private fun setAccount(id: Int, name: String, phone: String) {
        // Only a change of id wipes the stores and resets the app modules; the same id only
        // updates name and phone.
        if (id != accountId) {
            accountId = id; chats.clear(); statuses.clear(); statusViewed.clear(); contacts.clear(); blocked.clear(); drafts.clear(); historyAsked.clear(); pageCache.clear()
            HypePhoneGov.resetAccount(); HypePhoneMail.reset(); HypePhoneMessages.resetAccount(); HypePhonePolice.reset(); HypePhonePolice.resetOperations(); HypePhoneServices.resetAccount()
            HypePhoneDeepWeb.resetAccount(); HypePhoneFamily.resetAccount(); HypePhoneFood.resetAccount(); HypePhoneMarket.resetAccount(); HypePhoneUber.resetAccount()
            HypePhoneApps.resetAccount(); HypePhoneWa.resetAccount(); HypePhoneRing.stopAll(); HypePhoneNotify.clear()
            // Reminders and the clock are restarted only when an activity is available.
            activity()?.let { HypePhoneReminders.start(); HypePhoneClock.start(it) }
        }
        accountName = name; accountPhone = phone
        // The lock screen is redrawn so it shows the new name and phone.
        if (showing && locked) relock()
    }

    // ---------------------------------------------------------------- pushes
    /** Routes a server push {"action":A,"payload":{…}} to the app that handles it. */
    @JvmStatic fun push(json: String?) {
        if (json == null) return
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        val action = o.optString("action"); val p = o.optJSONObject("payload") ?: JSONObject()
        // Pushes from other threads are reposted to the main thread, because route touches views
        // and the stores.
        if (Looper.myLooper() != Looper.getMainLooper()) { ui.post { route(action, p) }; return }
        route(action, p)
    }

    /**
     * The first matching branch wins, so order matters: "statusList" and the three waMoney actions
     * must be caught before the generic "wa" prefix, and "fdClub" and "fdResult" before the "fd"
     * prefix.
     */
    private fun route(action: String, p: JSONObject) {
        val a = activity()
        when {
            action == "account" -> setAccount(p.optInt("id"), p.optString("name"), p.optString("phone"))
            // Chat pushes update the local store first, then the SMS and WhatsApp apps; a push
            // whose chatId is an app 1 chat also refreshes the Instagram DMs.
            action in setOf("loadData", "history", "messageSent", "receiveMessage", "messageDeleted", "chatsPage") -> { chatPush(action, p); HypePhoneMessages.onPush(action, p); HypePhoneWa.onPush(action, p); if (chatById(p.optInt("chatId"))?.app == 1) HypeInstaDmRefresh.handle() }
            // Contacts are replaced as a whole, and an open unlocked page is rebuilt to show the
            // new names.
            action == "contacts" -> { contacts.clear(); p.optJSONArray("items")?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let { c -> contacts[c.optString("phone")] = c.optString("name") } }; if (showing && !locked) reopenApp() }
            action == "blocked" -> { blocked.clear(); p.optJSONArray("items")?.let { for (i in 0 until it.length()) blocked.add(it.optString(i)) } }
            action == "statusList" -> { parseStatuses(p.optJSONArray("items")); HypePhoneWa.onPush(action, p) }
            action.startsWith("wa") && action != "waMoneyState" && action != "waMoneyOk" && action != "waMoneyError" -> HypePhoneWa.onPush(action, p)
            action == "bank" -> HypePhoneApps.onBank(p)
            // Missing police or samu flags keep their previous values; the on-duty menu changes
            // only when "on" is present.
            action == "duty" -> { HypePhoneApps.policeDuty = p.optBoolean("police", HypePhoneApps.policeDuty); HypePhoneApps.samuDuty = p.optBoolean("samu", HypePhoneApps.samuDuty); if (p.has("on")) HypeContextMenus.setDuty(p.optBoolean("on")); if (showing && HypePhoneApps.currentApp in setOf("police-operations", "chamados")) reopenApp() }
            action == "uniforms" -> HypeContextMenus.onUniforms(p)
            action == "medicalState" -> HypePhoneServices.onMedicalState(p)
            action == "mechanic" -> HypeMechanicCalls.receive(p)
            // Ringtone and music pushes need an activity and are dropped without one.
            action == "ringNear" -> a?.let { HypePhoneRing.onNear(it, p.optInt("from"), p.optInt("tone"), p.optInt("vol")) }
            action == "ringSrc" -> a?.let { HypePhoneRing.onSrc(it, p.optInt("from"), p.optInt("tone"), p.optDouble("x").toFloat(), p.optDouble("y").toFloat(), p.optDouble("z").toFloat(), p.optDouble("range", 20.0).toFloat()) }
            action == "ringSrcStop" -> a?.let { HypePhoneRing.onSrcStop(it, p.optInt("from")) }
            action == "musicNear" -> a?.let { HypePhoneYt.onNear(it, p.optInt("from"), p.optString("id"), p.optInt("pos"), p.optInt("vol"), p.optString("name"), p.optString("info"), p.optBoolean("car"), p.optInt("pan"), p.optBoolean("bass")) }
            action == "musicBaileNear" -> a?.let { HypePhoneYt.onBaileNear(it, p.optInt("from"), p.optString("id"), p.optInt("pos"), p.optInt("vol"), p.optString("name"), p.optString("info"), p.optInt("pan")) }
            action == "musicSrc" -> a?.let { HypePhoneYt.onSrc(it, p.optInt("from"), p.optString("id"), p.optInt("pos"), p.optString("name"), p.optString("info"), p.optInt("car"), p.optBoolean("ground"), p.optDouble("x").toFloat(), p.optDouble("y").toFloat(), p.optDouble("z").toFloat(), p.optBoolean("bass"), p.optDouble("range").toFloat(), p.optInt("world", -1), p.optInt("interior", -1)) }
            action == "musicStop" -> HypePhoneYt.onSrcStop(p.optInt("from"))
            action == "btNearby" || action == "btOffer" || action == "btResult" -> HypePhoneBt.onPush(action, p)
            action == "numberResult" -> HypePhoneSettings.onNumberPush(p)
            action.startsWith("gov") -> HypePhoneGov.onPush(action, p)
            action.startsWith("mail") -> HypePhoneMail.onPush(action, p)
            action.startsWith("pol") -> HypePhonePolice.onPush(action, p)
            action == "waMoneyState" || action == "waMoneyOk" || action == "waMoneyError" -> HypePhoneMoney.onPush(action, p)
            action == "instaPaging" || action == "instaChats" -> { HypeInstaDirectPager.onPush(action, p); HypeInstaDmRefresh.handle() }
            action.startsWith("deep") -> HypePhoneDeepWeb.onPush(action, p)
            action.startsWith("baile") -> HypeBaile.onPush(action, p)
            action == "fdClub" -> HypePhoneFood.onClub(p)
            action == "fdResult" -> HypePhoneFood.onResult(a, p.optBoolean("ok"), p.optString("reason"))
            action.startsWith("fd") || action == "foodPaid" -> HypePhoneFood.onDelivery(action, p)
            action == "uber" -> HypePhoneUber.onPush(p)
            action == "uberError" -> HypePhoneUber.onError()
            action == "premium" -> HypeMusicPremium.onPush(p)
            action == "weekly" -> HypeMusicDiscovery.onWeekly(p)
            action == "familyContracts" -> HypePhoneFamily.receive(p)
            action == "custody" -> HypeCustody320.receive(p)
        }
    }

    /**
     * Updates the chat store only; route tells the apps afterwards.
     */
    private fun chatPush(action: String, p: JSONObject) {
        when (action) {
            "loadData" -> {
                // loadData carries a full snapshot: account, contacts, blocked numbers, chats and
                // statuses, each replaced only when its field is present.
                p.optJSONObject("account")?.let { setAccount(it.optInt("id"), it.optString("name"), it.optString("phone")) }
                p.optJSONArray("contacts")?.let { contacts.clear(); for (i in 0 until it.length()) it.optJSONObject(i)?.let { c -> contacts[c.optString("phone")] = c.optString("name") } }
                p.optJSONArray("blocked")?.let { blocked.clear(); for (i in 0 until it.length()) blocked.add(it.optString(i)) }
                // Only non-DM chats are dropped before the parse, so app 1 chats stay when
                // loadData resends the list.
                p.optJSONArray("chats")?.let { chats.removeAll { c -> c.app != 1 }; parseChats(it) }
                parseStatuses(p.optJSONArray("statuses")); chatsMore = p.optInt("more") == 1
            }
            "chatsPage" -> { p.optJSONArray("chats")?.let { parseChats(it) }; chatsMore = p.optInt("more") == 1 }
            "history" -> { val c = chatById(p.optInt("chatId")) ?: return; p.optJSONArray("messages")?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let { m -> addMsg(c, parseMsg(m)) } } }
            "messageSent", "receiveMessage" -> {
                // The chat object sent with the message is merged first, so a chat new to the
                // client exists before it is looked up by id.
                p.optJSONObject("chat")?.let { parseChats(JSONArray().put(it)) }
                val c = chatById(p.optInt("chatId")) ?: return
                val m = p.optJSONObject("message")?.let { parseMsg(it) } ?: return
                addMsg(c, m)
                // Only received messages from someone else raise the unread count.
                if (action == "receiveMessage" && m.sender != accountId) {
                    c.unread++
                    val open = showing && ((c.app == 2 && HypePhoneApps.currentApp == "sms") || (c.app == 0 && HypePhoneApps.currentApp == "whatsapp" && HypePhoneWa.openChatId == c.id))
                    // The notification shows the text, or a clip sign with the type for media;
                    // tapping it launches the app and opens this chat.
                    if (!open && c.app != 1) HypePhoneNotify.post(if (c.app == 2) "Mensagens" else "WhatsApp", "", chatName(c.id), if (m.type.isEmpty()) m.text else "📎 " + m.type.ifEmpty { "Mídia" }) { launchApp(if (c.app == 2) "Mensagens" else "WhatsApp"); if (c.app == 2) HypePhoneMessages.open(c.id) else HypePhoneWa.openChat(c.id) }
                }
                // Completes chatWith: when the chat for the remembered number and app arrives, it
                // is opened once and the request is cleared.
                pendingChat?.let { (ph, app) -> if (c.phone == ph && c.app == app) { pendingChat = null; if (app == 2) HypePhoneMessages.open(c.id) else HypePhoneWa.openChat(c.id) } }
            }
            "messageDeleted" -> chatById(p.optInt("chatId"))?.msgs?.removeAll { it.id == p.optInt("id") }
        }
    }
}
