// Stand-in for the app's PHP backend (the real one is not available here): a small working server on the
// JDK's built-in HTTP server with Gson, answering each backend call the app makes from its request, its
// in-memory state and the data file data.json (classpath resource, else stubs/server/data.json).
// Start on its own: main() below (port from args[0], default 8765, loopback only). Tests: StubServer(0).start().
// The payment page is a billing stand-in that answers unpaid; nothing here adds to purchases (tests alone may).
package com.velriza.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class StubServer(port: Int = 0) {
    class User(val id: Int, var uuid: String?, var imei: String, var vendorId: Int = 0) {
        val username get() = "learner$id"
        var mobileNumber = ""
    }
    class Profile(var name: String = "", var age: Int = 0, var contact: String = "", var email: String = "", var goal: Int = -1)
    class Bookmark(val id: Int, val userId: Int, val contentId: Int, val unitId: Int, val createdAt: String)
    class View(val id: Int, val userId: Int, val contentId: Int, val time: Long, val at: LocalDateTime, val slideNo: Int = 0)
    class Report(val id: Int, val userId: Int, val contentId: Int, val message: String, val at: LocalDateTime)
    /** expiry: epoch seconds, null = no time limit. */
    class Purchase(val userId: Int, val contentType: String, val contentId: Int, val expiry: Long?)
    private class Fail(message: String) : Exception(message)

    val data: JsonObject = loadData()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var lastId = 0

    // In-memory state; public so tests can inspect it.
    val users = LinkedHashMap<Int, User>()
    val profiles = HashMap<Int, Profile>()
    val bookmarks = ArrayList<Bookmark>()
    val contentViews = ArrayList<View>()   // time in milliseconds
    val unitViews = ArrayList<View>()      // time in seconds
    val reports = ArrayList<Report>()
    val fcmIds = HashMap<Int, String>()
    val purchases = ArrayList<Purchase>()

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://${http.address.address.hostAddress}:$port"

    init {
        http.createContext("/") { ex -> synchronized(this) { serve(ex) } }
    }

    fun start(): StubServer = apply { http.start() }
    fun stop() = http.stop(0)

    // ---------------------------------------------------------------- data access

    private fun list(name: String): List<JsonObject> = data.getAsJsonArray(name).map { it.asJsonObject }
    private fun find(name: String, id: Int) = list(name).firstOrNull { it.int("id") == id }
    private fun children(name: String, parentKey: String, parentId: Int) = list(name).filter { it.int(parentKey) == parentId }
    private fun JsonObject.int(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""

    /** A new JSON object with the given keys of this one (JSON null where absent) plus the extra pairs. */
    private fun JsonObject.pick(vararg keys: String, extra: Map<String, Any?> = emptyMap()) = JsonObject().also { o ->
        keys.forEach { o.add(it, get(it)) }
        extra.forEach { (k, v) -> o.add(k, gson.toJsonTree(v)) }
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun activePurchase(u: User, type: String, id: Int) =
        purchases.filter { it.userId == u.id && it.contentType == type && it.contentId == id && (it.expiry ?: Long.MAX_VALUE) > now() }
            .maxByOrNull { it.expiry ?: Long.MAX_VALUE }

    /** The expiry of the user's access to a subject (-1 = never expires), or null when the user may not open it. */
    private fun subjectAccess(u: User, subject: JsonObject): Long? {
        val course = find("courses", subject.int("course_id")) ?: return null
        if (course.int("is_demo") == 1) return -1
        val p = activePurchase(u, "course", course.int("id")) ?: activePurchase(u, "subject", subject.int("id")) ?: return null
        return p.expiry ?: -1
    }

    private fun requireSubjectAccess(u: User, subjectId: Int) {
        val subject = find("subjects", subjectId) ?: throw Fail("Unknown subject")
        subjectAccess(u, subject) ?: throw Fail("This subject has not been purchased.")
    }

    private fun content(id: Int) = find("contents", id)

    /** Content-package fields of a content row. */
    private fun packageFields(c: JsonObject?) = mapOf(
        "content_folder_name" to c?.str("content_folder_name"), "original_folder_name" to c?.str("original_folder_name"),
        "no_of_slides" to (c?.getAsJsonArray("slides")?.size() ?: 0), "is_desktop_mode" to (c?.int("is_desktop_mode") ?: 0))

    private fun unitJson(unit: JsonObject, extra: Map<String, Any?> = emptyMap()) =
        unit.pick("id", "name", "title", "pic_url", "lesson_id", "content_id", "mins", extra = packageFields(content(unit.int("content_id"))) + extra)

    private fun userJson(u: User) = mapOf("id" to u.id, "username" to u.username, "mobile_number" to u.mobileNumber)
    private fun profileJson(p: Profile) = mapOf("name" to p.name, "age" to p.age, "contact" to p.contact, "email" to p.email, "daily_task_target" to p.goal)

    // ---------------------------------------------------------------- requests

    private inner class Req(val params: Map<String, String>, val base: String) {
        fun str(k: String) = params[k] ?: throw Fail("Missing $k")
        fun int(k: String) = str(k).trim().toIntOrNull() ?: throw Fail("Invalid $k")
        fun long(k: String) = str(k).trim().toLongOrNull()?.takeIf { it >= 0 } ?: throw Fail("Invalid $k")
        fun user(k: String) = users[int(k)] ?: throw Fail("Unknown user")
        /** The user of an authed call: `user_id`, whose device must be `uuid`. */
        val authed: User by lazy {
            user("user_id").also { if (it.uuid == null || it.uuid != params["uuid"]) throw Fail("This account is active on another device.") }
        }
        fun knownContent(k: String) = int(k).also { content(it) ?: throw Fail("Unknown content") }
    }

    private fun newId() = ++lastId
    private fun idOnly(id: Int) = listOf(mapOf("id" to id))

    private fun Req.handle(name: String): List<Any?> = when (name) {
        "autoRegisterUser" -> {
            val uuid = str("uuid").trim().ifEmpty { throw Fail("Missing uuid") }
            val u = users.values.firstOrNull { it.uuid == uuid } ?: User(newId(), uuid, "").also { users[it.id] = it }
            u.imei = params["imei"] ?: u.imei
            listOf(userJson(u))
        }
        "changeDevice" -> {
            val u = authed
            val uuid = str("device_uuid").trim().ifEmpty { throw Fail("Please enter the new device's id.") }
            users.values.filter { it.uuid == uuid && it !== u }.forEach { it.uuid = null } // the other account loses its device
            u.uuid = uuid
            u.imei = params["device_imei"]?.trim() ?: ""
            listOf()
        }
        "deleteAppUserAccount" -> {
            val id = authed.id
            users.remove(id); profiles.remove(id); fcmIds.remove(id)
            bookmarks.removeIf { it.userId == id }; contentViews.removeIf { it.userId == id }; unitViews.removeIf { it.userId == id }
            listOf()
        }
        "checkVendorCode" -> { idOnly(vendor(str("vendor_name"), str("vendor_code"), str("verification_code")).int("id")) }
        "applyVendorCode" -> {
            val u = user("id")
            val v = vendor(null, str("code"), str("verification_code"))
            if (v.int("id") != int("vendor_id")) throw Fail("Invalid Vendor details!")
            u.vendorId = v.int("id")
            listOf(userJson(u))
        }
        "getAppUserProfile" -> { listOfNotNull(profiles[authed.id]?.let(::profileJson)) }
        "updateUserProfile" -> {
            val p = profiles.getOrPut(user("user_id").id) { Profile() }
            p.name = str("name"); p.contact = str("contact"); p.age = int("age"); p.email = str("email")
            listOf(profileJson(p))
        }
        "setNewDailyGoal" -> {
            val goal = int("new_goal").takeIf { it > 0 } ?: throw Fail("Invalid new_goal")
            val p = profiles.getOrPut(authed.id) { Profile() }
            p.goal = goal
            listOf(profileJson(p))
        }
        "getAppVersion" -> { user("id"); listOf(data.getAsJsonObject("app_version").pick("version_code", "release_notes")) }
        "updateFCMId" -> { fcmIds[user("id").id] = str("fcm_id").trim(); listOf() }

        "getAllBoards" -> { authed; list("boards").map { it.pick("id", "name", "pic_url") } }
        "getBoardItem" -> { authed; listOfNotNull(find("boards", int("id"))?.pick("id", "name", "pic_url")) }
        "getAllMyCoursesByBoardId" -> {
            val u = authed
            children("courses", "board_id", int("board_id")).sortedBy { it.int("pos") }.map { c ->
                val p = activePurchase(u, "course", c.int("id"))
                c.pick("id", "name", "pic_url", "description", "price", "board_id", "is_demo", "pos",
                    extra = mapOf("purchased" to p?.let { 1 }, "expiry_timestamp" to p?.expiry))
            }
        }
        "getAllSubjectsCheckDemo" -> {
            val u = authed
            val courseId = int("course_id")
            find("courses", courseId) ?: throw Fail("Unknown course")
            children("subjects", "course_id", courseId).sortedBy { it.int("pos") }.mapNotNull { s ->
                subjectAccess(u, s)?.let { s.pick("id", "name", "pic_url", "course_id", "price", "pos", extra = mapOf("purchased" to 1, "expiry_timestamp" to it)) }
            }
        }
        "getAllSubjectsForPurchase" -> {
            val u = authed
            children("subjects", "course_id", int("course_id")).sortedBy { it.int("pos") }.map { s ->
                val access = subjectAccess(u, s)
                s.pick("id", "name", "pic_url", "course_id", "price", "pos", extra = mapOf("purchased" to if (access != null) 1 else 0, "expiry_timestamp" to access))
            }
        }
        "getAllChapters" -> {
            val subjectId = int("subject_id")
            requireSubjectAccess(authed, subjectId)
            children("chapters", "subject_id", subjectId).map { it.pick("id", "name", "pic_url", "subject_id", "language_id") }
        }
        "getAllLessonsByChapter" -> {
            val chapter = find("chapters", int("chapter_id")) ?: throw Fail("Unknown chapter")
            requireSubjectAccess(authed, chapter.int("subject_id"))
            children("lessons", "chapter_id", chapter.int("id")).map { it.pick("id", "name", "pic_url", "chapter_id") }
        }
        "getAllUnits" -> {
            val lesson = find("lessons", int("lesson_id")) ?: throw Fail("Unknown lesson")
            requireSubjectAccess(authed, find("chapters", lesson.int("chapter_id"))?.int("subject_id") ?: 0)
            children("units", "lesson_id", lesson.int("id")).map { unitJson(it) }
        }
        "getAllUnitsBySubjectId" -> {
            val subject = find("subjects", int("subject_id")) ?: throw Fail("Unknown subject")
            children("chapters", "subject_id", subject.int("id")).flatMap { ch ->
                children("lessons", "chapter_id", ch.int("id")).flatMap { le ->
                    children("units", "lesson_id", le.int("id")).map {
                        unitJson(it, mapOf("subject_id" to subject.int("id"), "subject_name" to subject.str("name"),
                            "chapter_id" to ch.int("id"), "chapter_name" to ch.str("name"), "chapter_pic_url" to ch.str("pic_url"),
                            "language_id" to ch.int("language_id"), "lesson_name" to le.str("name"), "lesson_pic_url" to le.str("pic_url")))
                    }
                }
            }
        }

        "addContentView" -> {
            val v = View(newId(), authed.id, knownContent("content_id"), long("time_spent"), LocalDateTime.now(), params["slide_no"]?.toIntOrNull() ?: 0)
            contentViews += v
            idOnly(v.id)
        }
        "addUnitView" -> {
            val v = View(newId(), authed.id, knownContent("content_id"), long("time_spent"), LocalDateTime.now())
            unitViews += v
            idOnly(v.id)
        }
        "getTodaysTaskCompletedMins" -> {
            val id = authed.id
            listOf(mapOf("total" to unitViews.filter { it.userId == id && it.at.toLocalDate() == LocalDate.now() }.sumOf { it.time }))
        }
        "addBookmarkWithUnitId" -> {
            val u = authed
            val contentId = knownContent("content_id")
            val unitId = int("unit_id")
            val b = bookmarks.firstOrNull { it.userId == u.id && it.contentId == contentId && it.unitId == unitId }
                ?: Bookmark(newId(), u.id, contentId, unitId, LocalDateTime.now().format(STAMP)).also { bookmarks += it }
            idOnly(b.id)
        }
        "getMyBookmarksWithUnit" -> {
            val id = authed.id
            bookmarks.filter { it.userId == id }.sortedByDescending { it.id }.map { b ->
                val c = content(b.contentId)
                val unit = find("units", b.unitId) ?: list("units").firstOrNull { it.int("content_id") == b.contentId }
                mapOf("id" to b.id, "content_id" to b.contentId, "unit_id" to b.unitId, "content_name" to c?.str("name"),
                    "unit_name" to (unit?.str("name") ?: c?.str("name")), "created_at" to b.createdAt) + packageFields(c)
            }
        }
        "deleteBookmark" -> {
            val id = authed.id
            if (!bookmarks.removeIf { it.userId == id && it.id == int("id") }) throw Fail("Bookmark not found")
            listOf()
        }
        "getMyNotifications" -> {
            val id = authed.id
            list("notifications").filter { it.int("user_id") in listOf(0, id) }.sortedByDescending { it.str("created_at") }.map {
                val pic = it.str("pic_url")
                it.pick("id", "heading", "description", "url", "content_id", "created_at",
                    extra = mapOf("pic_url" to pic.takeIf(String::isNotBlank)?.let { p -> "$base/education_app/uploads/$p" }))
            }
        }
        "getHelpItems" -> { authed; list("help").map { it.pick("id", "name", "pic_url", "content_id", extra = packageFields(content(it.int("content_id")))) } }
        "addReport" -> {
            val contentId = int("content_id").also { if (it != -1) knownContent("content_id") }
            val message = str("message").trim().ifEmpty { throw Fail("Please describe the issue.") }
            val r = Report(newId(), authed.id, contentId, message, LocalDateTime.now())
            reports += r
            idOnly(r.id)
        }

        "getAllSubscriptionPlans" -> {
            user("id")
            plans().flatMap { p -> list("courses").mapNotNull { coursePlan(p, it) } } + plans().flatMap { p -> list("subjects").mapNotNull { subjectPlan(p, it) } }
        }
        "getCourseSubscriptionPlans" -> {
            user("id")
            val course = find("courses", int("courseId")) ?: throw Fail("Unknown course")
            plans().mapNotNull { coursePlan(it, course) }
        }
        "getSubjectSubscriptionPlans" -> {
            user("id")
            val subject = find("subjects", int("subjectId")) ?: throw Fail("Unknown subject")
            plans().mapNotNull { subjectPlan(it, subject) }
        }
        "applyCouponCode" -> {
            user("user_id")
            val code = str("coupon_code").trim()
            val c = list("coupons").firstOrNull { it.str("code").equals(code, ignoreCase = true) } ?: throw Fail("Invalid coupon code. Please try again.")
            if (!c.get("active").asBoolean) throw Fail("This coupon is no longer active.")
            if (LocalDate.parse(c.str("valid_until")) < LocalDate.now()) throw Fail("This coupon has expired.")
            listOf(c.pick("id", "code", "discount_amount"))
        }
        else -> throw Fail("Unknown endpoint $name")
    }

    private fun vendor(name: String?, code: String, verification: String) = list("vendors").firstOrNull {
        (name == null || it.str("name").equals(name.trim(), ignoreCase = true)) && it.str("code") == code.trim() && it.str("verification_code") == verification.trim()
    } ?: throw Fail("Invalid Vendor details!")

    // ---------------------------------------------------------------- subscription plans

    private fun plans() = list("plans").sortedBy { it.int("pos") }

    private fun priceIn(plan: JsonObject, table: String, id: Int) = plan.getAsJsonObject(table).get(id.toString())?.asDouble

    /** Fields common to every offer of a plan; the content-specific ones come from [extra]. */
    private fun planJson(plan: JsonObject, extra: Map<String, Any?>): JsonObject {
        val discount = find("incremental_discounts", plan.int("incremental_discount_id"))
        return JsonObject().also { o ->
            mapOf("id" to plan.int("id"), "subscription_plan_name" to plan.str("name"), "subscription_plan_description" to plan.str("description"),
                "subscription_plan_pic_url" to plan.str("pic_url"), "subscription_plan_pos" to plan.int("pos"), "no_of_days" to plan.int("no_of_days"),
                "incrementalDiscountItem" to listOfNotNull(discount)).plus(extra).forEach { (k, v) -> o.add(k, gson.toJsonTree(v)) }
        }
    }

    private fun coursePlan(plan: JsonObject, course: JsonObject): JsonObject? {
        val price = priceIn(plan, "course_prices", course.int("id")) ?: return null
        val board = find("boards", course.int("board_id"))?.str("name")
        val priced = children("subjects", "course_id", course.int("id")).sortedBy { it.int("pos") }
            .mapNotNull { s -> priceIn(plan, "subject_prices", s.int("id"))?.let { s to it } }
        return planJson(plan, mapOf("type" to "course", "content_id" to course.int("id"), "content_name" to course.str("name"),
            "content_parent_id" to 0, "content_parent_name" to "", "course_name" to course.str("name"), "board_name" to board, "price" to price,
            "subjects" to priced.map { (s, p) -> mapOf("id" to s.int("id"), "type" to "subject", "content_id" to s.int("id"), "content_name" to s.str("name"), "price" to p) },
            "course_subject_purchase_bundle" to priced.map { (s, p) ->
                val parent = find("subjects", s.int("parent_subject_id"))
                mapOf("id" to s.int("id"), "subject_id" to s.int("id"), "subject_name" to s.str("name"), "parent_subject_id" to parent?.int("id"),
                    "parent_subject_name" to parent?.str("name"), "course_id" to course.int("id"), "course_name" to course.str("name"),
                    "price" to p, "board_id" to course.int("board_id"), "board_name" to board)
            }))
    }

    /** A plan for one subject: its bundle list is empty, so subject offers never add to the course offers' bundle counts. */
    private fun subjectPlan(plan: JsonObject, subject: JsonObject): JsonObject? {
        val price = priceIn(plan, "subject_prices", subject.int("id")) ?: return null
        val course = find("courses", subject.int("course_id"))
        return planJson(plan, mapOf("type" to "subject", "content_id" to subject.int("id"), "content_name" to subject.str("name"),
            "content_parent_id" to course?.int("id"), "content_parent_name" to course?.str("name"), "course_name" to course?.str("name"),
            "board_name" to find("boards", course?.int("board_id") ?: 0)?.str("name"), "price" to price,
            "subjects" to listOf(mapOf("id" to subject.int("id"), "type" to "subject", "content_id" to subject.int("id"), "content_name" to subject.str("name"), "price" to price)),
            "course_subject_purchase_bundle" to listOf<Any>()))
    }

    // ---------------------------------------------------------------- HTTP

    private val pages get() = data.getAsJsonObject("pages")

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/education_app/api/") && path.endsWith(".php") -> apiCall(ex, path.substringAfterLast('/').removeSuffix(".php"))
                path.startsWith("/education_app/content/") && path.endsWith(".zip") -> contentZip(ex, path.removePrefix("/education_app/content/").removeSuffix(".zip"))
                path.startsWith("/education_app/uploads/") -> send(ex, "image/png", png(path))
                path == "/education_app/razorpay_v2/pay_v2.php" -> send(ex, "text/html; charset=utf-8", payPage(ex.requestURI.rawQuery ?: "").toByteArray())
                pages.has(path.removePrefix("/")) -> send(ex, "text/html; charset=utf-8",
                    page(path.removePrefix("/").removeSuffix(".html"), pages.get(path.removePrefix("/")).asString).toByteArray())
                else -> send(ex, "text/plain; charset=utf-8", "Not found: $path".toByteArray(), 404)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, "text/plain; charset=utf-8", "Server error".toByteArray(), 500)
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray, status: Int = 200) {
        ex.responseHeaders["Content-Type"] = listOf(type)
        ex.responseHeaders["Cache-Control"] = listOf("no-store")
        ex.sendResponseHeaders(status, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
    }

    /** Parses an x-www-form-urlencoded string (UTF-8). */
    private fun form(s: String?) = (s ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun apiCall(ex: HttpExchange, name: String) {
        val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val base = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        val reply = try {
            mapOf("success" to true, "message" to "OK", "data" to Req(params, base).handle(name))
        } catch (e: Fail) {
            mapOf("success" to false, "message" to e.message)
        }
        send(ex, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
    }

    /** `<original_folder_name>/index.html` zipped in memory, then AES-encrypted with the app's key. */
    private fun contentZip(ex: HttpExchange, folder: String) {
        val c = list("contents").firstOrNull { it.str("content_folder_name") == folder }
            ?: return send(ex, "text/plain; charset=utf-8", "No package $folder".toByteArray(), 404)
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry(c.str("original_folder_name") + "/index.html"))
            it.write(lessonHtml(c).toByteArray())
            it.closeEntry()
        }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(CONTENT_KEY.toByteArray(Charsets.UTF_8), "AES"))
        send(ex, "application/octet-stream", cipher.doFinal(zip.toByteArray()))
    }

    /** A self-contained HTML5 lesson: one slide shown at a time, with Back/Next buttons. */
    private fun lessonHtml(c: JsonObject): String {
        val slides = c.getAsJsonArray("slides").joinToString("\n") { "<section class=\"slide\">${it.asString}</section>" }
        return """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            |<title>${c.str("name")}</title><style>.slide{display:none;padding:1em}.slide.on{display:block}</style></head><body>
            |$slides
            |<p><button onclick="go(-1)">Back</button> <span id="n"></span> <button onclick="go(1)">Next</button></p>
            |<script>var i=0,s=document.querySelectorAll('.slide');function go(d){i=Math.max(0,Math.min(s.length-1,i+d));
            |s.forEach(function(e,k){e.className=k==i?'slide on':'slide'});document.getElementById('n').textContent=(i+1)+' / '+s.length}go(0);</script>
            |</body></html>""".trimMargin()
    }

    /** A tiny solid-colour PNG whose colour follows the requested path. */
    private fun png(path: String): ByteArray {
        val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, path.hashCode() and 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>"

    /**
     * Billing stand-in: shows what the cart asked for and that no payment was taken. It records nothing and its page
     * never carries the app's success marker; only names from the data and parsed numbers are echoed.
     */
    private fun payPage(rawQuery: String): String {
        val q = rawQuery.split('&').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val count = q.keys.count { it.startsWith("content_id[") }
        var total = 0.0
        val rows = (0 until count).joinToString("") { i ->
            val type = q["content_type[$i]"]
            val item = find(if (type == "course") "courses" else "subjects", q["content_id[$i]"]?.toIntOrNull() ?: 0)?.str("name") ?: "Unknown item"
            val plan = find("plans", q["subscriptionIdParams[$i]"]?.toIntOrNull() ?: 0)?.str("name") ?: "-"
            val amount = q["amount[$i]"]?.toDoubleOrNull() ?: 0.0
            total += amount
            "<tr><td>$item</td><td>$plan</td><td>Rs. $amount</td></tr>"
        }
        val discounts = listOf("coupon_discount", "incremental_discount").sumOf { q[it]?.toDoubleOrNull() ?: 0.0 }
        val user = users[q["app_user_id"]?.toIntOrNull() ?: 0]?.username ?: "unknown user"
        return page("Payment", "<h1>No payment was taken</h1><p>Payments are not available in this build, so nothing was charged and " +
            "nothing was bought for $user.</p><table>$rows</table><p>Discounts: Rs. $discounts. Total that would be due: Rs. " +
            "${maxOf(0.0, total - discounts)}</p><p>Go back to return to your cart.</p>")
    }

    companion object {
        /** The key the app hands to CryptoUtils.decrypt. */
        const val CONTENT_KEY = "YOUR_16_BYTE_KEY"
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun loadData(): JsonObject {
            val text = StubServer::class.java.getResourceAsStream("/data.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: File(System.getProperty("velriza.stub.data", "stubs/server/data.json")).readText()
            return JsonParser.parseString(text).asJsonObject
        }
    }
}

/** Starts the stand-in on the loopback address: port from args[0], default 8765. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Velriza stub server listening on ${server.baseUrl}")
}
