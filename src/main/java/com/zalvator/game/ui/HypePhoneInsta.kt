/*
 * The phone's Instagram app. Everything lives on the phone API (HypePhoneApi): the own account
 * (state?kind=instaMe; InstaAccountRequired until signup), the feed and reels (paged by "before"
 * cursors, "next" 0 = no more), profiles, people search, suggestions, activity, places and
 * comments; likes, follows, comments, posts and profile edits are POST "action" ops, photos go to
 * "media". Direct messages are the phone's chats (HypePhone.dmList) sent through PhoneBridge,
 * paged by HypeInstaDirectPager and refreshed in place by HypeInstaDmRefresh.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Builds every screen of the phone's Instagram app as views inside the FrameLayout that
 * HypePhone.openPageFresh hands over; page(name) picks the builder and sets what back does. Most
 * builders run through withAccount, which loads the own account once per phone account before
 * drawing anything. The object-level fields carry state between screens: a caller sets userId,
 * placeName, commentsPost, photo or dmChat and then calls page(), and the next builder reads that
 * value. Replies from HypePhoneApi arrive later, so each handler checks the owning account,
 * whether its views are still attached, or a generation or query tag before it touches views. The
 * paged lists share pagedReply and postsReply, which take their state in Ref holders, and comment
 * drafts are kept per account and post in drafts.
 */
object HypePhoneInsta {
    /**
     * ARGB colours as Int; the 0xFF… literals are Long, and toInt() keeps their bit pattern,
     * giving a negative Int with full alpha.
     */
    private const val BG = 0xFFFFFFFF.toInt()
    private const val TEXT = 0xFF262626.toInt()
    private const val DIM = 0xFF8E8E8E.toInt()
    private const val BLUE = 0xFF0095F6.toInt()
    private const val RED = 0xFFED4956.toInt()
    private const val LINE = 0xFFEFEFEF.toInt()
    /**
     * Used with matches(), so the whole trimmed text must fit: 3 to 24 characters, each a
     * lowercase letter, digit, dot or underscore. "ana.b" passes, while "Ana" and "ab" fail.
     */
    private val USERNAME = Regex("[a-z0-9._]{3,24}")

    /** Own account ({id, username, name, bio}); null until state?kind=instaMe answers. */
    private var me: JSONObject? = null
    /**
     * The HypePhone.accountId that me belongs to, with -1 for none; withAccount reuses me only
     * while this equals the current account.
     */
    private var meOwner = -1

    /**
     * The home feed's posts in arrival order, with no duplicate ids, because homeRequestMore
     * filters each new page against the ids already held.
     */
    var feed: List<JSONObject> = emptyList()
    var suggestions: List<JSONObject> = emptyList()
    var feedLoading = false
    var feedError: String? = null
    /**
     * Cursor for the next feed page, taken from the reply's "next"; 0 or below with a non-empty
     * feed means no more pages.
     */
    var feedNext = 0L
    /**
     * Account the cached feed state belongs to; home calls resetFeed when this differs from the
     * current account.
     */
    private var feedOwner = -1
    /**
     * homeRequestMore takes a ticket from gate.start before each feed request and applies the
     * reply only through gate.finish; resetFeed resets the gate with the new owner.
     */
    private val gate = HypeInstaFeedGate169()
    /**
     * Holds the feed video that syncVideo last set active, so it can be turned off when another
     * video becomes the most visible; it is also handed to HomeAttachListener.
     */
    private val activeVideo = Ref.ObjectRef<HypeInstaFeedVideo?>()

    /**
     * Text of the DM thread's input. Opening a thread from the list clears it, a send that
     * PhoneBridge accepts clears it, and dmThreadSync copies it into the field.
     */
    var dmDraft = ""
    /**
     * Id of the chat dmThread shows; a value that matches no chat, such as -1, gives a thread with
     * no chat.
     */
    internal var dmChat = -1
    /**
     * Profile userPage shows; 0 or below means the own profile.
     */
    private var userId = 0
    private var placeName = ""
    private var commentsPost = 0L
    /**
     * Photo picked in newPost and read by postCaption; it is cleared only after a successful
     * publish.
     */
    private var photo: File? = null
    /**
     * Drafts keyed "account:post", so a comment being typed or sent survives leaving and reopening
     * the same post's comments.
     */
    private val drafts = HashMap<String, HypeInstaCommentDraft427>()
    /**
     * Main-thread handler used for the people-search debounce and the comment retries.
     */
    private val main = Handler(Looper.getMainLooper())

    fun t(a: Activity, text: String, size: Float, color: Int): TextView = TextView(a).apply { this.text = text; textSize = size; setTextColor(color) }
    /**
     * Converts dp to pixels through HypePhone.dpx; every size in this object goes through it.
     */
    fun dp(v: Float): Int = HypePhone.dpx(v)
    fun pad(): Int = dp(12f)
    /**
     * Spacer of 24dp plus the gesture inset, added at the end of a scrolling body so its last row
     * can scroll clear of the tab bar and gesture area.
     */
    fun bottomSpace(a: Activity, parent: LinearLayout) = parent.addView(View(a), LinearLayout.LayoutParams(-1, dp(24f) + HypePhone.bottomGestureInset))

    private fun bold(a: Activity, text: String, size: Float = 13f, color: Int = TEXT) = t(a, text, size, color).apply { setTypeface(typeface, android.graphics.Typeface.BOLD) }
    /**
     * White text on the BLUE fill, dark text on any other fill. The click gets the button itself,
     * so a handler can disable it while a request runs.
     */
    private fun button(a: Activity, text: String, fill: Int = BLUE, click: (TextView) -> Unit) = bold(a, text, 12f, if (fill == BLUE) Color.WHITE else TEXT).apply {
        gravity = Gravity.CENTER; background = HypePhone.rbg(fill, 8f); setPadding(dp(14f), dp(7f), dp(14f), dp(7f)); setOnClickListener { click(this) }
    }
    /**
     * A max of 0 adds no length filter; a positive max replaces the filters with a single
     * LengthFilter of that length.
     */
    private fun field(a: Activity, hint: String, value: String = "", max: Int = 0) = HypeEditText(a).apply {
        this.hint = hint; setText(value); textSize = 13f; setTextColor(TEXT); setHintTextColor(DIM); background = HypePhone.rbg(LINE, 8f)
        setPadding(dp(10f), dp(8f), dp(10f), dp(8f)); if (max > 0) filters = arrayOf(android.text.InputFilter.LengthFilter(max))
    }
    private fun icon(a: Activity, kind: String, color: Int = TEXT, click: () -> Unit) = ImageView(a).apply {
        setImageDrawable(HypePhoneIcons.IconDrawable(kind, color, 0.62f)); contentDescription = kind; setOnClickListener { click() }
    }
    /**
     * "@" plus the username, or the name when the JSON has no username.
     */
    private fun handle(o: JSONObject) = "@" + o.optString("username", o.optString("name"))
    private fun live(owner: Int, v: View, a: Activity) = owner == HypePhone.accountId && v.isAttachedToWindow && !a.isFinishing && !a.isDestroyed

