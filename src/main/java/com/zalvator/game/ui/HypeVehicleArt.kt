/*
 * Loads vehicle images from the app's assets by model id. Each load tries a .webp, then a .png,
 * then a shared tinted default image, and results go into a 32-entry LRU cache guarded by lock.
 * picture loads synchronously on the caller's thread. bind sends a load to a single daemon worker
 * and merges concurrent requests for the same model into the waiting map. It then posts the result
 * to the main thread, where a view is updated only if its tag still equals the binding and the
 * session token has not changed.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object HypeVehicleArt {
    /**
     * Stored as the view's tag, and data-class equality lets a later bind on the same view
     * supersede an earlier one.
     */
    private data class Binding(val session: Int, val model: Int)
    /**
     * The weak reference keeps a queued request from holding a view alive.
     */
    private data class Subscriber(val binding: Binding, val view: WeakReference<ImageView>)

    /**
     * One bound for cache entries, queued loader tasks, models in flight and subscribers per
     * model.
     */
    private const val CAPACITY = 32
    private val lock = Any()
    private val fallbackLock = Any()
    // Access-ordered LRU cache; a null value records that no art could be loaded.
    private val cache = object : LinkedHashMap<Int, Bitmap?>(CAPACITY, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap?>?): Boolean =
            size > CAPACITY
    }
    private val waiting = HashMap<Int, MutableList<Subscriber>>()
    /**
     * One thread with a 32-slot queue, so with AbortPolicy a further task throws
     * RejectedExecutionException, which bind handles.
     */
    private val loader = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(CAPACITY),
        ThreadFactory { Thread(it, "hype-vehicle-art").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var fallback: Bitmap? = null

    private fun load(context: Context, path: String): Bitmap? =
        try {
            // use closes the stream even when decoding throws, and any failure, including a
            // missing asset, yields null.
            context.assets.open(path).use(BitmapFactory::decodeStream)
        } catch (_: Exception) {
            null
        }

    // Tinted copy of the default vehicle image, created once and shared.
    private fun placeholder(context: Context): Bitmap? {
        fallback?.let { return it }
        val global = load(context, "hud/vehicles/default_vehicle.png") ?: return null
        val tinted = Bitmap.createBitmap(global.width, global.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            colorFilter = PorterDuffColorFilter(0xFFB8BDC5.toInt(), PorterDuff.Mode.SRC_IN)
        }
        Canvas(tinted).drawBitmap(global, 0f, 0f, paint)
        global.recycle()
        // Two threads may each build a tinted copy, but the lock keeps only the first stored one
        // and the other recycles its own, so every caller shares one bitmap.
        return synchronized(fallbackLock) { fallback ?: tinted.also { fallback = it } }.also {
            if (it !== tinted) tinted.recycle()
        }
    }

    fun picture(model: Int, context: Context? = HypeServices.activity): Bitmap? {
        // containsKey separates a cached null from an absent key, and the read also refreshes the
        // entry's LRU position.
        synchronized(lock) { if (cache.containsKey(model)) return cache[model] }
        // Nothing is cached here, so a later call with a context can still load.
        if (context == null) return null
        val bitmap = load(context, "hud/vehicles/$model.webp")
            ?: load(context, "hud/vehicles/$model.png")
            ?: placeholder(context)
        synchronized(lock) { cache[model] = bitmap }
        return bitmap
    }

    fun bind(view: ImageView, model: Int, session: Int = HypeServices.token) {
        val binding = Binding(session, model)
        // The tag is set first, so even a cache hit invalidates a pending delivery for this view's
        // earlier binding.
        view.tag = binding
        synchronized(lock) {
            if (cache.containsKey(model)) {
                view.setImageBitmap(cache[model])
                return
            }
            waiting[model]?.let { queued ->
                queued.removeAll { it.view.get() == null }
                if (queued.size < CAPACITY) queued.add(Subscriber(binding, WeakReference(view)))
                return
            }
            // With 32 models already in flight, no load starts and the view stays as it is until
            // bound again.
            if (waiting.size >= CAPACITY) return
            waiting[model] = mutableListOf(Subscriber(binding, WeakReference(view)))
        }
        // The application context keeps the worker from holding the activity.
        val context = view.context.applicationContext
        try {
            loader.execute {
                val bitmap = load(context, "hud/vehicles/$model.webp")
                    ?: load(context, "hud/vehicles/$model.png")
                    ?: placeholder(context)
                // Caching and removing the waiters in one locked step means a bind arriving
                // afterwards gets a cache hit instead of an empty waiting entry.
                val subscribers = synchronized(lock) {
                    cache[model] = bitmap
                    waiting.remove(model)
                }.orEmpty()
                main.post {
                    subscribers.forEach { subscriber ->
                        val target = subscriber.view.get()
                        // For example, a view bound to model 7 and then to model 9 carries
                        // Binding(s, 9), so the result for 7 is skipped.
                        if (target != null && target.tag == subscriber.binding &&
                            target.isAttachedToWindow && HypeServices.token == subscriber.binding.session
                        ) {
                            target.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // Clearing the entry lets a later bind for this model try again, and its queued
            // subscribers receive nothing.
            synchronized(lock) { waiting.remove(model) }
        }
    }
}
