package imageloader

import android.net.Uri
import com.squareup.picasso.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request

/** Lets Picasso download through the app's OkHttp client; an HTTP error fails the image. */
class PicassoDownloader(private val client: OkHttpClient) : Downloader {
    override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
        val response = client.newCall(Request.Builder().url(uri.toString()).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Downloader.ResponseException("HTTP " + response.code, networkPolicy, response.code)
        }
        return Downloader.Response(response.body!!.byteStream(), false, response.body!!.contentLength())
    }

    /** The client is the app's own and stays open. */
    override fun shutdown() {}
}