    // ---- navigation ----
    fun page(name: String) {
        // Any name not listed, including "home", builds the home feed.
        val build: (Activity, FrameLayout) -> Unit = when (name) {
            "signup" -> ::signup; "activity" -> ::activity; "dm" -> ::dmList; "dmThread" -> ::dmThread; "editProfile" -> ::editProfile
            "newPost" -> ::newPost; "postCaption" -> ::postCaption; "reels" -> ::reels; "people" -> ::people; "place" -> ::placePage
            "suggest" -> ::suggest; "user" -> ::userPage; "comments" -> ::comments; else -> ::home
        }
        // Only the DM thread is tagged "insta_dm"; commentsCurrent checks for "insta", so a
        // comment reply won't touch views while a thread is open.
        HypePhoneApps.currentApp = if (name == "dmThread") "insta_dm" else "insta"
        // Back from home leaves for the phone's home screen, back from a DM thread returns to the
        // DM list, and back from any other page returns to the Instagram home.
        HypePhone.openPageFresh(build, BG to BG) { if (name == "home") HypePhone.home() else if (name == "dmThread") page("dm") else page("home") }
    }

    /**
     * userId must be set before page("user") because userPage reads it while building.
     */
    fun openUser(id: Int) { userId = id; page("user") }

    /** A column page: a title bar, a scrolling body and the tab bar. */
    private fun frame(a: Activity, scr: FrameLayout, title: String, fill: (LinearLayout) -> Unit): ScrollView {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        col.addView(bold(a, title, 16f).apply { setPadding(pad(), dp(10f), pad(), dp(8f)) })
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(), 0, pad(), 0) }
        val scroll = ScrollView(a).apply { addView(body) }
        // The scroll view has height 0 and weight 1, so it takes all the space between the title
        // and the tab bar.
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f)); col.addView(tabs(a))
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
        // fill runs after the column is already inside scr, and the spacer is added after fill so
        // it stays the last child.
        fill(body); bottomSpace(a, body)
        return scroll
    }

    /**
     * Four tabs of equal weight. "Perfil" opens the own profile through openUser with the own id,
     * or 0 if me is still null, which userPage also reads as the own profile.
     */
    private fun tabs(a: Activity) = LinearLayout(a).apply {
        setBackgroundColor(BG); setPadding(0, dp(6f), 0, dp(6f) + HypePhone.bottomGestureInset)
        listOf("Início" to "home", "Buscar" to "people", "Reels" to "reels", "Perfil" to "me").forEach { (text, name) ->
            addView(t(a, text, 11f, TEXT).apply { gravity = Gravity.CENTER; setOnClickListener { if (name == "me") openUser(me?.optInt("id") ?: 0) else page(name) } }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Loads the own account once per phone account; InstaAccountRequired leads to signup. */
    private fun withAccount(a: Activity, scr: FrameLayout, then: () -> Unit) {
        // Fast path: the account is already known for this phone account, so the page builds at
        // once with no loading text.
        if (meOwner == HypePhone.accountId && me != null) { then(); return }
        scr.addView(t(a, "Carregando…", 12f, DIM).apply { gravity = Gravity.CENTER; setBackgroundColor(BG) }, FrameLayout.LayoutParams(-1, -1))
        // The account is captured so that a reply arriving after a switch of phone account, or
        // after the screen was detached, is dropped.
        val owner = HypePhone.accountId
        HypePhoneApi.request(a, "state?kind=instaMe") { res, err ->
            if (owner != HypePhone.accountId || !scr.isAttachedToWindow) return@request
            val account = res?.optJSONObject("account")
            // The loading text is removed before then() builds the page into the same scr.
            if (account != null) { me = account; meOwner = owner; scr.removeAllViews(); then() }
            else if (res != null || err == "Crie sua conta do Instagram primeiro.") page("signup")
            else { scr.removeAllViews(); scr.addView(t(a, (err ?: "Erro") + "\nToque para tentar de novo.", 12f, DIM).apply { gravity = Gravity.CENTER; setBackgroundColor(BG); setOnClickListener { scr.removeAllViews(); withAccount(a, scr, then) } }, FrameLayout.LayoutParams(-1, -1)) }
        }
    }

    // ---- signup and profile edit ----
    fun signup(a: Activity, scr: FrameLayout) {
        // Built without withAccount, because withAccount sends a user who has no account to this
        // page.
        frame(a, scr, "Criar conta") { body ->
            body.addView(t(a, "Escolha seu nome de usuário. Você poderá mudá-lo depois.", 12f, DIM))
            val user = field(a, "Nome de usuário", max = 24).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS }
            val name = field(a, "Nome", HypePhone.accountName, 40)
            body.addView(user); body.addView(name)
            body.addView(button(a, "Cadastrar") { b ->
                val username = user.text.toString().trim()
                // Bad usernames are rejected on the device with a field error, and no request is
                // made.
                if (!USERNAME.matches(username)) { user.error = "Nome de usuário: 3 a 24 letras minúsculas, números, ponto ou _."; return@button }
                // Disabled during the request to block double submission; any reply enables it
                // again.
                b.isEnabled = false
                HypePhoneApi.request(a, "action", JSONObject().put("op", "instaSignup").put("username", username).put("name", name.text.toString().trim())) { res, err ->
                    b.isEnabled = true
                    val account = res?.optJSONObject("account")
                    // On success the account is stored for the current phone account, the feed is
                    // reset so it loads fresh for the new account, and home opens.
                    if (account == null) user.error = err ?: "Não foi possível criar a conta." else { me = account; meOwner = HypePhone.accountId; resetFeed(); page("home") }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
        }
    }

    fun editProfile(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        // withAccount has set me before this runs; the empty object only keeps the field prefills
        // from failing.
        val mine = me ?: JSONObject()
        frame(a, scr, "Editar perfil") { body ->
            val user = field(a, "Nome de usuário", mine.optString("username"), 24)
            val name = field(a, "Nome", mine.optString("name"), 40)
            val bio = field(a, "Bio", mine.optString("bio"), 150)
            listOf(user, name, bio).forEach { body.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6f) }) }
            body.addView(button(a, "Salvar") { b ->
                val username = user.text.toString().trim()
                if (!USERNAME.matches(username)) { user.error = "Nome de usuário: 3 a 24 letras minúsculas, números, ponto ou _."; return@button }
                b.isEnabled = false
                HypePhoneApi.request(a, "action", JSONObject().put("op", "profile").put("username", username).put("name", name.text.toString().trim()).put("bio", bio.text.toString().trim())) { res, err ->
                    b.isEnabled = true
                    val account = res?.optJSONObject("account")
                    // meOwner is left as it is, since the edited account belongs to the same phone
                    // account; the saved profile opens by the id the server returned.
                    if (account == null) user.error = err ?: "Não foi possível salvar." else { me = account; HypePhone.appToast("Perfil atualizado"); openUser(account.optInt("id")) }
                }
            })
        }
    }

    // ---- home feed ----
    private fun resetFeed() { feed = emptyList(); suggestions = emptyList(); feedNext = 0L; feedError = null; feedLoading = false; feedOwner = HypePhone.accountId; gate.reset(feedOwner) }

    fun home(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        val owner = HypePhone.accountId
        // The same account keeps its cached feed, cursor and suggestions across visits to home.
        if (feedOwner != owner) resetFeed()
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        val recycler = RecyclerView(a)
        val manager = LinearLayoutManager(a)
        // The adapter gets the holder before it is filled, because render needs the adapter and
        // the recycler, which exist only after this point.
        val render = Ref.ObjectRef<() -> Unit>()
        val adapter = HypePhoneInstaHomeAdapter(a, owner, render)
        // Notifies while the recycler is attached or before its first layout; after it has been
        // laid out and then detached, redraws are skipped.
        render.element = { if (recycler.isAttachedToWindow || !recycler.isLaidOut) adapter.notifyDataSetChanged() }
        recycler.layoutManager = manager; recycler.adapter = adapter
        // Plays only the most visible inline video of the feed.
        val syncVideo = Runnable {
            var best: HypeInstaFeedVideo? = null; var bestShown = 0
            val r = android.graphics.Rect()
            fun scan(v: View) {
                if (v is HypeInstaFeedVideo && v.tag == HypeInstaFeedVideo.TAG) { if (v.getGlobalVisibleRect(r) && r.height() > bestShown) { bestShown = r.height(); best = v } }
                else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) scan(v.getChildAt(i))
            }
            scan(recycler)
            // Nothing changes when the winner is the same video, so a playing video is not toggled
            // off and on again.
            if (activeVideo.element !== best) { activeVideo.element?.setActive(false); activeVideo.element = best; best?.setActive(true) }
        }
        // Scrolling, attaching and detaching the recycler, and attaching children all lead back to
        // syncVideo; the scroll listener also gets what it needs to call homeRequestMore.
        recycler.addOnScrollListener(HomeScrollListener(manager, recycler, syncVideo, owner, a, render))
        recycler.addOnAttachStateChangeListener(HomeAttachListener(recycler, syncVideo, activeVideo))
        recycler.addOnChildAttachStateChangeListener(HomeChildAttachListener(recycler, syncVideo))
        col.addView(recycler, LinearLayout.LayoutParams(-1, 0, 1f)); col.addView(tabs(a))
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
        // Only an empty, idle feed triggers the first request; a cached feed is shown as it is.
        if (feed.isEmpty() && !feedLoading) homeRequestMore(owner, a, render)
    }

    fun homeHeader(a: Activity): View = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(8f))
        addView(bold(a, "Instagram", 20f), LinearLayout.LayoutParams(0, -2, 1f))
        addView(bold(a, "+", 22f).apply { contentDescription = "Nova publicação"; setPadding(dp(8f), 0, dp(8f), 0); setOnClickListener { page("newPost") } })
        addView(t(a, "Atividade", 11f, TEXT).apply { setPadding(dp(8f), 0, dp(8f), 0); setOnClickListener { page("activity") } })
        addView(t(a, "Direct", 11f, TEXT).apply { setPadding(dp(8f), 0, 0, 0); setOnClickListener { page("dm") } })
    }

    /**
     * Reads suggestions when it is built, so it shows whatever the last feed reply returned; an
     * empty list gives an empty row under the title.
     */
    fun suggestedProfiles(a: Activity): View = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; setPadding(pad(), dp(10f), pad(), dp(4f))
        addView(LinearLayout(a).apply {
            addView(bold(a, "Sugestões para você"), LinearLayout.LayoutParams(0, -2, 1f))
            addView(t(a, "Ver tudo", 12f, BLUE).apply { setOnClickListener { page("suggest") } })
        })
        val row = LinearLayout(a)
        suggestions.forEach { s -> row.addView(profileTile(a, s), LinearLayout.LayoutParams(dp(110f), -2).apply { rightMargin = dp(8f) }) }
        addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(row) })
    }

    private fun profileTile(a: Activity, s: JSONObject) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; background = HypePhone.rbg(LINE, 8f); setPadding(dp(6f), dp(8f), dp(6f), dp(8f))
        addView(HypePhone.avatarView(a, s.optString("name"), dp(44f)), LinearLayout.LayoutParams(dp(44f), dp(44f)))
        addView(bold(a, handle(s), 11f).apply { maxLines = 1; setOnClickListener { openUser(s.optInt("id")) } })
        addView(followButton(a, s))
    }

    /**
     * Button state comes from the user JSON's "following", and the JSON is mutated on success, so
     * later renders of the same object agree.
     */
    private fun followButton(a: Activity, user: JSONObject): TextView {
        fun paint(b: TextView) { val on = user.optInt("following") != 0; b.text = if (on) "Seguindo" else "Seguir"; b.background = HypePhone.rbg(if (on) LINE else BLUE, 8f); b.setTextColor(if (on) TEXT else Color.WHITE) }
        return button(a, "Seguir") { b ->
            val next = user.optInt("following") == 0
            b.isEnabled = false
            HypePhoneApi.request(a, "action", JSONObject().put("op", "follow").put("user", user.optInt("id")).put("follow", next)) { res, err ->
                b.isEnabled = true
                // On success the user object and every feed post whose owner is that user get the
                // new "following" value; on failure only a toast is shown and nothing changes.
                if (res == null) HypePhone.appToast(err ?: "Falha ao seguir") else { user.put("following", if (next) 1 else 0); feed.filter { it.optInt("owner") == user.optInt("id") }.forEach { it.put("following", if (next) 1 else 0) }; paint(b) }
            }
        }.also(::paint)
    }

    /** Asks the next feed page (the first when the feed is empty); one request at a time per account. */
    fun homeRequestMore(owner: Int, a: Activity, render: Ref.ObjectRef<() -> Unit>) {
        // A stale account or a request already in flight does nothing.
        if (owner != HypePhone.accountId || feedLoading) return
        // End of feed: items are held, no cursor is left and there is no error. After an error the
        // request is allowed again even with no cursor, so a tap can retry. For example, 10 posts,
        // next 0 and no error returns here.
        if (feed.isNotEmpty() && feedNext <= 0L && feedError == null) return
        // gate.start may refuse and return null, in which case nothing is requested.
        val ticket = gate.start(owner) { render.element?.invoke() } ?: return
        // The first page is asked with before=0; later pages use the stored cursor.
        val cursor = if (feed.isEmpty()) 0L else feedNext
        // The loading flag is set and the list redrawn before the request, so the loading state
        // shows at once.
        feedLoading = true; feedError = null; render.element?.invoke()
        HypePhoneApi.request(a, "state?kind=feed&before=$cursor") { res, err ->
            gate.finish(ticket, HypePhone.accountId) {
                feedLoading = false
                if (res == null) feedError = (err ?: "Falha ao carregar") + " Toque para tentar de novo."
                else {
                    val items = res.optJSONArray("items")
                    // Duplicates are dropped with a set of ids: add returns false for an id
                    // already held, including a repeat inside the same page. For example, feed ids
                    // {5,4} with a page of [4,3,3] appends only one 3.
                    val known = feed.map { it.optLong("id") }.toHashSet()
                    feed = feed + (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }.filter { known.add(it.optLong("id")) }
                    // The cursor is always replaced by the reply's next, so 0 marks the end.
                    feedNext = res.optLong("next")
                    // Suggestions are replaced only when the reply carries an array; otherwise the
                    // old ones stay.
                    res.optJSONArray("suggestions")?.let { s -> suggestions = (0 until s.length()).mapNotNull(s::optJSONObject) }
                }
            }
        }
    }

    /**
     * Debounce: each call cancels the pending check and posts a new one 150ms later, so a burst of
     * scroll events runs syncVideo once.
     */
    fun homeScheduleVideo(recycler: RecyclerView, syncVideo: Runnable) { recycler.removeCallbacks(syncVideo); recycler.postDelayed(syncVideo, 150L) }

    /**
     * detail=false keeps the caption to two lines, as on the feed and the profile grid;
     * detail=true shows it in full.
     */
    fun postCard(a: Activity, post: JSONObject, detail: Boolean): View = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(6f), 0, dp(10f))
        addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), 0, pad(), dp(6f))
            addView(HypePhone.avatarView(a, post.optString("name"), dp(30f)), LinearLayout.LayoutParams(dp(30f), dp(30f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(8f), 0, 0, 0)
                addView(bold(a, post.optString("username", post.optString("name"))).apply { setOnClickListener { openUser(post.optInt("owner")) } })
                // The place line appears only when the post has one; a tap sets placeName first so
                // placePage can read it.
                post.optString("place").takeIf { it.isNotBlank() }?.let { place -> addView(t(a, place, 10f, TEXT).apply { setOnClickListener { placeName = place; page("place") } }) }
            })
        })
        val url = post.optString("url")
        // The media box is as tall as the screen width, capped at 320dp. Videos get the tag that
        // syncVideo scans for, and images load only when the url is not blank.
        if (HypePhoneMedia.isVideo(post.optString("kind"), url)) addView(HypeInstaFeedVideo(a, url).apply { tag = HypeInstaFeedVideo.TAG }, LinearLayout.LayoutParams(-1, HypePhone.sw.coerceAtMost(dp(320f))))
        else addView(ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(LINE); if (url.isNotBlank()) HypePhoneApi.image(this, url) }, LinearLayout.LayoutParams(-1, HypePhone.sw.coerceAtMost(dp(320f))))
        val likes = bold(a, "${post.optInt("likes")} curtidas").apply { setPadding(pad(), dp(4f), pad(), 0) }
        val heart = ImageView(a)
        fun paint() { heart.setImageDrawable(HypePhoneIcons.IconDrawable("heart", if (post.optBoolean("liked")) RED else TEXT, 0.62f)); heart.contentDescription = if (post.optBoolean("liked")) "Descurtir" else "Curtir" }
        paint()
        // likeReply finds the post at list[0] and otherwise uses target; both hold this same post.
        val list = arrayListOf<Any?>(post); val target = Ref.ObjectRef<Any?>().apply { element = post }
        heart.setOnClickListener {
            // Optimistic: the heart flips before the request, and likeReply keeps or undoes the
            // change.
            val like = !post.optBoolean("liked"); post.put("liked", like); paint()
            // this is the card itself, which likeReply checks for attachment before redrawing.
            HypePhoneApi.request(a, "action", JSONObject().put("op", "like").put("post", post.optLong("id")).put("like", like)) { res, err -> likeReply(this, a, list, heart, likes, target, 0, res, err) }
        }
        addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(6f), pad(), 0)
            addView(heart, LinearLayout.LayoutParams(dp(26f), dp(26f)))
            addView(icon(a, "comment") { commentsPost = post.optLong("id"); page("comments") }, LinearLayout.LayoutParams(dp(26f), dp(26f)).apply { leftMargin = dp(10f) })
        })
        addView(likes)
        post.optString("caption").takeIf { it.isNotBlank() }?.let { addView(t(a, post.optString("username", post.optString("name")) + "  " + it, 12f, TEXT).apply { setPadding(pad(), dp(2f), pad(), 0); if (!detail) maxLines = 2 }) }
        val count = post.optInt("comments")
        // The link to the comments appears only when the post has at least one comment.
        if (count > 0) addView(t(a, "Ver todos os $count comentários", 12f, DIM).apply { setPadding(pad(), dp(2f), pad(), 0); setOnClickListener { commentsPost = post.optLong("id"); page("comments") } })
    }

    /** Like reply: the server's count and state win; a failure undoes the optimistic heart. */
    fun likeReply(container: LinearLayout, a: Activity, list: ArrayList<Any?>, icon: ImageView, label: TextView, target: Ref.ObjectRef<Any?>, index: Int, data: JSONObject?, response: String?) {
        // The post is list[index] when it exists and otherwise target; anything that is not a
        // JSONObject ends the reply.
        val post = (list.getOrNull(index) ?: target.element) as? JSONObject ?: return
        // Failure flips liked back to undo the optimistic tap; the count was never changed
        // optimistically, so it stays as it is.
        if (data == null) { post.put("liked", !post.optBoolean("liked")); HypePhone.appToast(response ?: "Falha ao curtir") }
        else post.put("liked", data.optBoolean("liked", post.optBoolean("liked"))).put("likes", data.optInt("likes", post.optInt("likes")))
        // The JSON is updated even for a detached card, so a later render shows the server state;
        // only the views are skipped.
        if (!container.isAttachedToWindow) return
        icon.setImageDrawable(HypePhoneIcons.IconDrawable("heart", if (post.optBoolean("liked")) RED else TEXT, 0.62f))
        label.text = "${post.optInt("likes")} curtidas"
    }

    // ---- paged lists (activity, people, suggestions, place, reels, profile grid) ----
    /**
     * Shared reply of a paged list: rows are appended above the status label, ids already shown
     * are skipped, and counter keeps the next cursor (0 = end).
     */
    private fun pagedReply(flag: Ref.BooleanRef, container: LinearLayout, label: TextView, seen: HashSet<Any?>, a: Activity, counter: Ref.LongRef, data: JSONObject?, response: String?, row: (JSONObject) -> View) {
        // The busy flag is cleared before the attachment check, so a detached page never stays
        // marked busy.
        flag.element = false
        if (!container.isAttachedToWindow) return
        if (data == null) { label.text = (response ?: "Falha ao carregar") + "\nToque para tentar de novo."; return }
        val items = data.optJSONArray("items")
        // Each new row goes in at the label's index, so the label stays last; an id already in
        // seen is skipped and adds no row.
        for (i in 0 until (items?.length() ?: 0)) { val o = items?.optJSONObject(i) ?: continue; if (seen.add(o.optLong("id"))) container.addView(row(o), container.indexOfChild(label)) }
        counter.element = data.optLong("next")
        // For example, a first page of 3 items with next 17 shows "Carregar mais"; next 0 after
        // some rows leaves the label blank; nothing seen at all shows the empty text.
        label.text = when { seen.isEmpty() -> "Nada por aqui ainda."; counter.element > 0L -> "Carregar mais"; else -> "" }
    }

    private fun userRow(a: Activity, u: JSONObject) = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6f), 0, dp(6f))
        addView(HypePhone.avatarView(a, u.optString("name"), dp(36f)), LinearLayout.LayoutParams(dp(36f), dp(36f)))
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(8f), 0, 0, 0); setOnClickListener { openUser(u.optInt("id")) }
            addView(bold(a, handle(u))); addView(t(a, u.optString("name"), 11f, DIM))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The own account gets no follow button in user lists.
        if (u.optInt("id") != me?.optInt("id")) addView(followButton(a, u))
    }

    /**
     * A tap opens the post's comments when the event has a positive post id, and the owner's
     * profile otherwise.
     */
    private fun activityRow(a: Activity, e: JSONObject) = t(a, e.optString("username", e.optString("name")) + " " + e.optString("text"), 12f, TEXT).apply {
        setPadding(0, dp(8f), 0, dp(8f)); setOnClickListener { if (e.optLong("post") > 0L) { commentsPost = e.optLong("post"); page("comments") } else openUser(e.optInt("owner")) }
    }

    /** Activity reply (likes, comments and follows of the own posts). */
    fun activityReply(flag: Ref.BooleanRef, container: LinearLayout, label: TextView, seen: HashSet<Any?>, a: Activity, extra: LinearLayout, counter: Ref.LongRef, data: JSONObject?, response: String?) =
        pagedReply(flag, container, label, seen, a, counter, data, response) { activityRow(a, it) }

    /** People search reply; a reply for an older text than the field's is dropped. */
    fun peopleReply(flag: Ref.BooleanRef, container: LinearLayout, label: TextView, seen: HashSet<Any?>, extra: LinearLayout, a: Activity, counter: Ref.LongRef, enabled: Boolean, index: Int, text: String, data: JSONObject?, response: String?) {
        // extra.tag holds the query the results belong to. A reply for an older query only clears
        // the busy flag and is dropped; for example, the reply for "an" arriving after the tag
        // became "ana" adds no rows.
        if (extra.tag != text) { flag.element = false; return }
        pagedReply(flag, container, label, seen, a, counter, data, response) { userRow(a, it) }
    }

    /** Suggestions reply; an empty first page is asked again once after delay ms. */
    fun suggestReply(flag: Ref.BooleanRef, container: LinearLayout, label: TextView, seen: HashSet<Any?>, target: Ref.ObjectRef<Any?>, a: Activity, extra: LinearLayout, index: Int, counter: Ref.LongRef, delay: Long, text: String, data: JSONObject?, response: String?) {
        pagedReply(flag, container, label, seen, a, counter, data, response) { userRow(a, it) }
        // Only request number 0 can retry. target holds suggest's load Runnable, and that retry
        // becomes request 1, so an empty list is asked again at most once, delay ms later.
        if (data != null && seen.isEmpty() && index == 0) (target.element as? Runnable)?.let { container.postDelayed(it, delay) }
    }

    /** Reels/place reply: posts of one page, each limited to limit per rank step. */
    fun postsReply(rank: Int, step: Ref.IntRef, flag: Ref.BooleanRef, limit: Int, map: LinkedHashMap<Any?, Any?>, container: LinearLayout, done: Ref.BooleanRef, enabled: Boolean, stamp: Ref.LongRef, target: Ref.ObjectRef<Any?>, frame: FrameLayout, a: Activity, holder: Ref.ObjectRef<Any?>, delay: Long, data: JSONObject?, response: String?) {
        flag.element = false
        if (rank != step.element || !container.isAttachedToWindow) return
        val label = holder.element as? TextView ?: return
        if (data == null) { label.text = (response ?: "Falha ao carregar") + "\nToque para tentar de novo."; return }
        val items = data.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val p = items?.optJSONObject(i) ?: continue
            // Posts over the limit or already in map are skipped; for example, with limit 60, map
            // at 55 and a page of 10, only 5 are added.
            if (map.size >= limit || map.containsKey(p.optLong("id"))) continue
            map[p.optLong("id")] = p; container.addView(postCard(a, p, true), container.indexOfChild(label))
        }
        // The page counts as done when the server gives no further cursor or the limit is reached,
        // and load() then stops asking.
        stamp.element = data.optLong("next"); done.element = stamp.element <= 0L || map.size >= limit
        label.text = if (map.isEmpty()) "Nada por aqui ainda." else if (done.element) "" else "Carregar mais"
    }

    /** Profile reply: header texts, counters and the posts grid; cached by user id. */
    fun profileReply(flag: Ref.BooleanRef, label: TextView, container: LinearLayout, subtitle: TextView, extra: LinearLayout, a: Activity, map: LinkedHashMap<Any?, Any?>, enabled: Boolean, visible: Boolean, stamp: Ref.LongRef, index: Int, data: JSONObject?, response: String?) {
        flag.element = false
        if (!container.isAttachedToWindow) return
        if (data == null) { subtitle.text = response ?: "Falha ao carregar"; return }
        map[index] = data
        label.text = handle(data)
        subtitle.text = listOf(data.optString("name"), data.optString("bio")).filter(String::isNotBlank).joinToString("\n") +
            "\n${data.optInt("posts")} publicações · ${data.optInt("followers")} seguidores · ${data.optInt("followingCount")} seguindo"
        // The action area is rebuilt: "Editar perfil" for the own profile and a follow button for
        // anyone else.
        extra.removeAllViews()
        if (data.optInt("id") == me?.optInt("id")) extra.addView(button(a, "Editar perfil", LINE) { page("editProfile") })
        else extra.addView(followButton(a, data))
        val items = data.optJSONArray("items")
        // The posts are listed as compact cards in the reply's order; the cursor is stored in
        // stamp.
        for (i in 0 until (items?.length() ?: 0)) items?.optJSONObject(i)?.let { container.addView(postCard(a, it, false)) }
        stamp.element = data.optLong("next")
        if ((items?.length() ?: 0) == 0) container.addView(t(a, "Nenhuma publicação ainda.", 12f, DIM))
    }

    /** A paged list page: status label at the end asks the next page on tap. */
    private fun pagedPage(a: Activity, scr: FrameLayout, title: String, path: () -> String, reply: (Ref.BooleanRef, LinearLayout, TextView, HashSet<Any?>, Ref.LongRef, JSONObject?, String?) -> Unit) = withAccount(a, scr) {
        // The path must already contain a "?", because "&before=" is appended to it.
        frame(a, scr, title) { body ->
            val flag = Ref.BooleanRef(); val seen = HashSet<Any?>(); val counter = Ref.LongRef()
            val label = t(a, "Carregando…", 12f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dp(14f), 0, dp(14f)) }
            body.addView(label)
            fun load() {
                // Guard: a request is in flight, or rows exist and no cursor is left. With nothing
                // seen, a tap asks for the first page again.
                if (flag.element || (seen.isNotEmpty() && counter.element <= 0L)) return
                flag.element = true; label.text = "Carregando…"
                HypePhoneApi.request(a, path() + "&before=${counter.element}") { res, err -> reply(flag, body, label, seen, counter, res, err) }
            }
            label.setOnClickListener { load() }
            load()
        }
    }

    /**
     * Passes body twice: once as the list and once as the unused extra.
     */
    fun activity(a: Activity, scr: FrameLayout) = pagedPage(a, scr, "Atividade", { "state?kind=activity" }) { flag, body, label, seen, counter, res, err -> activityReply(flag, body, label, seen, a, body, counter, res, err) }

    /**
     * Built by hand instead of with pagedPage, because suggestReply needs the load Runnable itself
     * to schedule the delayed retry.
     */
    fun suggest(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        frame(a, scr, "Sugestões para você") { body ->
            val flag = Ref.BooleanRef(); val seen = HashSet<Any?>(); val counter = Ref.LongRef(); val retry = Ref.ObjectRef<Any?>()
            val label = t(a, "Carregando…", 12f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dp(14f), 0, dp(14f)) }
            body.addView(label)
            // Counts the requests made; suggestReply gets each request's number as index, and only
            // 0 may retry.
            var asked = 0
            val load = Runnable {
                // The same guard as pagedPage: not busy, and either nothing seen yet or a cursor
                // left.
                if (!flag.element && (seen.isEmpty() || counter.element > 0L)) { flag.element = true; val index = asked++
                    HypePhoneApi.request(a, "state?kind=suggest&before=${counter.element}") { res, err -> suggestReply(flag, body, label, seen, retry, a, body, index, counter, 3000L, "", res, err) } }
            }
            // retry is filled before the first run, so the first reply can already post it.
            retry.element = load; label.setOnClickListener { load.run() }; load.run()
        }
    }

    fun people(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        frame(a, scr, "Buscar") { body ->
            val search = field(a, "Pesquisar pessoas", max = 30)
            body.addView(search)
            // The tag holds the query the rows belong to; it starts empty and load(true) sets it.
            val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; tag = "" }
            body.addView(results)
            val flag = Ref.BooleanRef(); var seen = HashSet<Any?>(); val counter = Ref.LongRef()
            val label = t(a, "Digite um nome de usuário.", 12f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dp(14f), 0, dp(14f)) }
            results.addView(label)
            fun load(fresh: Boolean) {
                val q = search.text.toString().trim().lowercase()
                // A fresh search removes every row but the label, which always stays last, and
                // starts a new seen set. It also resets the cursor and the busy flag and tags the
                // results with the new query.
                if (fresh) { while (results.childCount > 1) results.removeViewAt(0); seen = HashSet(); counter.element = 0L; flag.element = false; results.tag = q }
                // Queries shorter than 2 characters are never sent; the rows are still cleared
                // when the load is fresh.
                if (q.length < 2) { label.text = "Digite um nome de usuário."; return }
                // A tap on the label for more results needs a cursor left.
                if (flag.element || (!fresh && counter.element <= 0L)) return
                flag.element = true; label.text = "Buscando…"
                // The current seen set is captured, so a late reply for an old query fills the set
                // that was replaced, not the new one.
                val s = seen
                HypePhoneApi.request(a, "state?kind=people&q=" + URLEncoder.encode(q, "UTF-8") + "&before=${counter.element}") { res, err -> peopleReply(flag, results, label, s, results, a, counter, true, 0, q, res, err) }
            }
            val pending = Runnable { load(true) }
            search.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                // Each edit cancels the pending search and schedules a new one, so a search runs
                // 350ms after the last keystroke.
                override fun afterTextChanged(s: android.text.Editable?) { main.removeCallbacks(pending); main.postDelayed(pending, 350L) }
            })
            // A tap on the status label asks for the next page of the same query.
            label.setOnClickListener { load(false) }
            body.addView(t(a, "Sugestões para você", 12f, BLUE).apply { setPadding(0, dp(12f), 0, 0); setOnClickListener { page("suggest") } })
        }
    }

    /** Reels and place pages: posts of one source, paged up to 60. */
    private fun postsPage(a: Activity, scr: FrameLayout, title: String, path: String) = withAccount(a, scr) {
        frame(a, scr, title) { body ->
            val step = Ref.IntRef(); val flag = Ref.BooleanRef(); val done = Ref.BooleanRef(); val stamp = Ref.LongRef()
            val map = LinkedHashMap<Any?, Any?>(); val holder = Ref.ObjectRef<Any?>(); val target = Ref.ObjectRef<Any?>()
            val label = t(a, "Carregando…", 12f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dp(14f), 0, dp(14f)) }
            holder.element = label; body.addView(label)
            fun load() {
                if (flag.element || done.element) return
                flag.element = true; label.text = "Carregando…"; val rank = step.element
                // Each page holds at most 60 posts; stamp starts at 0 for the first page and then
                // holds the reply's cursor.
                HypePhoneApi.request(a, "$path&before=${stamp.element}") { res, err -> postsReply(rank, step, flag, 60, map, body, done, true, stamp, target, scr, a, holder, 0L, res, err) }
            }
            label.setOnClickListener { load() }
            load()
        }
    }

    fun reels(a: Activity, scr: FrameLayout) = postsPage(a, scr, "Reels", "state?kind=reels")
    /**
     * The place name is URL-encoded into the query, and the title falls back to "Local" when the
     * name is blank.
     */
    fun placePage(a: Activity, scr: FrameLayout) = postsPage(a, scr, placeName.ifBlank { "Local" }, "state?kind=place&place=" + URLEncoder.encode(placeName, "UTF-8"))

    fun userPage(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        // A userId above 0 wins; otherwise the own id, or 0 when me is null. userId keeps its last
        // value until openUser sets another.
        val id = if (userId > 0) userId else me?.optInt("id") ?: 0
        frame(a, scr, "Perfil") { body ->
            val name = bold(a, "", 16f); val sub = t(a, "Carregando…", 12f, TEXT); val extra = LinearLayout(a).apply { setPadding(0, dp(8f), 0, dp(8f)) }
            val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            body.addView(name); body.addView(sub); body.addView(extra); body.addView(grid)
            // The flag starts as busy, and this page makes a single request with no paging, so
            // nothing reads it before the reply clears it.
            val flag = Ref.BooleanRef().apply { element = true }
            HypePhoneApi.request(a, "state?kind=profile&user=$id") { res, err -> profileReply(flag, name, grid, sub, extra, a, LinkedHashMap(), true, true, Ref.LongRef(), id, res, err) }
        }
    }

    // ---- new post ----
    fun newPost(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        frame(a, scr, "Nova publicação") { body ->
            val photos = HypePhone.photos(a)
            if (photos.isEmpty()) body.addView(t(a, "Tire uma foto com a câmera do celular primeiro.", 12f, DIM))
            photos.take(30).forEach { file ->
                body.addView(ImageView(a).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = "Publicar ${file.name}"
                    // inSampleSize 4 decodes each side at a quarter, which keeps the thumbnails
                    // small in memory.
                    setImageBitmap(BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 }))
                    setOnClickListener { photo = file; page("postCaption") }
                }, LinearLayout.LayoutParams(-1, dp(160f)).apply { bottomMargin = dp(6f) })
            }
        }
    }

    fun postCaption(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        // Without a chosen photo the page returns to the picker.
        val file = photo ?: run { page("newPost"); return@withAccount }
        // The request id and the uploaded media id belong to this page build. A second tap after a
        // failed post reuses both, so the photo is not uploaded again.
        val request = UUID.randomUUID().toString(); var media = 0L
        frame(a, scr, "Nova publicação") { body ->
            body.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 2 })) }, LinearLayout.LayoutParams(-1, dp(200f)))
            val caption = field(a, "Escreva uma legenda…", max = 500)
            val place = field(a, "Adicionar localização", max = 40)
            body.addView(caption); body.addView(place)
            body.addView(button(a, "Compartilhar") { b ->
                fun send() {
                    HypePhoneApi.request(a, "action", JSONObject().put("op", "post").put("request", request).put("caption", caption.text.toString().trim()).put("place", place.text.toString().trim()).put("media", media)) { res, err ->
                        b.isEnabled = true; b.text = "Compartilhar"
                        // Success clears the chosen photo and resets the feed, so home loads again
                        // from the first page.
                        if (res == null) HypePhone.appToast(err ?: "Falha ao publicar") else { photo = null; HypePhone.appToast("Foto publicada"); resetFeed(); page("home") }
                    }
                }
                b.isEnabled = false; b.text = "Enviando foto…"
                // The photo is uploaded first and the post sent with the returned media id; a
                // failed upload enables the button again and shows a toast.
                if (media > 0L) send() else HypePhoneApi.request(a, "media", photo = file) { res, err ->
                    if (res == null) { b.isEnabled = true; b.text = "Compartilhar"; HypePhone.appToast(err ?: "Falha ao enviar") } else { media = res.optLong("id"); send() }
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
        }
    }

    // ---- comments ----
    internal fun commentsUpdateSubmit(field: HypeEditText, draft: HypeInstaCommentDraft427, publish: Ref.ObjectRef<TextView>) {
        val b = publish.element ?: return
        // For example, text of only spaces trims to length 0 and leaves the button disabled; while
        // the draft is busy the button stays disabled whatever the length.
        val length = field.text.toString().trim().length
        b.isEnabled = !draft.busy() && length in 1..300
        b.alpha = if (b.isEnabled) 1f else 0.4f
        b.text = if (draft.busy()) "Enviando…" else "Publicar"
    }

    /**
     * True only while the comments root is on screen, the phone account is unchanged, the activity
     * is alive and the current app tag is exactly "insta".
     */
    fun commentsCurrent(root: FrameLayout, owner: Int, a: Activity): Boolean =
        root.isAttachedToWindow && owner == HypePhone.accountId && !a.isFinishing && !a.isDestroyed && HypePhoneApps.currentApp == "insta"

    /** Comment reply: acknowledged drafts clear and reload; failures retry twice, then free the draft. */
    internal fun commentReply(handler: Handler, task: Runnable, delay: Long, attempt: HypeInstaCommentDraft427.Attempt, draft: HypeInstaCommentDraft427, retry: Int, payload: JSONObject, field: HypeEditText, pending: Ref.ObjectRef<Any?>, frame: FrameLayout, a: Activity, pendingView: Ref.ObjectRef<Any?>, data: JSONObject?, response: String?) {
        // Failed replies with retry 0 or 1 schedule the same task again after delay and leave the
        // draft busy, so a comment is tried at most three times before draft.fail.
        if (data == null && retry < 2) { handler.postDelayed(task, delay); return }
        if (data != null) draft.acknowledge(attempt) else draft.fail(attempt)
        (pendingView.element as? View)?.let { (it.parent as? LinearLayout)?.removeView(it) }; pendingView.element = null
        // Draft state above is updated even when the page is gone; views are touched only while
        // the comments page is current for the attempt's account.
        if (!commentsCurrent(frame, attempt.owner, a)) return
        if (data == null) HypePhone.appToast(response ?: "Falha ao comentar")
        // The field takes whatever text the draft holds after acknowledge or fail.
        field.setText(draft.text())
        // pending holds the comment loader; it reloads the list and ignores its Boolean argument.
        @Suppress("UNCHECKED_CAST") (pending.element as? (Boolean) -> Unit)?.invoke(data != null)
    }

    fun comments(a: Activity, scr: FrameLayout) = withAccount(a, scr) {
        val owner = HypePhone.accountId; val post = commentsPost
        // Returning to the same post under the same account reuses the draft, including one still
        // being sent.
        val draft = drafts.getOrPut("$owner:$post") { HypeInstaCommentDraft427(owner, post) }
        val publish = Ref.ObjectRef<TextView>()
        val load = Ref.ObjectRef<(Boolean) -> Unit>()
        // Each load takes a new number, and only the reply of the latest load may rebuild the
        // list, so an older reply that arrives late is ignored.
        val loadGeneration = Ref.IntRef()
        lateinit var field: HypeEditText
        // A dedicated root inside scr, used for the commentsCurrent checks and for the attach and
        // layout listeners.
        val root = FrameLayout(a)
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
        frame(a, root, "Comentários") { body ->
            val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            body.addView(list)
            load.element = { _ ->
                val generation = ++loadGeneration.element
                HypePhoneApi.request(a, "state?kind=comments&post=$post") { res, err ->
                    if (generation != loadGeneration.element || !list.isAttachedToWindow) return@request
                    // The list is rebuilt from scratch on each reply, which also drops any pending
                    // "enviando" row.
                    list.removeAllViews()
                    val items = res?.optJSONArray("items")
                    if (res == null) list.addView(t(a, err ?: "Falha ao carregar", 12f, DIM))
                    else if ((items?.length() ?: 0) == 0) list.addView(t(a, "Ainda não há comentários.", 12f, DIM))
                    for (i in 0 until (items?.length() ?: 0)) items?.optJSONObject(i)?.let { c ->
                        list.addView(t(a, c.optString("username", c.optString("name")) + "  " + c.optString("body"), 12f, TEXT).apply { setPadding(0, dp(6f), 0, dp(6f)) })
                    }
                }
            }
            field = field(a, "Adicione um comentário…", draft.text(), 300)
            val send = bold(a, "Publicar", 13f, BLUE).apply { setPadding(dp(10f), dp(8f), 0, dp(8f)) }
            publish.element = send
            // The input row goes in at index 0, above the comment list.
            body.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; addView(field, LinearLayout.LayoutParams(0, -2, 1f)); addView(send) }, 0)
            // Captures the loader already set above, so commentReply can reload the list after a
            // send.
            val pendingView = Ref.ObjectRef<Any?>(); val pendingLoad = Ref.ObjectRef<Any?>().apply { element = load.element }
            send.setOnClickListener {
                // draft.begin returning null means the text can't be sent now; only a toast is
                // shown.
                val attempt = draft.begin(field.text.toString()) ?: run { HypePhone.appToast("O comentário precisa ter de 1 a 300 caracteres."); return@setOnClickListener }
                val payload = JSONObject().put("op", "comment").put("post", post).put("request", attempt.request).put("body", attempt.body)
                val row = t(a, (me?.optString("username") ?: "") + "  " + attempt.body + " · enviando", 12f, DIM)
                list.addView(row); pendingView.element = row
                commentsUpdateSubmit(field, draft, publish)
                // tries counts runs of task. Each run passes the count before incrementing, so the
                // attempts get retry 0, 1 and 2; task refers to itself so commentReply can post it
                // again.
                var tries = 0
                lateinit var task: Runnable
                task = Runnable {
                    val retry = tries++
                    HypePhoneApi.request(a, "action", payload) { res, err -> commentReply(main, task, 1500L, attempt, draft, retry, payload, field, pendingLoad, root, a, pendingView, res, err); commentsUpdateSubmit(field, draft, publish) }
                }
                task.run()
            }
            field.addTextChangedListener(CommentsTextWatcher(draft, field, publish))
            load.element!!(false)
        }
        // Created after frame has run, so field is set by then.
        val observer = CommentsPendingObserver(draft, main, field, load, root, owner, a, publish)
        val layout = ViewTreeObserver.OnGlobalLayoutListener {}
        root.viewTreeObserver.addOnGlobalLayoutListener(layout)
        // The attach listener gets the generation counter, the observer and the layout listener,
        // and works with the root's attachment.
        root.addOnAttachStateChangeListener(CommentsAttachListener(draft, main, observer, field, publish, loadGeneration, root, layout))
    }

    // ---- direct messages ----
    private fun chats(): List<HypePhone.Chat> = HypePhone.dmList().filterIsInstance<HypePhone.Chat>()

    /**
     * Built without withAccount, so direct messages work before there is an Instagram account.
     */
    fun dmList(a: Activity, scr: FrameLayout) {
        val scroll = frame(a, scr, "Direct") { body ->
            val list = chats().filter { it.msgs.isNotEmpty() }
            if (list.isEmpty()) body.addView(t(a, "Nenhuma conversa ainda.", 12f, DIM))
            list.forEach { c ->
                body.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8f), 0, dp(8f))
                    addView(HypePhone.avatarView(a, c.name, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                        // A chat with a blank name is shown by its formatted phone number.
                        addView(bold(a, c.name.ifBlank { HypePhone.fmtPhone(c.phone) }))
                        // The preview is the last message, in the darker colour while the chat has
                        // unread messages.
                        addView(t(a, c.msgs.lastOrNull()?.text.orEmpty(), 11f, if (c.unread > 0) TEXT else DIM).apply { maxLines = 1 })
                    })
                    // Selects the chat and clears the draft before the thread is built.
                    setOnClickListener { dmChat = c.id; dmDraft = ""; page("dmThread") }
                })
            }
        }
        HypeInstaDirectPager.attach(scroll)
    }

    fun dmThread(a: Activity, scr: FrameLayout) {
        HypePhoneApps.currentApp = "insta_dm"
        // No chat matches when dmChat is -1 or the chat is gone; the header then shows a formatted
        // empty number, the list is empty and send does nothing.
        val chat = chats().firstOrNull { it.id == dmChat }
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        col.addView(bold(a, chat?.name?.ifBlank { null } ?: HypePhone.fmtPhone(chat?.phone.orEmpty()), 15f).apply { setPadding(pad(), dp(10f), pad(), dp(8f)) })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(), 0, pad(), 0) }
        val sc = ScrollView(a).apply { addView(list) }
        chat?.msgs?.forEach { m ->
            val own = m.sender == HypePhone.accountId
            list.addView(t(a, m.text, 13f, if (own) Color.WHITE else TEXT).apply {
                background = HypePhone.rbg(if (own) 0xFF3797F0.toInt() else LINE, 16f); setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
            }, LinearLayout.LayoutParams(-2, -2).apply { gravity = if (own) Gravity.END else Gravity.START; topMargin = dp(4f) })
        }
        col.addView(sc, LinearLayout.LayoutParams(-1, 0, 1f))
        val field = field(a, "Mensagem…", dmDraft, 500)
        val mic = HypePhoneIcons.make(a, "mic", dp(24f), TEXT)
        val gal = HypePhoneIcons.make(a, "image", dp(24f), TEXT)
        val sendTxt = bold(a, "Enviar", 13f, BLUE).apply { setPadding(dp(8f), 0, 0, 0) }
        sendTxt.setOnClickListener {
            // Sends dmDraft, not the field's text.
            val text = dmDraft.trim()
            // Nothing is sent without a chat, with only blank text, or when
            // HypePhoneSettings.blockedByAirplane() is true.
            if (chat == null || text.isEmpty() || HypePhoneSettings.blockedByAirplane()) return@setOnClickListener
            // The draft and the field are cleared only when PhoneBridge.phoneAction returns true,
            // so a refused send keeps the text.
            if (PhoneBridge.phoneAction(1, 2, chat.id, "", text)) { dmDraft = ""; field.setText("") }
        }
        gal.setOnClickListener { HypePhone.appToast("Envie fotos pelo WhatsApp.") }
        col.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(6f), pad(), dp(6f) + HypePhone.bottomGestureInset)
            addView(field, LinearLayout.LayoutParams(0, -2, 1f)); addView(mic); addView(gal); addView(sendTxt)
        })
        field.addTextChangedListener(DmThreadTextWatcher(field, mic, gal, sendTxt))
        // Sets the icons and the field once from the current draft before the first edit.
        dmThreadSync(field, mic, gal, sendTxt)
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
        // Posted, so the scroll to the bottom runs after the messages have been laid out.
        sc.post { sc.fullScroll(View.FOCUS_DOWN) }
        // Unread messages are cleared locally before the bridge is told, so the DM list shows them
        // as read at once.
        chat?.let { if (it.unread > 0) { it.unread = 0; PhoneBridge.phoneAction(1, 3, it.id, "", "") } }
    }

    /** Mic and gallery while the draft is empty; the send button once there is text. */
    fun dmThreadSync(field: HypeEditText, mic: HypePhoneIcons.Icon, gal: HypePhoneIcons.Icon, sendTxt: TextView) {
        // A draft of only spaces counts as empty, so mic and gallery stay visible.
        val typing = dmDraft.isNotBlank()
        mic.visibility = if (typing) View.GONE else View.VISIBLE
        gal.visibility = if (typing) View.GONE else View.VISIBLE
        sendTxt.visibility = if (typing) View.VISIBLE else View.GONE
        // Writes only when the text differs, so a call from the text watcher does not set the same
        // text again.
        if (field.text.toString() != dmDraft) field.setText(dmDraft)
    }
}
