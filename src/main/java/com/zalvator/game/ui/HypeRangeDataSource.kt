/*
 * Wraps another media3 DataSource and passes requests straight through unless the URI is a
 * videoplayback path on a googlevideo.com host. For those, open records the request and fetches
 * the first block. read then drains each block, closes the upstream and opens the next block at
 * the advanced position. position, remaining and chunkRemaining carry this progress between calls.
 * A Content-Range total in the response can shrink remaining to the bytes the server actually has.
 */
package com.zalvator.game.ui

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.EOFException
import java.io.IOException

/** Splits googlevideo.com /videoplayback requests into a series of fixed-size range requests. */
class HypeRangeDataSource(private val upstream: DataSource) : DataSource {
    /**
     * Each range request asks for at most 512 KiB.
     */
    private val block = 512 * 1024L
    private var original: DataSpec? = null
    private var chunked = false
    private var position = 0L
    /**
     * Bytes still owed to the caller across all blocks, or LENGTH_UNSET when the length is
     * open-ended.
     */
    private var remaining = C.LENGTH_UNSET.toLong()
    /**
     * Bytes left in the block that is currently open upstream.
     */
    private var chunkRemaining = 0L

    override fun addTransferListener(listener: TransferListener) = upstream.addTransferListener(listener)
    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun open(spec: DataSpec): Long {
        original = spec
        chunked = spec.uri.host?.endsWith(".googlevideo.com") == true &&
            spec.uri.path?.endsWith("/videoplayback") == true
        if (!chunked) return upstream.open(spec)
        position = spec.position
        remaining = spec.length
        openBlock()
        // The value returned is after any Content-Range clamp, so callers see the length the
        // server reports.
        return remaining
    }

    private fun openBlock() {
        val source = original ?: throw IOException("Stream closed")
        // A request for 1,300,000 bytes becomes blocks of 524,288, 524,288 and 251,424 bytes.
        val wanted = if (remaining == C.LENGTH_UNSET.toLong()) block else minOf(block, remaining)
        upstream.open(source.buildUpon().setPosition(position).setLength(wanted).build())
        // The total comes from the part after the last '/'. With "bytes 0-524287/2000000" it is
        // 2000000, so from position 0 the available length is 2,000,000.
        val total = upstream.responseHeaders.entries.firstOrNull { it.key.equals("Content-Range", true) }
            ?.value?.firstOrNull()?.substringAfterLast('/')?.toLongOrNull()
        if (total != null) {
            val available = (total - position).coerceAtLeast(0)
            // An open-ended request takes its length from the server. A bounded one is never
            // enlarged.
            remaining = if (remaining == C.LENGTH_UNSET.toLong()) available else minOf(remaining, available)
        }
        // The block can never run past the overall remaining count.
        chunkRemaining = if (remaining == C.LENGTH_UNSET.toLong()) wanted else minOf(wanted, remaining)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!chunked) return upstream.read(buffer, offset, length)
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The first read after a block is used up opens the next range before any bytes are
        // copied.
        if (chunkRemaining == 0L) {
            upstream.close()
            openBlock()
        }
        // Reads are capped at the block's remaining bytes, so one call never crosses into the next
        // range.
        val read = upstream.read(buffer, offset, minOf(length.toLong(), chunkRemaining).toInt())
        if (read == C.RESULT_END_OF_INPUT) {
            // End of input is only an error while bytes are still expected.
            if (remaining > 0) throw EOFException("Truncated audio block")
        } else {
            position += read
            chunkRemaining -= read
            // For an open-ended stream, remaining stays LENGTH_UNSET, and reading stops only when
            // upstream reports end of input.
            if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
        }
        return read
    }

    override fun close() {
        // After close, remaining is 0, so further chunked reads return end of input. Clearing
        // original makes openBlock throw.
        original = null
        remaining = 0
        chunkRemaining = 0
        upstream.close()
    }
}
