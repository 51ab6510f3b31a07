/*
 * Shows an HTML lesson stored on external storage in a WebView and tracks how long it stays open.
 * The page is found at EducationApp/<last segment of the url
 * extra>/<name>/<folder_name>/index.html. If that page is missing, RequestOpenZip decrypts and
 * unzips a local archive on a worker thread, and if that also fails startDownload fetches the
 * archive; a finished download calls loadContent again. While the screen is active, a one-minute
 * repeating check turns completed units plus elapsed minutes into a score and shows a badge dialog
 * when the score lands exactly on a badge threshold. startTime is shared by the load callback, the
 * scoring and the view logging that onDestroy performs before it deletes the extracted folder.
 */
package com.velriza.app.ui.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.AchievementBadgeItem
import com.velriza.app.modal.ContentViewItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.UnitViewItem
import com.velriza.app.service.DownloadRequest
import com.velriza.app.service.FileDownloadService
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.CryptoUtils
import com.velriza.app.utils.FileUtils
import com.velriza.app.utils.SharedPrefUtils
import com.velriza.app.utils.ThemeUtils
import com.github.jinatonic.confetti.CommonConfetti
import com.github.jinatonic.confetti.ConfettiManager
import com.google.gson.Gson

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hosts the lesson viewer; the suppression covers the deprecated ProgressDialog, AsyncTask, app
 * cache, render priority and Handler APIs used below.
 */
@Suppress("DEPRECATION")
class ContentViewActivity : AppCompatActivity() {

    /**
     * View references bound in onCreate; being lateinit, touching them before setContentView runs
     * throws.
     */
    private lateinit var rlMain: RelativeLayout
    private lateinit var rlHeader: RelativeLayout
    private lateinit var ivFullScreen: ImageView
    private lateinit var pbDownloadProgress: ProgressBar
    private lateinit var wv1: WebView
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var btnOptions: ImageButton

    /**
     * Identifiers read from intent extras; each defaults to 0 when its extra is absent and is
     * later sent to the server or stored with the view records.
     */
    private var contentId: Int = 0
    private var subjectId = 0
    /**
     * Sent as unit_id with bookmarks and stored on the UnitViewItem and ContentViewItem records.
     */
    var unitId = 0
    private var courseId = 0

    /**
     * Flipped by the full-screen button; setMode reads it to pick the layout.
     */
    private var mode = 0 //0 -> normal, 1 -> full screen
    private var desktopMode = false
    /**
     * Wall-clock milliseconds used for both badge scoring and view logging; MyWebChromeClient
     * resets it once the page finishes loading.
     */
    private var startTime = 0L
    /**
     * Non-null once a page path has been resolved; onDestroy uses that to decide whether to delete
     * the extracted lesson folder.
     */
    private var fileDisplayed: File? = null
    /**
     * True from onResume until onStop; both the periodic badge check and showBadgeDialog do
     * nothing while it is false.
     */
    private var isActivityActive = false
    /**
     * Collects every confetti effect started by a badge dialog so the close button can stop them
     * all.
     */
    private val activeConfettiManagers: MutableList<ConfettiManager> = ArrayList()
    private var folderName: String? = null
    private var name: String = ""
    private var achievementBadgeItems: ArrayList<AchievementBadgeItem>? = null
    /**
     * Created during construction on the main thread, so its posted runnables run on the main
     * looper.
     */
    private val nextLevelHandler = Handler()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays; the
        // keep-screen-on flag is cleared again in onDestroy.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_content_view)
        // Set here so elapsed time is measured even if the page never reports full progress.
        startTime = System.currentTimeMillis()


        contentId = intent.getIntExtra("content_id", 0)
        courseId = intent.getIntExtra("course_id", 0)
        subjectId = intent.getIntExtra("subject_id", 0)
        unitId = intent.getIntExtra("unit_id", 0)
        folderName = intent.getStringExtra("folder_name")

        // In desktop mode a desktop browser user-agent string is sent, so pages that check it
        // serve their desktop layout.
        desktopMode = intent.getBooleanExtra("is_desktop_mode", false)

        rlMain = findViewById(R.id.rlMain)
        rlHeader = findViewById(R.id.rlHeader)
        ivFullScreen = findViewById(R.id.ivFullScreen)
        pbDownloadProgress = findViewById(R.id.pbDownloadProgress)
        wv1 = findViewById(R.id.wv1)

