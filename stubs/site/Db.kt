/*
 * Stand-in for the agencies' web site (WordPress and its Imozana plugin): its data, loaded from a JSON
 * file (stubs/site/data.json unless a run names another). Dates there are offsets in days from today
 * ("day": -15), so "today" and "days late" hold whatever the date. What the app changes (payments,
 * reads, movements, tokens, devices, reminders) lives here in memory until the next Site.start.
 */
package stubs.site

import java.io.File
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class Db private constructor(val root: JSONObject, val mediaDir: File) {
    class User(val id: Int, val email: String, val password: String, val name: String,
        val roles: Map<Int, String>, var active: Int, val plan: String, val expires: LocalDate)
    class Agence(val id: Int, val slug: String, val name: String, val code: String, val city: String,
        val address: String, val description: String, val phone: String, val whatsapp: String,
        val logo: String, val metiers: List<String>, val published: Boolean, val verified: Boolean)
    class Property(val id: Int, val title: String, val agence: Int, val offre: String, val categorie: String,
        val ville: String, val quartier: String, val price: Double, val rooms: Int, val surface: Double,
        val cover: String, val sponsored: Boolean)
    class Equipment(val id: Int, val title: String, val agence: Int, val categorie: String, val ville: String,
        val price: Double, val cover: String, val sponsored: Boolean)
    class Tenant(val id: Int, val agence: Int, val name: String, val phone: String, val email: String, val property: Int)
    class Due(val id: Int, val tenant: Int, val label: String, val date: LocalDate, val amount: Double)
    class Payment(val id: Int, val due: Int, val amount: Double, val date: LocalDate, val mode: String,
        val reference: String, val user: Int)
    class Rental(val id: Int, val agence: Int, val equipment: Int, val client: String, val phone: String,
        val numero: String, val start: LocalDate, val end: LocalDate, val startTime: String, val endTime: String,
        var status: String, var meter: Double)
    /** photos: the uploaded files' names and sizes in bytes. */
    class Movement(val id: Int, val rental: Int, val type: String, val meter: String, val condition: String,
        val notes: String, val photos: List<Pair<String, Int>>, val user: Int)
    class Notif(val id: Int, val user: Int, val title: String, val body: String, val level: String,
        val url: String, val native: String, var read: Boolean, val at: ZonedDateTime)
    class Device(val fcm: String, val user: Int, val appVersion: String, val locale: String)
    class Reminder(val due: Int, val channel: String, val user: Int, val link: String)

    private val site = root.optJSONObject("site") ?: JSONObject()
    val name = site.optString("name", "Imozana")
    val symbol = site.optString("symbol", "FCFA")
    val perPage = site.optInt("per_page", 10).coerceAtLeast(1)
    val graceDays = site.optInt("grace_days", 15)
    val labels = (root.optJSONObject("labels") ?: JSONObject()).let { o -> o.keys().asSequence().associateWith { o.optString(it) } }

    val users = list("users") { User(it.i("id"), it.s("email"), it.s("password"), it.s("name"),
        (it.optJSONObject("agences") ?: JSONObject()).let { r -> r.keys().asSequence().associate { k -> k.toInt() to r.s(k) } },
        it.i("active"), it.optString("plan", "pro"), day(it, "expires")) }
    val agences = list("agences") { Agence(it.i("id"), it.s("slug"), it.s("name"), it.s("code"), it.s("city"), it.s("address"),
        it.s("description"), it.s("phone"), it.s("whatsapp"), it.s("logo"), strings(it.optJSONArray("metiers")),
        it.optBoolean("published", true), it.b("verified")) }
    val properties = list("properties") { Property(it.i("id"), it.s("title"), it.i("agence"), it.s("offre"), it.s("categorie"),
        it.s("ville"), it.s("quartier"), it.n("price"), it.i("rooms"), it.n("surface"), it.s("cover"), it.b("sponsored")) }
    val equipment = list("equipment") { Equipment(it.i("id"), it.s("title"), it.i("agence"), it.s("categorie"), it.s("ville"),
        it.n("price"), it.s("cover"), it.b("sponsored")) }
    val tenants = list("tenants") { Tenant(it.i("id"), it.i("agence"), it.s("name"), it.s("phone"), it.s("email"), it.i("property")) }
    val dues = list("dues") { day(it, "day").let { d -> Due(it.i("id"), it.i("locataire"),
        it.s("label").ifEmpty { "Loyer " + d.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH)) }, d, it.n("amount")) } }
    val payments = list("payments") { Payment(it.i("id"), it.i("echeance"), it.n("amount"), day(it, "day"),
        it.optString("mode", "cash"), it.s("reference"), 0) }
    val rentals = list("rentals") { Rental(it.i("id"), it.i("agence"), it.i("materiel"), it.s("client"), it.s("phone"),
        it.s("numero"), day(it, "start"), day(it, "end"), it.s("start_time"), it.s("end_time"),
        it.optString("status", "reserved"), it.n("compteur")) }
    val notifications = list("notifications") { Notif(it.i("id"), it.i("user"), it.s("title"), it.s("body"),
        it.optString("level", "info"), it.s("url"), it.s("native"), it.b("read"),
        ZonedDateTime.now().withNano(0).plusDays(it.optLong("day")).minusMinutes(it.optLong("minutes", 30))) }
    val movements = mutableListOf<Movement>()
    /** API tokens to user ids; login codes to (PKCE challenge, user id); site login cookie values to user ids. */
    val tokens = HashMap<String, Int>()
    val devices = mutableListOf<Device>()
    val reminders = mutableListOf<Reminder>()
    val codes = HashMap<String, Pair<String, Int>>()
    val webSessions = HashMap<String, Int>()
    /** Receipts: media file name to its lines, made into a PDF when fetched. */
    val receipts = HashMap<String, List<String>>()

    fun today(): LocalDate = LocalDate.now()
    fun user(id: Int) = users.firstOrNull { it.id == id }
    fun agence(id: Int) = agences.firstOrNull { it.id == id }
    fun tenant(id: Int) = tenants.firstOrNull { it.id == id }
    fun property(id: Int) = properties.firstOrNull { it.id == id }
    fun equip(id: Int) = equipment.firstOrNull { it.id == id }
    fun due(id: Int) = dues.firstOrNull { it.id == id }
    fun label(id: String) = labels[id] ?: id.replaceFirstChar { it.titlecase(Locale.FRENCH) }

    fun paid(due: Int) = payments.filter { it.due == due }.sumOf { it.amount }
    fun remaining(d: Due) = max(0.0, d.amount - paid(d.id))
    fun agenceOf(d: Due) = tenant(d.tenant)?.agence
    /** Dues of an agence already due (today or before) and not fully paid, the oldest first. */
    fun unpaid(agence: Int) = dues.filter { agenceOf(it) == agence && !it.date.isAfter(today()) && remaining(it) > 0.0 }
        .sortedBy { it.date }

    /** Subscription: active until expiry, then "grace" for grace_days (still writable), then "expired". */
    fun status(u: User) = when {
        !u.expires.isBefore(today()) -> "active"
        !u.expires.plusDays(graceDays.toLong()).isBefore(today()) -> "grace"
        else -> "expired"
    }
    fun writable(u: User) = status(u) != "expired"

    fun money(v: Double): String {
        val n = Math.round(v)
        return (if (n < 0) "-" else "") + Math.abs(n).toString().reversed().chunked(3).joinToString(" ").reversed() + " " + symbol
    }

    private fun day(o: JSONObject, key: String) = today().plusDays(o.optLong(key))
    private fun JSONObject.s(k: String) = optString(k)
    private fun JSONObject.i(k: String) = optInt(k)
    private fun JSONObject.n(k: String) = optDouble(k, 0.0)
    private fun JSONObject.b(k: String) = optBoolean(k)
    private fun <T> list(key: String, f: (JSONObject) -> T): MutableList<T> {
        val a = root.optJSONArray(key) ?: JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(f).toMutableList()
    }

    companion object {
        fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        fun load(file: File) = Db(JSONObject(file.readText()), File(file.absoluteFile.parentFile, "media"))
    }
}
