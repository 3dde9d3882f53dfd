/*
 * Downloads the file at the intent's url on a background thread into the app's external files
 * directory, or into internal files if that is unavailable. It stops the service for that start
 * once the download ends, whether it succeeded or failed, and shows a toast on failure.
 */
package com.zenbetix.friend.common.download

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 *@包名：com.zenbetix.friend.common.download
 *@类名：DownloadService
 * 在子线程下载extra "url" 的安装包到应用的文件目录，完成后停止自己，失败时提示
 */
class DownloadService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra("url")
        if (TextUtils.isEmpty(url)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The network call runs on its own thread so that the blocking execute below stays off the
        // main thread.
        Thread {
            try {
                val response = OkHttpClient().newCall(Request.Builder().url(url!!).build()).execute()
                response.use {
                    if (!it.isSuccessful || it.body() == null) {
                        throw Exception("下载失败")
                    }
                    // The name comes from the url's last path segment, so .../app/v2.apk saves as
                    // v2.apk; a url without one saves as update.apk.
                    val name = Uri.parse(url).lastPathSegment ?: "update.apk"
                    val file = File(getExternalFilesDir(null) ?: filesDir, name)
                    file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                }
            } catch (e: Exception) {
                // The toast is posted to the main looper because this code runs on the download
                // thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(applicationContext, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
            // Stopping by startId ends the service only if no newer start has arrived, so an
            // earlier download finishing does not stop one still in use.
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }
}