        if (desktopMode) {
            wv1.settings.userAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_5) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/83.0.4103.97 Safari/537.36"
        }

        btnBack = findViewById(R.id.btnBack)
        btnOptions = findViewById(R.id.btnOptions)
        tvTitle = findViewById(R.id.tvTitle)

        // The name extra is required: the !! throws if it is missing. It is also used as a folder
        // name in every lesson path.
        name = intent.getStringExtra("name")!!

        tvTitle.text = name

        btnBack.setOnClickListener {
            finish()
        }

        pbDownloadProgress.max = 100

        // Clearing the cache and using LOAD_NO_CACHE makes each visit read the freshly extracted
        // files rather than earlier cached copies.
        wv1.clearCache(true)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv1.webViewClient = WebViewClient()

        wv1.webChromeClient = MyWebChromeClient()


        wv1.settings.javaScriptEnabled = true
        wv1.settings.domStorageEnabled = true
        wv1.settings.setAppCacheEnabled(true)
        wv1.settings.setSupportZoom(true)
        wv1.settings.builtInZoomControls = true
        wv1.settings.displayZoomControls = true
        // Starts the page at 250% zoom; the zoom settings above let the user change it.
        wv1.setInitialScale(250)
        wv1.settings.loadWithOverviewMode = true
        wv1.settings.useWideViewPort = true
        wv1.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        wv1.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        wv1.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wv1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        wv1.isScrollbarFadingEnabled = true

        // Hardware layer from KitKat on, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv1.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            wv1.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Lets lesson media start without a tap.
        wv1.settings.mediaPlaybackRequiresUserGesture = false
        wv1.settings.allowContentAccess = true

        loadContent()

        // Toggles mode between 0 and 1, then applies the new layout.
        ivFullScreen.setOnClickListener {
            if (mode == 0) {
                mode = 1

            } else {
                mode = 0
            }

            setMode()
        }

        btnOptions.setOnClickListener {
            showPopup(it)
        }

        // Starts the badge check loop; the first check runs one minute after this call.
        startCheckingNextLevel()
    }

    /**
     * Posts a runnable that reposts itself every 60 000 ms. Removing pending callbacks first keeps
     * a single loop running. The loop keeps rescheduling while the activity is stopped and only
     * skips the check; onDestroy removes it.
     */
    private fun startCheckingNextLevel() {
        nextLevelHandler.removeCallbacksAndMessages(null)
        val nextLevelRunnable: Runnable = object : Runnable {
            override fun run() {
                if (isActivityActive) {
                    checkNextLevel()
                }

                nextLevelHandler.postDelayed(this, 60000L)
            }
        }

        nextLevelHandler.postDelayed(nextLevelRunnable, 60000L)
    }

    /**
     * Takes the last '/'-separated segment of the url extra as the lesson folder. For example, url
     * "content/math/lesson7" gives EducationApp/lesson7/<name>/<folderName>/index.html. If that
     * file exists it is loaded directly; otherwise RequestOpenZip tries the local encrypted
     * archive. When url is null nothing is loaded. This method is also the completion step after a
     * download.
     */
    private fun loadContent() {
        val url = intent.getStringExtra("url")

        if (url != null) {
            val path =
                "" + Environment.getExternalStorageDirectory().toString() + "/EducationApp/" + url.split("/")
                    .toTypedArray()[url.split("/").toTypedArray().size - 1] + "/" + name + "/" + folderName + "/index.html"
            // Assigned even when the file is missing, so onDestroy cleans up the folder whenever a
            // url extra was present.
            fileDisplayed = File(path)

            if (fileDisplayed!!.exists()) {
                // The page receives app_access=1 plus the user id and mobile number as query
                // parameters.
                wv1.loadUrl(
                    "file://" + Environment.getExternalStorageDirectory() + "/EducationApp/" + url.split("/")
                        .toTypedArray()[url.split("/").toTypedArray().size - 1] + "/" + name + "/" + folderName + "/index.html?app_access=1&user_id=" + AppUtils.getUserId(
                        this
                    ) + "&mobile_number=" + AppUtils.getMobileNumber(this)
                )
            } else {
                //download first
                RequestOpenZip().execute()
            }
        }
    }

    /**
     * Scores locally when the stored last course id is nonzero or the preference helper is
     * unavailable; otherwise the score is 0. Score = completed units + whole minutes since
     * startTime. With 12 completed units and 183 000 ms elapsed, the score is 12 + 3 = 15. A
     * dialog appears only when the score equals the threshold of the badge getNextLevel returns.
     * Because checks run once a minute, the score must hit the threshold at the moment of a check.
     */
    private fun checkNextLevel() {
        val pref = SharedPrefUtils.getInstance(this)
        val lastCourseId: Int? = pref?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID", 0)
        var isFromLocal = false
        // A null preference instance yields a null lastCourseId, which also counts as local.
        if (lastCourseId == null || lastCourseId != 0) {
            isFromLocal = true
        }

        val score: Int = if (isFromLocal) {
            (UnitViewItem.getAllTotalCompleted(this, AppUtils.getUserId(this)) + (System.currentTimeMillis() - startTime) / 60000).toInt()
        } else {
            0
        }

        val nextLevel = getNextLevel(score)
        // With badges at 10 and 20, a score of 15 picks 20 and shows nothing, while a score of 20
        // picks 20 and shows it.
        if (nextLevel != null && score == nextLevel.score) {
            showBadgeDialog(nextLevel)
        }
    }

    /**
     * Reloads the badge list into the field, then scans it in list order and returns the first
     * badge whose score is at least the given score. It returns null when the list is null or the
     * score exceeds every threshold.
     */
    private fun getNextLevel(score: Int): AchievementBadgeItem? {
        achievementBadgeItems = AppUtils.getAllAchievementBadges()
        if (achievementBadgeItems != null) {
            val len: Int = achievementBadgeItems!!.size
            for (i in 0 until len) {
                if (score <= achievementBadgeItems!![i].score) {
                    return achievementBadgeItems!![i]
                }
            }
        }

        return null
    }

    /**
     * Builds a dialog that can only be closed with btnClose. It recomputes the score with the same
     * rule as checkNextLevel because time has passed since that check. A badge above the current
     * score is shown in grayscale; a reached badge gets endless confetti over the container view.
     * Any exception is printed and the dialog is skipped.
     */
    private fun showBadgeDialog(achievementBadgeItem: AchievementBadgeItem) {
        if (isActivityActive) {
            try {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setContentView(R.layout.dialog_badge)

                val tvInfo = dialog.findViewById<TextView>(R.id.tvInfo)
                val tvLevel = dialog.findViewById<TextView>(R.id.tvLevel)
                val ivBadge = dialog.findViewById<ImageView>(R.id.ivBadge)
                val tvBadgeName = dialog.findViewById<TextView>(R.id.tvBadgeName)
                val btnClose = dialog.findViewById<Button>(R.id.btnClose)
                val progress = dialog.findViewById<ProgressBar>(R.id.pb1)

                tvInfo.visibility = View.VISIBLE
                tvInfo.text = "CONGRATULATIONS!"
                tvLevel.text = "You have achieved ${achievementBadgeItem.name} badge."
                tvBadgeName.text = achievementBadgeItem.name
                ivBadge.setImageResource(achievementBadgeItem.resId)


                val pref = SharedPrefUtils.getInstance(this)
                val lastCourseId: Int? = pref?.getIntegerFromPreference("LOGIN_USER_LAST_COURSE_ID", 0)
                var isFromLocal = false
                if (lastCourseId == null || lastCourseId != 0) {
                    isFromLocal = true
                }

                val score: Int = if (isFromLocal) {
                    (UnitViewItem.getAllTotalCompleted(this, AppUtils.getUserId(this)) + (System.currentTimeMillis() - startTime) / 60000).toInt()
                } else {
                    0
                }

                // Setting saturation to 0 turns the badge image grayscale for a threshold not yet
                // reached.
                if (achievementBadgeItem.score > score) {
                    val matrix = ColorMatrix()
                    matrix.setSaturation(0F); // 0 means grayscale
                    val cf = ColorMatrixColorFilter(matrix)
                    ivBadge.colorFilter = cf
                } else {
                    ivBadge.colorFilter = null

                    val colors = intArrayOf(
                        ContextCompat.getColor(this, R.color.colorPrimary),
                        ContextCompat.getColor(this, R.color.colorAccent)
                    )
                    // infinite() keeps the confetti falling until btnClose terminates it.
                    val confettiManager =
                        CommonConfetti.rainingConfetti(findViewById<ViewGroup>(R.id.container), colors).infinite()
                    activeConfettiManagers.add(confettiManager)
                }

                // The bar shows progress toward this badge; score 15 against threshold 20 fills
                // three quarters.
                progress.max = achievementBadgeItem.score
                progress.progress = score

                btnClose.setOnClickListener {
                    dialog.dismiss()
                    // Terminates every manager collected so far, including ones from earlier
                    // dialogs; the list itself is not cleared.
                    for (cm: ConfettiManager in activeConfettiManagers) {
                        cm.terminate()
                    }
                }

                dialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mode 0 restores the normal frame: non-fullscreen window, rounded background, header,
     * fullscreen icon and 16 dp margins. Mode 1 sets the fullscreen flag, a white background, zero
     * margins and hides the header. The cast requires rlMain's parent to be a LinearLayout, or a
     * ClassCastException is thrown. The margins are edited in place on the existing params object.
     */
    private fun setMode() {
        if (mode == 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            rlMain.background = resources.getDrawable(R.drawable.rounded_background)
            ivFullScreen.setImageResource(R.drawable.ic_fullscreen)
            val lp = rlMain.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(
                AppUtils.convertDpToPixel(16F, this), AppUtils.convertDpToPixel(16F, this),
                AppUtils.convertDpToPixel(16F, this), AppUtils.convertDpToPixel(16F, this)
            )
            rlHeader.visibility = View.VISIBLE
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            rlMain.setBackgroundColor(Color.parseColor("#ffffff"))
            ivFullScreen.setImageResource(R.drawable.ic_fullscreen_exit)
            val lp = rlMain.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(
                AppUtils.convertPixelsToDp(0F, this),
                AppUtils.convertPixelsToDp(0F, this), AppUtils.convertPixelsToDp(0F, this),
                AppUtils.convertPixelsToDp(0F, this)
            )
            rlHeader.visibility = View.GONE
        }
    }

    /**
     * Steps run in this order: stop the badge loop so no check runs during teardown, record the
     * view, delete the extracted lesson folder, destroy the WebView while ignoring errors, and
     * resume the background music that onResume paused.
     */
    override fun onDestroy() {
        nextLevelHandler.removeCallbacksAndMessages(null)
        registerContentView(startTime, contentId)

        if (fileDisplayed != null) {
            // fileDisplayed is only assigned after the url extra was read as non-null, so this !!
            // has a value to work with.
            val filePath = Environment.getExternalStorageDirectory()
                .toString() + "/EducationApp/" + intent.getStringExtra("url")!!.split("/")
                .toTypedArray()[intent.getStringExtra("url")!!.split("/").toTypedArray().size - 1]
            // Deletes EducationApp/<segment> together with the decrypted zip and extracted pages.
            // The encrypted archive sits beside that folder, so it remains and the next visit
            // decrypts it again.
            AppUtils.deleteFolder(File(filePath))
        }

        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            wv1.clearCache(true)
            wv1.destroy()
        } catch (e: Exception) {

        }

        AppController.updateBackgroundMusicState(AppController.Companion.BackgroundMusicState.PLAY)

        super.onDestroy()
    }

    /**
     * The download item is shown only when the app is in online mode. The listener handles
     * bookmark, report, download and WebView update, and returns true for any item so the menu
     * treats the click as consumed.
     */
    private fun showPopup(v: View) {
        val popup = PopupMenu(this, v)
        popup.menuInflater.inflate(R.menu.menu_content, popup.menu)

        val downloadMenu = popup.menu.findItem(R.id.actionDownload)

        downloadMenu.isVisible = AppController.isAppModeOnline

        popup.setOnMenuItemClickListener { item ->

            if (item.itemId == R.id.actionBookmark) {
                saveBookmark(contentId)
            } else if (item.itemId == R.id.actionReport) {
                val intent = Intent(this, ReportActivity::class.java)
                intent.putExtra("content_id", contentId)
                // ReportActivity receives a fixed title string along with the content id.
                intent.putExtra("title", "Subject Name")
                startActivity(intent)
            } else if (item.itemId == R.id.actionDownload) {
                // startDownload appends ".zip" to this address.
                startDownload(String.format("https://www.coursehub.example/education_app/content/%s", intent.getStringExtra("url")))
            } else if (item.itemId == R.id.actionUpdate) {
                var intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Opens the Play Store listing for Android System WebView through the market:
                // scheme in a new task.
                intent.data = Uri.parse("market://details?id=com.google.android.webview&hl=en_IN")
                startActivity(intent)
            }

            true
        }

        popup.show()
    }

    /**
     * Adds ".zip" to the url and saves the download under FileUtils.getDataDir(). Kotlin's split
     * with a String delimiter matches the text backslash-dot literally, so a name like
     * "lesson7.zip" stays whole and the saved file is "lesson7.zip.zip". An ExtractLoc/<segment>
     * directory is created, but unzipping is switched off, so the archive is left as saved. Each
     * listener callback swallows its own exceptions.
     */
    private fun startDownload(url: String) {
        var url = url
        url = "$url.zip"
        val filePath: String =
            File(FileUtils.getDataDir().absolutePath, url.split("/").toTypedArray()[url.split("/")
                .toTypedArray().size - 1].split("\\.").toTypedArray()[0] + ".zip").absolutePath
        val extractPath = FileUtils.getDataDir("ExtractLoc").absolutePath + "/" + url.split("/")
            .toTypedArray()[url.split("/").toTypedArray().size - 1]
        val f = File(extractPath)
        f.mkdirs()
        val request = DownloadRequest(url, filePath)
        request.requiresUnzip = false // for zip file
        request.deleteZipAfterExtract = false
        request.unzipAtFilePath = extractPath // [Optional] unzip file to this dir-path

        val downloadStatusListener: FileDownloadService.OnDownloadStatusListener =
            object : FileDownloadService.OnDownloadStatusListener {
                override fun onDownloadProgress(currentProgress: Int) {
                    try {
                        // A negative progress value switches the bar to indeterminate; 0 to 100
                        // fills the bar, whose max is set in onCreate.
                        if (currentProgress < 0) {
                            pbDownloadProgress.isIndeterminate = true
                        } else {
                            pbDownloadProgress.isIndeterminate = false
                            pbDownloadProgress.progress = currentProgress
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onDownloadCompleted() {
                    try {
                        pbDownloadProgress.visibility = View.GONE

                        AppUtils.showAlert(this@ContentViewActivity, "Success", "Downloaded Successfully.", false)
                        // Calls loadContent again: the page opens if it now exists, otherwise
                        // RequestOpenZip runs once more.
                        loadContent()
                    } catch (e: Exception) {
                    }
                }

                override fun onDownloadStarted() {
                    try {
                        pbDownloadProgress.visibility = View.VISIBLE
                    } catch (e: Exception) {

                    }
                }

                override fun onDownloadFailed(errorCode: Bundle) {
                    try {
                        AppUtils.showAlert(this@ContentViewActivity, "Error", "Download Failed.", false)
                    } catch (e: Exception) {

                    }
                }
            }
        val fileDownloader: FileDownloadService.FileDownloader =
            FileDownloadService.FileDownloader.getInstance(request, downloadStatusListener)

        fileDownloader.download(this)
    }

    /**
     * Posts auth parameters plus content_id and unit_id. The bookmark counts only when success is
     * true and data is non-null. Otherwise a VolleyError carrying the server message is thrown and
     * caught in the same block, which shows that message. Parse errors land there too, while
     * network errors show a generic alert. The request is dropped when AppController.instance is
     * null.
     */
    private fun saveBookmark(contentId: Int) {

        val stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.coursehub.example/education_app/api/addBookmarkWithUnitId.php",
            Response.Listener { response ->
                try {
                    val serverResponseItem =
                        Gson().fromJson(response, ServerResponseItem::class.java)

                    if (serverResponseItem.success == true) {
                        if (serverResponseItem.data != null) {
                            Toast.makeText(this@ContentViewActivity, "Bookmarked!", Toast.LENGTH_SHORT).show()
                        } else {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } else {
                        throw VolleyError(serverResponseItem.message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppUtils.showAlert(this@ContentViewActivity, "Error", e.message, false)
                }
            },
            Response.ErrorListener { error -> // error
                error?.printStackTrace()
                AppUtils.showAlert(this@ContentViewActivity, "Error", "Please try again", false)
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap(AppUtils.getAuthParams(this@ContentViewActivity))

                params["content_id"] = contentId.toString() + ""
                params["unit_id"] = unitId.toString() + ""

                return params
            }
        }

        if (AppController.instance != null) {
            AppController.instance!!.addToRequestQueue(stringRequest)
        }
    }


    /**
     * Saves a UnitViewItem (time in seconds) and a ContentViewItem (slide 0) locally, then posts
     * two requests. The content-view request sends milliseconds computed when Volley reads
     * getParams; the unit-view request sends the seconds stored here. With 90 500 ms elapsed, the
     * unit record holds 90 and the content view posts at least 90 500. Server failures are only
     * printed.
     */
    private fun registerContentView(startTime: Long, contentId: Int) {
        val unitViewItem = UnitViewItem()
        unitViewItem.userId = AppUtils.getUserId(this)
        unitViewItem.unitId = unitId
        // Integer division truncates partial seconds.
        unitViewItem.timeSpent = (System.currentTimeMillis() - startTime) / 1000
        unitViewItem.save(this)

        val contentViewItem = ContentViewItem()
        contentViewItem.contentId = contentId
        contentViewItem.courseId = courseId
        contentViewItem.slideNo = 0
        contentViewItem.studentId = AppUtils.getUserId(this)
        contentViewItem.subjectId = subjectId
        contentViewItem.unitId = unitId
        contentViewItem.save(this)


        val contentViewRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.coursehub.example/education_app/api/addContentView.php",
            Response.Listener { response ->
                try {
                    val serverResponseItem =
                        Gson().fromJson(response, ServerResponseItem::class.java)

                    if (serverResponseItem.success == true) {
                        if (serverResponseItem.data == null) {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } else {
                        throw VolleyError(serverResponseItem.message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error -> // error
                error?.printStackTrace()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap(AppUtils.getAuthParams(this@ContentViewActivity))
                // Evaluated when Volley builds the request body, so it can be slightly later than
                // the onDestroy call.
                params["time_spent"] = (System.currentTimeMillis() - startTime).toString() + ""
                params["content_id"] = contentId.toString() + ""
                params["slide_no"] = "0"
                return params
            }
        }

        if (AppController.instance != null) {
            AppController.instance!!.addToRequestQueue(contentViewRequest)
        }

        val unitViewRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            "https://www.coursehub.example/education_app/api/addUnitView.php",
            Response.Listener { response ->
                try {
                    val serverResponseItem =
                        Gson().fromJson(response, ServerResponseItem::class.java)

                    if (serverResponseItem.success == true) {
                        if (serverResponseItem.data == null) {
                            throw VolleyError(serverResponseItem.message)
                        }
                    } else {
                        throw VolleyError(serverResponseItem.message)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error -> // error
                error?.printStackTrace()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap(AppUtils.getAuthParams(this@ContentViewActivity))
                // Seconds, taken from the item saved above.
                params["time_spent"] = unitViewItem.timeSpent.toString() + ""
                params["content_id"] = contentId.toString() + ""
                return params
            }
        }

        if (AppController.instance != null) {
            AppController.instance!!.addToRequestQueue(unitViewRequest)
        }
    }

    /**
     * Finishes directly instead of calling the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Registering with EventBus here and unregistering in onPause keeps registration paired, since
     * a second register on the same subscriber throws. It also reapplies the theme, marks the
     * screen active for badge checks and pauses background music.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        setupTheme()
        isActivityActive = true

        AppController.updateBackgroundMusicState(AppController.Companion.BackgroundMusicState.PAUSE)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        // The active flag clears only at onStop, so between onPause and onStop checks can still
        // run.
        isActivityActive = false
    }

    /**
     * Any Int event posted on the default bus, including null, reapplies the theme.
     * ThreadMode.MAIN already delivers on the main thread, so runOnUiThread runs the block at
     * once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(value: Int?) {
        runOnUiThread {
            setupTheme()
        }
    }

    /**
     * Passes the light and dark rounded drawables; ThemeUtils chooses which one rlMain gets.
     */
    private fun setupTheme() {
        ThemeUtils.changeBackgroundResource(
            this, rlMain,
            R.drawable.rounded_background, R.drawable.rounded_background_dark
        )
    }

    /**
     * Restarts the timer whenever loading reaches 100%, so timing counts from full load; each
     * navigation that completes resets it again.
     */
    private inner class MyWebChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            if (newProgress >= 100) {
                startTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * On a worker thread, looks for EducationApp/<segment>.zip.zip.aes, decrypts it to
     * <segment>/<name>.zip, unzips that into <segment>/<name>/, and then checks for the index
     * page. publishProgress carries the result: 1 when the page exists, 0 for a missing archive, a
     * missing page or any exception. onProgressUpdate then runs on the UI thread.
     */
    inner class RequestOpenZip : AsyncTask<Void, Int, Void>() {
        var pb: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            pb = AppUtils.showProgress(this@ContentViewActivity)
            if (pb != null) {
                pb!!.show()
            }
        }

        override fun doInBackground(vararg params: Void): Void? {
            val file = File(
                "" + Environment.getExternalStorageDirectory().toString() + "/EducationApp/" + intent.getStringExtra("url")!!
                    .split("/").toTypedArray()[intent.getStringExtra("url")!!.split("/").toTypedArray().size - 1] + ".zip" + ".zip" + ".aes"
            )

            if (file.exists()) {

                try {
                    var path = File(
                        Environment.getExternalStorageDirectory()
                            .toString() + "/EducationApp/" + intent.getStringExtra("url")!!
                            .split("/").toTypedArray()[intent.getStringExtra("url")!!
                            .split("/").toTypedArray().size - 1]
                    )
                    // Creates the lesson folder so the decrypted zip has a parent directory to be
                    // written into.
                    path.mkdirs()

                    path = File(
                        Environment.getExternalStorageDirectory()
                            .toString() + "/EducationApp/" + intent.getStringExtra("url")!!
                            .split("/").toTypedArray()[intent.getStringExtra("url")!!
                            .split("/").toTypedArray().size - 1] + "/" + name + ".zip"
                    )
                    // Writes the decrypted archive to <segment>/<name>.zip, the exact path the
                    // unzip call reads next.
                    CryptoUtils.decrypt("YOUR_16_BYTE_KEY", file, path)

                    val fileDownloadService = FileDownloadService()
                    fileDownloadService.unzip(
                        Environment.getExternalStorageDirectory()
                            .toString() + "/EducationApp/" + intent.getStringExtra("url")!!
                            .split("/").toTypedArray()[intent.getStringExtra("url")!!
                            .split("/").toTypedArray().size - 1] + "/" + name + ".zip",
                        Environment.getExternalStorageDirectory()
                            .toString() + "/EducationApp/" + intent.getStringExtra("url")!!
                            .split("/").toTypedArray()[intent.getStringExtra("url")!!
                            .split("/").toTypedArray().size - 1] + "/" + name + "/", true
                    )

                    // Set on the worker thread; onDestroy later reads it on the main thread to
                    // decide on cleanup.
                    fileDisplayed = File(
                        "" + Environment.getExternalStorageDirectory().toString() + "/EducationApp/" + intent.getStringExtra(
                            "url"
                        )!!.split("/").toTypedArray()[intent.getStringExtra("url")!!.split("/")
                            .toTypedArray().size - 1] + "/" + name + "/" + folderName + "/index.html"
                    )

                    if (fileDisplayed != null && fileDisplayed!!.exists()) {
                        // doInBackground returns Void, so progress values serve as the success
                        // flag.
                        publishProgress(1)
                    } else {
                        publishProgress(0)
                    }
                } catch (e: Exception) {
                    publishProgress(0)
                }
            } else {
                publishProgress(0)
            }

            return null
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)

            try {
                // 1 loads the extracted page with the same query parameters loadContent uses;
                // anything else falls back to downloading.
                if (values[0] != null && values[0] == 1) {
                    wv1.loadUrl(
                        "file://" + Environment.getExternalStorageDirectory() + "/EducationApp/" + intent.getStringExtra(
                            "url"
                        )!!.split("/").toTypedArray()[intent.getStringExtra("url")!!
                            .split("/").toTypedArray().size - 1] + "/" + name + "/" + folderName + "/index.html?app_access=1&user_id=" + AppUtils.getUserId(
                            this@ContentViewActivity
                        ) + "&mobile_number=" + AppUtils.getMobileNumber(this@ContentViewActivity)
                    )
                } else {
                    startDownload(String.format("https://www.coursehub.example/education_app/content/%s", intent.getStringExtra("url")))
                }

                // Dismissed after either branch, unless an exception is thrown before this point.
                if (pb != null) {
                    pb!!.dismiss()
                }
            } catch (e: Exception) {
            }
        }
    }
}
