/*
 * Shows the phone's messaging app: a searchable list of conversations when chatId is negative, or
 * one thread with a composer when it is positive. open saves the current draft, sets chatId and
 * asks HypePhone for a cached page made by build. build lays out the header, then the search box
 * or the composer, then a scrolling container, and draw fills that container from HypePhone.chats.
 * Server pushes arrive through onPush, which redraws only while this app's list is on screen and
 * clears the composer once its own text comes back as sent. Drafts live in memory, one per chat,
 * until resetAccount.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

object HypePhoneMessages {
    var chatId = -1
        private set
    /**
     * Unsent composer text keyed by chat id: saveDraft writes it, build reads it back, and a
     * matching messageSent push removes it.
     */
    private val drafts = mutableMapOf<Int, String>()
    private var list: LinearLayout? = null
    private var scroll: ScrollView? = null
    private var editor: EditText? = null
    /**
     * The search text outlives rebuilds, so build refills the search box with it.
     */
    internal var query = ""

    /**
     * Clears every per-account field, so the next build starts on the list with no drafts and no
     * search.
     */
    fun resetAccount() { drafts.clear(); chatId = -1; list = null; scroll = null; editor = null; query = "" }

    private fun dp(value: Float) = HypePhone.dpx(value)

    private fun text(activity: Activity, value: String, size: Float, color: Int = Color.BLACK) =
        TextView(activity).apply { this.text = value; textSize = size; setTextColor(color) }

    /**
     * Pushes redraw only when the phone is open, sms is the current app and the last list built is
     * still attached, so a detached container from an old page is never refilled.
     */
    private fun active() = HypePhone.isOpen() && HypePhoneApps.currentApp == "sms" && list?.isAttachedToWindow == true

    /**
     * Calling open() with no argument goes back to the conversation list.
     */
    fun open(id: Int = -1) {
        // saveDraft has to run before editor is cleared and chatId changes, or the draft is lost
        // or saved under the new chat's id.
        saveDraft()
        editor = null
        chatId = id
        HypePhone.invalidatePageCache("app:sms:")
        // The trailing lambda is the back action: inside a thread it goes back to the list, and on
        // the list it goes home.
        HypePhone.openPageCached(::build, -1 to -1, "sms:$id") { if (chatId > 0) open() else HypePhone.home() }
    }

    fun build(activity: Activity, host: FrameLayout) {
        // Setting currentApp here is what active() later checks before onPush redraws.
        HypePhoneApps.currentApp = "sms"
        editor = null
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        page.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12f), dp(14f), dp(12f), dp(14f))
            // On the list the back arrow has no text but stays clickable; tapping it only reopens
            // the list.
            addView(text(activity, if (chatId > 0) "‹" else "", 26f, 0xFF007AFF.toInt()).apply { setOnClickListener { open() } }, LinearLayout.LayoutParams(dp(25f), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(text(activity, if (chatId > 0) HypePhone.chatName(chatId) else "Mensagens", if (chatId > 0) 17f else 27f).apply { typeface = Typeface.DEFAULT_BOLD; maxLines = 1 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(activity, if (chatId > 0) "Ligar" else "＋", 22f, 0xFF007AFF.toInt()).apply {
                setOnClickListener {
                    // Calls the chat's phone number; if the chat id is no longer found, nothing
                    // happens.
                    if (chatId > 0) HypePhone.chatById(chatId)?.let { HypePhoneCalls.call(it.phone) }
                    else {
                        val to = HypeEditText(activity).apply { hint = "Para: número"; inputType = InputType.TYPE_CLASS_PHONE }
                        HypeSheet.Builder(activity).setTitle("Nova mensagem").setView(to).setPositiveButton("Continuar") { _, _ ->
                            val phone = HypePhone.normPhone(to.text.toString())
                            if (HypePhone.validPhone(phone)) HypePhone.chatWith(phone, 2) else HypePhone.appToast("Número inválido")
                        }.setNegativeButton("Cancelar", null).show()
                    }
                }
            })
        })
        if (chatId < 0) {
            page.addView(HypeEditText(activity).apply {
                hint = "Buscar"; isSingleLine = true; setTextColor(Color.BLACK); setText(query)
                background =
                    HypePhone.rbg(0xfff0f0f4.toInt(), 12f); setPadding(dp(12f), 0, dp(12f), 0)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
                        // Each keystroke stores the query and refills the list in place, without
                        // rebuilding the page.
                        query = s.toString(); draw(activity)
                    }

                    override fun afterTextChanged(s: Editable?) {}
                })
            }, LinearLayout.LayoutParams(-1, dp(38f)).apply { setMargins(dp(14f), 0, dp(14f), dp(10f)) })
        }
        val items = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(8f), dp(14f), dp(8f)) }
        // list and scroll are kept so draw and onPush can refill and scroll this same container
        // later.
        list = items
        val scrollView = ScrollView(activity).apply { addView(items) }
        scroll = scrollView
        // Zero height with weight 1 lets the scroll view take all the space between header and
        // composer.
        page.addView(scrollView, LinearLayout.LayoutParams(-1, 0, 1f))
        if (chatId > 0) {
            page.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(8f), dp(12f), dp(10f))
                val input = HypeEditText(activity).apply {
                    // The composer starts with this chat's draft, accepts at most 500 characters
                    // and is kept as editor so saveDraft and onPush can read it.
                    hint = "Mensagem de texto"; setTextColor(Color.BLACK); maxLines = 4; setText(drafts[chatId] ?: ""); background = HypePhone.rbg(0xfff0f0f4.toInt(), 18f); setPadding(dp(12f), dp(8f), dp(12f), dp(8f)); filters = arrayOf(
                        InputFilter.LengthFilter(500)
                    ); editor = this
                }
                addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(activity, "↑", 25f, 0xFF34C759.toInt()).apply { gravity = Gravity.CENTER; setOnClickListener {
                    // Trimmed text is sent only if it is non-empty and airplane mode does not
                    // block it; the field is not cleared here but when the messageSent push comes
                    // back.
                    val value = input.text.toString().trim()
                    if (value.isNotEmpty() && !HypePhoneSettings.blockedByAirplane()) PhoneBridge.phoneAction(1, 2, chatId, "", value)
                } }, LinearLayout.LayoutParams(dp(42f), dp(42f)))
            })
            HypePhone.ensureHistory(chatId)
        }
        host.addView(page, FrameLayout.LayoutParams(-1, -1)); draw(activity)
    }

    internal fun draw(activity: Activity) {
        // Every call empties the container and rebuilds all rows from scratch.
        val target = list ?: return; target.removeAllViews()
        if (chatId < 0) {
            // Names match without regard to case, phones as a plain case-sensitive substring; an
            // empty query matches every chat. Chats with no messages sort as timestamp 0, so they
            // go last.
            val visible = HypePhone.chats.filter { it.app == 2 && (it.name.contains(query, true) || it.phone.contains(query)) }
                .sortedByDescending { it.msgs.lastOrNull()?.ts ?: 0L }
            if (visible.isEmpty()) target.addView(text(activity, "Nenhuma conversa", 15f, 0xFF888888.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, dp(50f), 0, 0) })
            for (chat in visible) {
                target.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(8f), dp(14f), dp(8f), dp(14f)); setOnClickListener { open(chat.id) }
                    addView(text(activity, (if (chat.unread > 0) "●  " else "") + chat.name, 17f).apply { typeface = Typeface.DEFAULT_BOLD })
                    // The preview shows the last message, or the formatted phone number when the
                    // chat has no messages.
                    addView(text(activity, chat.msgs.lastOrNull()?.text ?: HypePhone.fmtPhone(chat.phone), 13f, 0xFF888888.toInt()).apply { maxLines = 2 })
                })
                target.addView(View(activity).apply { setBackgroundColor(0xFFe5e5ea.toInt()) }, LinearLayout.LayoutParams(-1, 1))
            }
        } else HypePhone.chatById(chatId)?.let { chat ->
            for (msg in chat.msgs) {
                // Messages from accountId are right-aligned green bubbles and others left-aligned
                // grey; each bubble is at most 78% of HypePhone.sw wide.
                val mine = msg.sender == HypePhone.accountId
                target.addView(text(activity, msg.text, 16f, if (mine) Color.WHITE else Color.BLACK).apply {
                    setPadding(dp(12f), dp(8f), dp(12f), dp(8f)); background = HypePhone.rbg(if (mine) 0xFF34C759.toInt() else 0xFFE9E9EB.toInt(), 18f); maxWidth = (HypePhone.sw * .78f).toInt()
                }, LinearLayout.LayoutParams(-2, -2).apply { gravity = if (mine) Gravity.END else Gravity.START; bottomMargin = dp(6f) })
            }
            // Opening a thread marks it read; unread is zeroed locally first, so a redraw right
            // after does not send the action again.
            if (chat.unread > 0) { chat.unread = 0; PhoneBridge.phoneAction(1, 3, chatId, "", "") }
            // Posted so the scroll runs after the new bubbles are laid out; scrolling at once
            // would use the old height.
            scroll?.post { scroll?.fullScroll(View.FOCUS_DOWN) }
        }
    }

    fun onPush(action: String, payload: JSONObject) {
        if (!active()) return
        // Clears only on messageSent for this chat whose text equals the trimmed composer:
        // composer "oi " and pushed text "oi" match, so both field and draft are cleared, but text
        // typed meanwhile would keep it.
        if (action == "messageSent" && payload.optInt("chatId") == chatId && payload.optJSONObject("message")?.optString("text") == editor?.text?.toString()?.trim()) {
            editor?.text?.clear(); drafts.remove(chatId)
        }
        if (action in setOf("loadData", "history", "messageSent", "receiveMessage", "messageDeleted", "chatsPage")) HypePhone.activity()?.let { draw(it) }
    }

    /**
     * With no composer, as on the list, nothing is saved; otherwise the text is stored under the
     * current chatId.
     */
    fun saveDraft() { editor?.let { drafts[chatId] = it.text.toString() } }
}
