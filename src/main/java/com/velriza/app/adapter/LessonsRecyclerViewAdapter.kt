/*
 * Shows a list of lessons in which each row can be tapped open to show a nested list of that
 * lesson's units. Opening a row calls fetchData. In online mode it posts the lesson id with the
 * auth params, saves the parsed units locally under that lesson id, and then shows them. A server
 * failure, an unparsable body, a network error or offline mode all fall back to the units saved
 * locally. loadData builds a new units adapter for each load and tracks it, so refreshData can
 * notify every list that has been filled.
 */
package com.velriza.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.velriza.app.AppController
import com.velriza.app.R
import com.velriza.app.modal.LessonItem
import com.velriza.app.modal.ServerResponseItem
import com.velriza.app.modal.UnitItem
import com.velriza.app.utils.AppUtils
import com.velriza.app.utils.ThemeUtils
import com.google.gson.Gson

/**
 * lessonItems maps one to one onto adapter positions. courseId and subjectId are not used here and
 * are handed unchanged to every units adapter that loadData creates.
 */
class LessonsRecyclerViewAdapter(val context: Context,
                                 private val lessonItems: List<LessonItem>,
                                 private val courseId: Int,
                                 private val subjectId: Int
) :
    RecyclerView.Adapter<LessonsRecyclerViewAdapter.MyViewHolder>() {

    /**
     * Holds the units adapter of each list loadData filled, so refreshData can redraw them all. A
     * load replaces the entry of the adapter its list showed before.
     */
    private val unitsRecyclerViewAdapters = ArrayList<UnitsRecyclerViewAdapter>()

    /**
     * rlUnits is the container that collapses and expands, and rvUnits inside it is the nested
     * list that loadData fills.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivLessonLogo: ImageView = view.findViewById(R.id.ivLessonLogo)
        var ivCarat: ImageView = view.findViewById(R.id.ivCarat)
        var tvLessonName: TextView = view.findViewById(R.id.tvLessonName)
        var rlLessons: RelativeLayout = view.findViewById(R.id.rlLessons)
        var rlUnits: RelativeLayout = view.findViewById(R.id.rlUnits)
        var rvUnits: RecyclerView = view.findViewById(R.id.rvUnits)
    }

    /**
     * Gives each view a light and a dark colour pair. It runs at the end of every bind, so a
     * recycled holder picks up the current theme.
     */
    private fun setupTheme(holder: MyViewHolder) {
        ThemeUtils.changeTextColor(context, holder.tvLessonName, R.color.textColorLight, R.color.textColorDark)
        ThemeUtils.changeBackgroundResource(context, holder.rlLessons, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(context, holder.rlUnits, R.color.white, R.color.black)
        ThemeUtils.changeBackgroundResource(context, holder.rvUnits, R.color.white, R.color.black)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.custom_lesson_select_recycler_view_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val lessonItem = lessonItems[position]
        holder.tvLessonName.text = lessonItem.name

        // A null or empty picUrl both fall back to the bundled drawable. Otherwise the stored file
        // name is appended to the upload base path. The else branch also replaces any image left
        // on a recycled holder.
        if (lessonItem.picUrl != null && lessonItem.picUrl != "") {
            AppUtils.loadImage(context, "https://www.learning-app.example/education_app/uploads/" + lessonItem.picUrl, holder.ivLessonLogo)
        } else {
            holder.ivLessonLogo.setImageResource(R.drawable.learn)
        }
        // A recycled holder may still be expanded for another lesson, so each bind starts collapsed.
        holder.rlUnits.visibility = View.GONE
        holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_down)
        // The listener checks visibility at click time, so each tap toggles the row. Every expand
        // calls fetchData again, which means reopening a row reloads its units and builds a new
        // adapter. Collapsing only hides the list.
        holder.rlLessons.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (holder.rlUnits.visibility == View.GONE) {
                    holder.rlUnits.visibility = View.VISIBLE
                    holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_up)
                    fetchData(holder.rvUnits, lessonItem.id)
                } else {
                    holder.rlUnits.visibility = View.GONE
                    holder.ivCarat.setImageResource(R.drawable.ic_keyboard_arrow_down)
                }
            }
        })

        setupTheme(holder)
    }

    private fun fetchData(rv: RecyclerView, lessonId: Int) {
        if (AppController.isAppModeOnline) {
            val pb = AppUtils.showProgress(context)
            val request = object : StringRequest(
                Request.Method.POST,
                "https://www.learning-app.example/education_app/api/getAllUnits.php",
                Response.Listener {
                    // The progress indicator is hidden before parsing, so it is dismissed on both
                    // the success path and the failure path.
                    AppUtils.hideProgress(pb)
                    val gson = Gson()
                    try {
                        val serverResponseItem = gson.fromJson(it, ServerResponseItem::class.java)
                        // success is compared with true, so a missing (null) flag is treated the
                        // same as false.
                        if (serverResponseItem.success == true) {
                            if (serverResponseItem.data != null) {
                                // server is working
                                // first fetch items from server and store them locally
                                val unitItemsArray =
                                    gson.fromJson(serverResponseItem.data, Array<UnitItem>::class.java)
                                val unitItems = unitItemsArray.toList()
                                // Units are saved under lessonId before they are shown, so the
                                // offline and fallback paths later read the same rows for this
                                // lesson.
                                UnitItem.saveAll(context, unitItems, lessonId)

                                // then show the fetched items
                                loadData(rv, unitItems)
                            } else {
                                // Thrown into the catch below, so a failed response prints a trace
                                // and shows the saved units.
                                throw VolleyError(serverResponseItem.message)
                            }
                        } else {
                            // success false
                            throw VolleyError(serverResponseItem.message)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        loadData(rv, UnitItem.getAllItemsByLessonId(context, lessonId))
                    }
                }, Response.ErrorListener {
                    // A network error shows the saved units, as offline.
                    AppUtils.hideProgress(pb)
                    loadData(rv, UnitItem.getAllItemsByLessonId(context, lessonId))
                }
            ) {
                // The auth params are copied first and lesson_id is set after them, so lesson_id
                // overrides any auth entry that uses the same key.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params.putAll(AppUtils.getAuthParams(context))

                    // the POST parameters:
                    params["lesson_id"] = lessonId.toString()
                    return params
                }
            }
            AppController.instance?.addToRequestQueue(request)
        } else {
            loadData(rv, UnitItem.getAllItemsByLessonId(context, lessonId))
        }

    }

    /**
     * Example: expanding a lesson's row creates A1 and tracks [A1]. Collapsing and expanding it
     * again builds A2, removes A1 (the adapter rv still holds), and leaves [A2]. When rv has no
     * adapter yet, remove finds nothing and the list is unchanged.
     */
    private fun loadData(rv: RecyclerView, unitItems: List<UnitItem>) {
        val unitsRecyclerViewAdapter = UnitsRecyclerViewAdapter(context, unitItems, courseId, subjectId)
        unitsRecyclerViewAdapters.remove(rv.adapter)
        AppUtils.setupLinearRecyclerView(context, unitsRecyclerViewAdapter, rv, true)
        unitsRecyclerViewAdapters.add(unitsRecyclerViewAdapter)
    }

    override fun getItemCount() = lessonItems.size

    /**
     * Only lists filled at least once are notified, and each list's latest adapter is notified
     * once.
     */
    fun refreshData() {
        for (i in 0 until unitsRecyclerViewAdapters.size) {
            unitsRecyclerViewAdapters[i].notifyDataSetChanged()
        }
    }
}
