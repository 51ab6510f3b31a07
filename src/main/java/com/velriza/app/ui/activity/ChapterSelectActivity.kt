/*
 * Shows the chapters of one subject and can download that subject's content for offline use. On
 * start, and when AppController.isAppModeOnline is set, chapters come from the server and are
 * cached with ChapterItem.saveAll; otherwise they are read from that local store. Either path ends
 * in loadData, which rebuilds the list adapter. The download button fetches every unit of the
 * subject, writes the derived chapter, lesson and unit rows to the local store, then downloads
 * each unit's content zip one after another, because each completion callback starts the next.
 * EventBus is registered only between onResume and onPause, so posted events rebuild the theme and
 * list only while the screen is in front.
 */
package com.velriza.app.ui.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.adapter.ChaptersRecyclerViewAdapter
import com.velriza.app.modal.ChapterItem
import com.velriza.app.modal.LessonItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.UnitItem
import com.velriza.app.service.DownloadRequest
import com.velriza.app.service.FileDownloadService
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.FileUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChapterSelectActivity : AppCompatActivity() {

    /**
     * Both ids come from intent extras and are 0 when the extra is missing.
     */
    private var courseId: Int = 0
    private var subjectId: Int = 0
    /**
     * The adapter receives this list, so it is cleared and refilled in place rather than replaced.
     */
    private val chapterItems: MutableList<ChapterItem> = ArrayList()
    /**
     * Filled by the download fetch; currentDownloadIndex points into it while the sequential
     * download runs.
     */
    private val unitItemsToDownload: MutableList<UnitItem> = ArrayList()
    /**
     * Stays null until the first loadData call, which is why onResume checks it before refreshing.
     */
    private var chaptersRecyclerViewAdapter: ChaptersRecyclerViewAdapter? = null
    private lateinit var btnBack: ImageButton
    private lateinit var btnDownload: ImageButton
    private lateinit var gson: Gson
    private lateinit var tvHeading: TextView
    private lateinit var tvBoardName: TextView
    private lateinit var rv1: RecyclerView
    private lateinit var llMain: LinearLayout
    private lateinit var pbDownloadProgress: ProgressBar
    /**
     * Index of the next unit to start. It is advanced right after each startDownload call.
     */
    private var currentDownloadIndex = 0
    /**
     * totalDownload is the number of units in this run, and totalDownloaded counts completed
     * files; the run ends when they match.
     */
    private var totalDownload = 0
    private var totalDownloaded = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_chapter_select)

        subjectId = intent.getIntExtra("subject_id", 0)
        courseId = intent.getIntExtra("course_id", 0)

        gson = GsonBuilder().create()

        pbDownloadProgress = findViewById(R.id.pbDownloadProgress)
        // With max 100, values passed to onDownloadProgress are shown as a percentage.
        pbDownloadProgress.max = 100

        llMain = findViewById(R.id.llMain)
        rv1 = findViewById(R.id.rv1)
        tvHeading = findViewById(R.id.tvHeading)
        tvBoardName = findViewById(R.id.tvBoardName)
        btnBack = findViewById(R.id.btnBack)
        btnDownload = findViewById(R.id.btnDownload)

        tvHeading.text = intent.getStringExtra("subject_name")
        tvBoardName.text = intent.getStringExtra("board_name")

        btnBack.setOnClickListener {
            finish()
        }
        // Each tap starts a new fetch and download run and resets the counters.
        btnDownload.setOnClickListener {
            fetchUnitsBySubjectIdForDownload()
        }

        fetchItems()
    }

    /**
     * Loads from the network or the local store depending on the app mode. Both branches end in
     * loadData so the list is rebuilt the same way.
     */
    private fun fetchItems() {

        if (AppController.isAppModeOnline) {
            val pb = AppUtils.showProgress(this)
            val strReq = object : StringRequest(Request.Method.POST,
                "https://www.coursehub.example/education_app/api/getAllChapters.php",
                Response.Listener { response ->
                    AppUtils.hideProgress(pb)
                    // A false success flag and missing data both throw VolleyError with the server
                    // message, so they reach the same alert as JSON parse errors.
                    try {
                        val serverResponseItem =
                            gson.fromJson<ServerResponseItem>(response, ServerResponseItem::class.java)
                        // Comparing with true also treats a null success field as failure.
                        if (serverResponseItem.success == true) {
                            if (serverResponseItem.data != null) {
                                chapterItems.clear()
                                // The data field holds a JSON array string that is parsed a second
                                // time into ChapterItem objects.
                                chapterItems.addAll(gson.fromJson<Array<ChapterItem>>(serverResponseItem.data, Array<ChapterItem>::class.java))

                                // Caching here is what the offline branch later reads back through
                                // ChapterItem.getAllItems.
                                ChapterItem.saveAll(this@ChapterSelectActivity, chapterItems, subjectId)

                                loadData()

                            } else {
                                throw VolleyError(serverResponseItem.message)
                            }
                        } else {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } catch (e: Exception) {
                        // e.message can be null, for example when the server sent no message.
                        AppUtils.showAlert(this@ChapterSelectActivity, "Error", e.message, false)
                    }
                },
                Response.ErrorListener { volleyError ->
                    AppUtils.hideProgress(pb)
                    // Network and HTTP errors end here and only hide the progress dialog and alert
                    // the user; the list is left as it was.
                    AppUtils.showAlert(this@ChapterSelectActivity, "Error", "Please try again", false)
                }) {

                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String> {
                    // Copies the auth parameters into a new map so that adding subject_id does not
                    // change the map returned by getAuthParams.
                    val map = HashMap<String, String>(AppUtils.getAuthParams(this@ChapterSelectActivity))
                    map["subject_id"] = subjectId.toString()
                    return map
                }
            }
            // The safe call means that no request is queued when the controller instance is null.
            AppController.instance?.addToRequestQueue(strReq)
        } else {
            // Offline mode shows only what an earlier online load or download stored for this
            // subject.
            chapterItems.clear()
            chapterItems.addAll(ChapterItem.getAllItems(this, subjectId))
            loadData()
        }

    }

    /**
     * Creates a fresh adapter on every call instead of updating the old one, so a later
     * refreshData call in onResume acts on the newest adapter.
     */
    private fun loadData() {
        chaptersRecyclerViewAdapter = ChaptersRecyclerViewAdapter(
            this,
            chapterItems, courseId, subjectId
        )
        AppUtils.setupLinearRecyclerView(this, chaptersRecyclerViewAdapter!!, rv1, true)
    }


    override fun onResume() {
        super.onResume()
        // EventBus throws if the same subscriber registers twice, so this must stay paired with
        // the unregister call in onPause.
        EventBus.getDefault().register(this)

        setupTheme()

        // Lets the list pick up changes made while another screen was in front.
        if (chaptersRecyclerViewAdapter != null)
            chaptersRecyclerViewAdapter!!.refreshData()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Receives every posted Int? event, null included; the value itself is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(masterId: Int?) {
        runOnUiThread {
            setupTheme()
            loadData()
        }
    }

    /**
     * Picks the light or dark background and text colors for the card and both headings.
     */
    private fun setupTheme() {
        ThemeUtils.changeBackgroundResource(
            this,
            llMain,
            R.drawable.rounded_background,
            R.drawable.rounded_background_dark
        )
        ThemeUtils.changeTextColor(this, tvHeading, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeTextColor(this, tvBoardName, R.color.textColorLight, R.color.textColorDark)
    }

    /**
     * Downloads run in a chain: this call starts the first unit, and each completion starts the
     * next until totalDownloaded reaches totalDownload.
     */
    private fun fetchUnitsBySubjectIdForDownload() {
        val pb = AppUtils.showProgress(this)
        val strReq = object : StringRequest(Request.Method.POST,
            "https://www.coursehub.example/education_app/api/getAllUnitsBySubjectId.php",
            Response.Listener { response ->
                AppUtils.hideProgress(pb)
                try {
                    val serverResponseItem =
                        gson.fromJson<ServerResponseItem>(response, ServerResponseItem::class.java)
                    if (serverResponseItem.success == true) {
                        if (serverResponseItem.data != null) {
                            // Each unit row carries its chapter and lesson fields, so the next
                            // three loops build those parent rows from the same flat list.
                            unitItemsToDownload.clear()
                            unitItemsToDownload.addAll(
                                gson.fromJson<Array<UnitItem>>(
                                    serverResponseItem.data,
                                    Array<UnitItem>::class.java
                                )
                            )
                            // A chapter shared by several units is written once per unit row, each
                            // time with the same values taken from that row.
                            for (i in unitItemsToDownload.indices) {
                                var item = ChapterItem()
                                item.id = unitItemsToDownload.get(i).chapterId
                                item.name = unitItemsToDownload.get(i).chapterName
                                item.subjectId = unitItemsToDownload.get(i).subjectId
                                item.languageId = unitItemsToDownload.get(i).languageId
                                item.picUrl = unitItemsToDownload.get(i).chapterPicUrl

                                ChapterItem.updateDatabaseForSubjectId(
                                    this@ChapterSelectActivity,
                                    unitItemsToDownload.get(i).subjectId,
                                    item
                                )
                            }
                            // Lessons are keyed by chapterId in the same way that chapters are
                            // keyed by subjectId above.
                            for (i in unitItemsToDownload.indices) {
                                var item = LessonItem()
                                item.id = unitItemsToDownload.get(i).lessonId
                                item.name = unitItemsToDownload.get(i).lessonName
                                item.chapterId = unitItemsToDownload.get(i).chapterId
                                item.picUrl = unitItemsToDownload.get(i).lessonPicUrl

                                LessonItem.updateDatabaseForChapterId(
                                    this@ChapterSelectActivity,
                                    unitItemsToDownload.get(i).chapterId,
                                    item
                                )
                            }
                            // Unit rows are stored as received, keyed by their lessonId.
                            for (i in unitItemsToDownload.indices) {
                                UnitItem.updateDatabaseForLessonId(
                                    this@ChapterSelectActivity,
                                    unitItemsToDownload.get(i).lessonId,
                                    unitItemsToDownload.get(i)
                                )
                            }
                            // Example with 3 units: the first file (index 0) starts and the index
                            // becomes 1. After completions 1 and 2 the units at index 1 and 2
                            // start. At completion 3 totalDownloaded equals 3, so the success
                            // alert is shown.
                            if (unitItemsToDownload.size > 0) {
                                // Start a fresh download run
                                currentDownloadIndex = 0
                                totalDownloaded = 0
                                totalDownload = unitItemsToDownload.size
                                startDownload(
                                    "https://www.coursehub.example/education_app/content/" + unitItemsToDownload.get(
                                        currentDownloadIndex
                                    ).contentFolderName
                                )
                                currentDownloadIndex++
                            }

                            // Refreshes the list from the store right after the writes; the file
                            // downloads keep running in the background.
                            chapterItems.clear()
                            chapterItems.addAll(ChapterItem.getAllItems(this@ChapterSelectActivity, subjectId))
                            loadData()
                        } else {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } else {
                        throw VolleyError(serverResponseItem.message)
                    }
                } catch (e: Exception) {
                    AppUtils.showAlert(this@ChapterSelectActivity, "Error", e.message,false)
                }
            },
            Response.ErrorListener { volleyError ->
                AppUtils.hideProgress(pb)
                // volleyError.message can be null, in which case the alert has no text.
                AppUtils.showAlert(this@ChapterSelectActivity, "Error", volleyError.message,false)
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                // Only subject_id is sent; the auth parameters that fetchItems adds are not
                // included here.
                val map = HashMap<String, String>()
                map["subject_id"] = subjectId.toString()
                return map
            }
        }
        AppController.instance?.addToRequestQueue(strReq)
    }



    /**
     * zipUrl ends in the content folder name. For a folder "unitA" the file is fetched from zipUrl
     * plus ".zip", and the extract folder is the ExtractLoc data dir followed by "/unitA".
     */
    private fun startDownload(zipUrl: String) {
        val url = zipUrl + ".zip"
        val urlSegments = url.split("/")

        val saveAtFilePath: String =
            FileUtils.getDataDir().absolutePath + "/" + urlSegments.get(urlSegments.size - 1).split("\\.").get(0) + ".zip"

        val unzipAtFilePath: String =
            FileUtils.getDataDir("ExtractLoc").absolutePath + "/" + zipUrl.split("/").get(zipUrl.split("/").size - 1)

        // Creates the extract folder ahead of time, even though unzipping is turned off below.
        File(unzipAtFilePath).mkdirs()

        val downloadRequest =
            DownloadRequest(
                url,
                saveAtFilePath
            )

        // The zip is kept as downloaded and not extracted.
        downloadRequest.setRequiresUnzip(false)
        downloadRequest.setDeleteZipAfterExtract(false)
        downloadRequest.setUnzipAtFilePath(unzipAtFilePath)

        val fileDownloadTask = FileDownloadService.FileDownloader.getInstance(
            downloadRequest,
            object : FileDownloadService.OnDownloadStatusListener {
                override fun onDownloadStarted() {
                    pbDownloadProgress?.visibility = View.VISIBLE
                    // Shows the value of currentDownloadIndex at the moment this callback runs.
                    Toast.makeText(
                        this@ChapterSelectActivity,
                        "Downloading $currentDownloadIndex of $totalDownload",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onDownloadCompleted() {

                    pbDownloadProgress?.visibility = View.GONE

                    // Counts completions instead of reading the index, so the chain stops only
                    // after every started file has finished.
                    totalDownloaded++
                    if (totalDownloaded == totalDownload) {
                        AppUtils.showAlert(this@ChapterSelectActivity, "Success", "Downloaded Successfully.",false)
                    } else {
                        startDownload(
                            "https://www.coursehub.example/education_app/content/" + unitItemsToDownload.get(
                                currentDownloadIndex
                            ).contentFolderName
                        )
                        currentDownloadIndex++
                    }
                }

                // A failure starts no further download, so the remaining units of this run are
                // skipped until the button is tapped again.
                override fun onDownloadFailed(resultData: Bundle) {
                    AppUtils.showAlert(this@ChapterSelectActivity, "Error", "Download Failed.",false)
                }

                override fun onDownloadProgress(progress: Int) {
                    // A negative progress value switches the bar to indeterminate mode.
                    if (progress < 0) {
                        pbDownloadProgress?.isIndeterminate = true
                    } else {
                        pbDownloadProgress?.isIndeterminate = false
                        pbDownloadProgress?.progress = progress
                    }
                }
            })

        // The activity is passed as the context for the download task.
        fileDownloadTask.download(this)
    }

}
