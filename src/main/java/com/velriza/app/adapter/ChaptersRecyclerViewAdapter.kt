/*
 * Lists chapters as expandable rows; tapping a row opens a nested list of that chapter's lessons.
 * When a row expands, fetchData either posts the chapter id with the auth params to the lessons
 * endpoint and saves the returned lessons, or, when offline or when the request or parsing fails,
 * reads the lessons saved for that chapter. Either way loadData builds a
 * LessonsRecyclerViewAdapter for the nested list and records it, so refreshData can forward to
 * every nested adapter currently tracked.
 */
package com.velriza.app.adapter

import android.app.ProgressDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.ChapterItem
import com.velriza.app.modal.LessonItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson

import java.util.ArrayList

/**
 * courseId and subjectId play no part in showing chapters; they are only handed on to each nested
 * LessonsRecyclerViewAdapter.
 */
class ChaptersRecyclerViewAdapter(val context: Context, private val chapterItems: List<ChapterItem>, private val courseId: Int, private val subjectId: Int) : RecyclerView.Adapter<ChaptersRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Holds the lesson adapter of each list loaded, so refreshData can reach them. A load replaces
     * the entry of the adapter its list showed before.
     */
    private val lessonsRecyclerViewAdapters: MutableList<LessonsRecyclerViewAdapter> = ArrayList()

    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeBackgroundResource(context, holder.rlLessons, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(context, holder.rlChapters, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(context, holder.rvLessons, R.color.white, R.color.black)
        ThemeUtils.changeTextColor(context, holder.tvChapterName, R.color.textColorLight, R.color.textColorDark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_chapter_select_recycler_view_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item: ChapterItem = chapterItems[position]
        holder.tvChapterName.text = item.name
        if (item.picUrl != null && item.picUrl != "") {
            val url = "https://www.eduportal.example/education_app/uploads/" + item.picUrl
            AppUtils.loadImage(context, url, holder.ivChapterLogo)
        } else {
            holder.ivChapterLogo.setImageResource(R.drawable.learn)
        }
        // A recycled holder may still be expanded for another chapter, so each bind starts collapsed.
        holder.rlLessons.visibility = View.GONE
        holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_down)
        // Expands the chapter and loads its lessons, or collapses it
        holder.rlChapters.setOnClickListener {
            // The GONE check lets one listener toggle both ways; only the expand branch fetches,
            // so collapsing never sends a request.
            if (holder.rlLessons.visibility == View.GONE) {
                holder.rlLessons.visibility = View.VISIBLE
                holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_up)
                fetchData(holder.rvLessons, item.id)
            } else {
                holder.rlLessons.visibility = View.GONE
                holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_down)
            }
        }
        setupTheme(holder)
    }

    /**
     * Runs on every expand, so collapsing and reopening a chapter fetches again and replaces the
     * nested adapter.
     */
    private fun fetchData(rv1: RecyclerView, chapterId: Int) {
        // The mode flag is read on each expand, so a mode change affects the next expand, not
        // nested lists already loaded.
        if (AppController.isAppModeOnline) {
            val pb: ProgressDialog = AppUtils.showProgress(context)
            val request: StringRequest =
                object : StringRequest(Method.POST, "https://www.eduportal.example/education_app/api/getAllLessonsByChapter.php",
                    Response.Listener { response ->
                        AppUtils.hideProgress(pb)
                        val gson = Gson()
                        try {
                            val responseItem =
                                gson.fromJson(response, ServerResponseItem::class.java)
                            // Only a literal true counts as success; a null flag is a failure too.
                            // Both throws are caught below, so a failed reply is printed and the
                            // saved lessons are shown.
                            if (responseItem.success != true) {
                                throw VolleyError(responseItem.message)
                            }
                            if (responseItem.data == null) {
                                throw VolleyError(responseItem.message)
                            }
                            // The lessons arrive inside the data field of the reply and are parsed
                            // a second time into an array; a malformed array throws and lands in
                            // the catch, so the saved lessons are shown instead.
                            val arr: Array<LessonItem> = gson.fromJson(
                                responseItem.data,
                                Array<LessonItem>::class.java
                            )

                            val lessonItems: List<LessonItem> = arr.toList()
                            // Stores the fetched lessons under this chapter id before showing
                            // them; the offline and failure paths read lessons back by the same
                            // id.
                            LessonItem.saveAll(context, lessonItems, chapterId)
                            loadData(rv1, lessonItems)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            loadData(rv1, LessonItem.getAllItemsByChapterId(context, chapterId))
                        }
                    },
                    Response.ErrorListener {
                        // The progress dialog is closed on both success and error, so it never
                        // outlives the request. A network error shows the saved lessons, as offline.
                        AppUtils.hideProgress(pb)
                        loadData(rv1, LessonItem.getAllItemsByChapterId(context, chapterId))
                    }) {
                    override fun getParams(): Map<String, String> {
                        // Wrapping the auth params in a new HashMap lets chapter_id be added
                        // without writing into the map AppUtils returned.
                        val params: MutableMap<String, String> =
                            HashMap(AppUtils.getAuthParams(context))
                        params["chapter_id"] = chapterId.toString()
                        return params
                    }
                }

            // Queued on the app-wide request queue; one of the two listeners above runs when the
            // reply or error arrives.
            AppController.instance?.addToRequestQueue(request)
        } else {
            // Offline: use the locally saved lessons
            val lessonItems: List<LessonItem> = LessonItem.getAllItemsByChapterId(context, chapterId)
            loadData(rv1, lessonItems)
        }
    }

    private fun loadData(rv1: RecyclerView, lessonItems: List<LessonItem>) {
        val lessonsRecyclerViewAdapter: LessonsRecyclerViewAdapter =
            LessonsRecyclerViewAdapter(context, lessonItems, courseId, subjectId)
        // For example, expanding chapter A, collapsing it and expanding it again removes A's first
        // lesson adapter before adding the second, so the list holds one adapter for A, not two. A
        // recycled holder's nested list may still carry another chapter's adapter, which is
        // dropped the same way; on a nested list with no adapter yet, nothing is removed.
        lessonsRecyclerViewAdapters.remove(rv1.adapter)
        AppUtils.setupLinearRecyclerView(context, lessonsRecyclerViewAdapter, rv1, true)
        lessonsRecyclerViewAdapters.add(lessonsRecyclerViewAdapter)
    }

    override fun getItemCount(): Int {
        return chapterItems.size
    }

    /**
     * Forwards to each tracked lesson adapter in the order they were added; before any chapter has
     * been expanded the list is empty and nothing happens.
     */
    fun refreshData() {
        for (i in lessonsRecyclerViewAdapters.indices) {
            lessonsRecyclerViewAdapters[i].refreshData()
        }
    }

    /**
     * Holds both the chapter header views and the nested lesson list, so the nested RecyclerView
     * and whatever adapter it last had are reused along with the holder.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivChapterLogo: ImageView = view.findViewById(R.id.ivChapterLogo)
        val ivCarat: ImageView = view.findViewById(R.id.ivCarat)
        val tvChapterName: TextView = view.findViewById(R.id.tvChapterName)
        val rlChapters: RelativeLayout = view.findViewById(R.id.rlChapters)
        val rlLessons: RelativeLayout = view.findViewById(R.id.rlLessons)
        val rvLessons: RecyclerView = view.findViewById(R.id.rvLessons)
    }
}
