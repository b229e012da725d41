/*
 * Tests media lookups against the media map in content. getMediaInfo hands a MediaInfo with its
 * variants to onSuccess, or calls onError for an entry without bytes or an unknown id. Bitmap
 * loads fetch from the media-files path once and store the file in app storage under the SHA-256
 * of its URL. Later loads read from there unless ignoreCache is set. Each handler appends to
 * results in callback order.
 */
package io.userwise.userwise_sdk

import android.graphics.Bitmap
import io.userwise.userwise_sdk.internal.utils.HashUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaTest : SdkTest() {
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAE0lEQVR42mP4f5D9Pz7MMDIUAACjnbGBIEY9swAAAABJRU5ErkJggg=="
    /**
     * coin has bytes and one variant. no-file has only a name and content type, and lookups of it
     * are expected to fail.
     */
    private val content = JSONObject("""{"media": {
        "coin": {"name": "coin.png", "content_type": "image/png", "bytes_base64": "$png",
                 "variants": {"small": {"max_width": 4, "max_height": 3, "url": "https://cdn.example/coin-small.png"}}},
        "no-file": {"name": "gone.png", "content_type": "image/png"}}}""")
    private val results = mutableListOf<Any>()

    private val infoHandler = object : MediaInfoHandler {
        override fun onSuccess(mediaInfo: MediaInfo) { results += mediaInfo }
        override fun onError() { results += "error" }
    }
    private val bitmapHandler = object : MediaRawDataHandler {
        override fun onSuccess(data: Bitmap) { results += data }
        override fun onError() { results += "error" }
    }

    @Test
    fun mediaInfoComesWithItsVariants() {
        startSession(content)

        UserWise.getMediaInfo("coin", infoHandler)
        runUntil { results.isNotEmpty() }

        val info = results.single() as MediaInfo
        // The URL is built from the API host and the media id, not from the stored name coin.png.
        assertEquals(MediaInfo("coin", "coin.png", "image/png", 76, "https://${api.host}/media-files/coin"), info)
        assertEquals(listOf(MediaVariant("small", 3, 4, "https://cdn.example/coin-small.png")), info.variants)
    }

    @Test
    fun mediaInfoWithoutAUrlOrUnknownGoesToOnError() {
        startSession(content)

        UserWise.getMediaInfo("no-file", infoHandler)
        UserWise.getMediaInfo("unknown", infoHandler)
        runUntil { results.size == 2 }

        // Both lookups end in onError, even though no-file is known by its id.
        assertEquals(listOf("error", "error"), results)
    }

    @Test
    fun aBitmapIsDownloadedOnceThenReadFromTheAppStorageUnlessTheCacheIsIgnored() {
        startSession(content)
        val url = "https://${api.host}/media-files/coin"

        UserWise.loadBitmapFromMediaId("coin", handler = bitmapHandler)
        runUntil { results.size == 1 }
        // The stored file is named by the SHA-256 of the URL, and its length equals the size
        // MediaInfo reports for coin.
        assertTrue(activity.getFileStreamPath(HashUtils.sha256(url)).length() == 76L)
        UserWise.loadBitmapFromMediaId("coin", handler = bitmapHandler)
        runUntil { results.size == 2 }
        // The second load is served from storage, so there is still only one request.
        assertEquals(1, api.requests("media-files/coin").size)
        UserWise.loadBitmapFromURL(url, ignoreCache = true, handler = bitmapHandler)
        runUntil { results.size == 3 }
        // ignoreCache sends a second request for the same URL.
        assertEquals(2, api.requests("media-files/coin").size)
        assertTrue(results.all { it is Bitmap && it.width == 8 })

        // A URL for the entry without bytes ends in onError rather than a Bitmap.
        UserWise.loadBitmapFromURL("https://${api.host}/media-files/no-file", handler = bitmapHandler)
        runUntil { results.size == 4 }
        assertEquals("error", results.last())
    }
}
