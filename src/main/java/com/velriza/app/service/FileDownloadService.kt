package com.velriza.app.service

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.velriza.app.utils.NetworkUtils
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Content file transfer and extraction. A plain class, not an Android Service: unzip runs on the
 * caller's thread and FileDownloader runs its own worker thread.
 */
class FileDownloadService {

    /**
     * Extracts every entry of the zip at [zipFilePath] under [destDirectoryPath], creating folders
     * as needed, and deletes the zip afterwards when [deleteZip] is true.
     */
    fun unzip(zipFilePath: String, destDirectoryPath: String, deleteZip: Boolean) {
        val destDirectory = File(destDirectoryPath)
        destDirectory.mkdirs()
        ZipInputStream(File(zipFilePath).inputStream().buffered()).use { zipInput ->
            var entry = zipInput.nextEntry
            while (entry != null) {
                val outFile = File(destDirectory, entry.name)
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { output -> zipInput.copyTo(output) }
                }
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }
        }
        if (deleteZip) {
            File(zipFilePath).delete()
        }
    }

    /**
     * Download callbacks, always delivered on the main thread.
     */
    interface OnDownloadStatusListener {
        fun onDownloadStarted()

        fun onDownloadCompleted()

        /**
         * [resultData] holds the error text under [FileDownloader.KEY_ERROR_MESSAGE].
         */
        fun onDownloadFailed(resultData: Bundle)

        /**
         * A percentage from 0 to 100, or a negative value while the total size is unknown.
         */
        fun onDownloadProgress(progress: Int)
    }

    /**
     * Fetches the request's url (through [NetworkUtils.rewriteUrl]) and saves the bytes, which the
     * server sends AES-encrypted, as "<saveAtFilePath>.aes". The file stays encrypted, so the
     * request's unzip settings are not applied here; ContentViewActivity decrypts and unzips it.
     */
    class FileDownloader private constructor(
        private val request: DownloadRequest,
        private val listener: OnDownloadStatusListener
    ) {
        private val mainHandler = Handler(Looper.getMainLooper())

        companion object {
            const val KEY_ERROR_MESSAGE = "error_message"
            private const val BUFFER_SIZE = 8 * 1024

            fun getInstance(request: DownloadRequest, listener: OnDownloadStatusListener): FileDownloader {
                return FileDownloader(request, listener)
            }
        }

        /**
         * Starts the transfer on a worker thread and returns at once.
         */
        fun download(context: Context) {
            Thread { transfer() }.start()
        }

        private fun transfer() {
            mainHandler.post { listener.onDownloadStarted() }
            val outFile = File(request.saveAtFilePath + ".aes")
            var connection: HttpURLConnection? = null
            try {
                connection = URL(NetworkUtils.rewriteUrl(request.url)).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    postFailure("Server returned HTTP $responseCode")
                    return
                }
                val totalBytes = connection.contentLength.toLong()
                outFile.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var downloadedBytes = 0L
                        var lastProgress: Int? = null
                        var read = input.read(buffer)
                        while (read != -1) {
                            output.write(buffer, 0, read)
                            downloadedBytes += read
                            val progress = if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else -1
                            // Only changes are posted, so the main thread gets at most ~100 updates.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                mainHandler.post { listener.onDownloadProgress(progress) }
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                mainHandler.post { listener.onDownloadCompleted() }
            } catch (e: Exception) {
                // A partial file would later be taken for a complete download.
                outFile.delete()
                postFailure(e.message ?: e.toString())
            } finally {
                connection?.disconnect()
            }
        }

        private fun postFailure(message: String) {
            mainHandler.post {
                val resultData = Bundle()
                resultData.putString(KEY_ERROR_MESSAGE, message)
                listener.onDownloadFailed(resultData)
            }
        }
    }
}
