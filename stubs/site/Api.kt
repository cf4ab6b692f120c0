/*
 * Stand-in for the agencies' web site: its REST API, /wp-json/imozana/v1/<route> (Client.api).
 * Public routes (config, "à la une", the catalogue lists and an agency's vitrine), the PKCE token
 * exchange, and the member routes for the Bearer token's user and active agence: profile, home,
 * notifications, unpaid rents and reminders, today's equipment movements, search, tenants, dues and
 * payments, devices. A revoked or unknown token gets 401 on any route, an anonymous call to a member
 * route 401, a write from a lapsed subscription 402, an unknown route 404 rest_no_route.
 */
package stubs.site

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { p.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

internal class Api(private val d: Db, private val q: Req) {
    private val base = Site.url
    private var who: Db.User? = null
    private val u: Db.User get() = who ?: throw Fail(401, "imozana_unauthorized", "Connexion requise.")
    private val ag: Db.Agence get() = d.agence(u.active) ?: throw Fail(403, "imozana_no_agence", "Aucune agence active.")

    fun handle(route: String): Any {
        q.token()?.let { t -> who = d.tokens[t]?.let(d::user)
            ?: throw Fail(401, "imozana_invalid_token", "Session expirée : reconnectez-vous.") }
        return when ("${q.method} $route") {
            "GET app/config" -> config()
            "GET app/public/une" -> une()
            "GET app/public/annonces" -> annonces()
            "GET app/public/materiel" -> materiel()
            "GET app/public/agences" -> agences()
            "POST app/auth/token" -> token()
            "POST app/logout" -> { u; d.tokens.remove(q.token()); ok() }
            "GET app/me" -> me()
            "GET app/home" -> home()
            "POST app/agences/active" -> switchAgence()
            "GET app/notifications" -> notifications()
            "POST app/notifications/read" -> read(q.json.optInt("id"))
            "POST app/notifications/read-all" -> read(0)
            "GET app/loyers/impayes" -> impayes()
            "POST app/loyers/relancer" -> relancer()
            "GET app/loyers/echeances" -> echeances()
            "POST app/loyers/encaisser" -> encaisser()
            "GET app/locataires" -> locataires()
            "GET app/recherche" -> recherche()
            "GET app/materiel/jour" -> jour()
            "POST app/materiel/mouvement" -> mouvement()
            "POST app/devices" -> device()
            else -> if (q.method == "GET" && route.startsWith("app/public/agence/")) vitrine(route.substringAfterLast('/'))
                else throw Fail.noRoute()
        }
    }

    private fun ok() = obj("ok" to true)
    private fun num(v: Double): Any = if (v % 1.0 == 0.0) v.toLong() else v
    private fun media(name: String) = if (name.isEmpty()) "" else base + "media/" + name
    private fun route(slug: String) = base + "imozana-$slug/"
    private fun section(s: String) = route("dashboard") + "?imozana_s=" + Pages.enc(s)
    private fun link(s: String) = if (s.startsWith("http") || s.isEmpty()) s else base + s.removePrefix("/")
    private fun idParam(key: String) = (q.json.opt(key) ?: q[key]).toString().toDoubleOrNull()?.toInt() ?: 0
    private fun plural(n: Int, one: String, many: String = one + "s") = "$n " + if (n > 1) many else one
    private fun late(e: Db.Due) = ChronoUnit.DAYS.between(e.date, d.today()).toInt()
    /** Keeps a receipt's lines for /media/[name]; answers its URL. */
    private fun receipt(name: String, vararg lines: String): String {
        d.receipts[name] = listOf(ag.name) + lines
        return base + "media/" + name
    }
    private fun writeCheck() {
        if (!d.writable(u)) throw Fail(402, "imozana_read_only", "Votre abonnement a expiré le ${Pages.fr(u.expires)} : " +
            "votre espace est en lecture seule. Renouvelez l'abonnement pour enregistrer des opérations.")
    }

    // --- Public ----------------------------------------------------------------------------------

    private fun config(): JSONObject {
        val site = d.root.optJSONObject("site") ?: JSONObject()
        val links = obj("login" to route("app-connexion"), "session" to route("app-session"), "register" to route("register"),
            "dashboard" to route("dashboard"), "account" to section("mon-compte"), "agences" to section("agences"),
            "devices" to section("appareils"))
        site.optJSONObject("links")?.let { o -> o.keys().forEach { links.put(it, link(o.optString(it))) } }
        val ex = site.optJSONObject("explore")
        return obj("platform" to obj("name" to d.name, "logo_url" to media(site.optString("logo")),
                "support_email" to site.optString("support_email"), "support_phone" to site.optString("support_phone")),
            "links" to links, "hosts" to (site.optJSONArray("hosts") ?: JSONArray()), "push" to site.optBoolean("push", true),
            "update" to obj("min_version_code" to site.optInt("min_version_code"), "store_url" to site.optString("store_url")),
            "explore" to ex?.let { e -> obj("vitrine_base" to route("vitrine"),
                *listOf("annonces", "materiel", "agences", "une").map { it to e.optBoolean(it) }.toTypedArray()) })
    }

    /** A catalogue list: published agences, `agence` slug, `q` in [text], exact [keys]; facets from all filters but their own. */
    private inner class Catalog<T>(val all: List<T>, val agence: (T) -> Int, val text: (T) -> String,
                                   val keys: Map<String, (T) -> String>) {
        fun select(skip: String = ""): List<T> {
            val slug = q["agence"]; val s = q["q"].trim()
            return all.filter { x ->
                val a = d.agence(agence(x))
                a != null && a.published && (slug.isEmpty() || a.slug == slug) && (s.isEmpty() || text(x).contains(s, true)) &&
                    keys.all { (k, f) -> k == skip || q[k].isEmpty() || f(x).equals(q[k], true) }
            }
        }
        fun facet(key: String, name: String = "id") = JSONArray(select(key).map(keys.getValue(key)).filter { it.isNotEmpty() }
            .groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key }))
            .map { obj(name to it.key, "label" to d.label(it.key), "count" to it.value) })
        fun page(map: (T) -> JSONObject): JSONObject {
            val found = select()
            val pages = maxOf(1, (found.size + d.perPage - 1) / d.perPage)
            val page = (q["page"].toIntOrNull() ?: 1).coerceAtLeast(1)
            return obj("items" to JSONArray(found.drop((page - 1) * d.perPage).take(d.perPage).map(map)), "page" to page,
                "pages" to pages, "total" to found.size,
                "facets" to obj("villes" to facet("ville", "name"), "categories" to if ("categorie" in keys) facet("categorie") else JSONArray()))
        }
    }

    private fun agenceRef(a: Db.Agence) = obj("id" to a.id, "slug" to a.slug, "name" to a.name, "city" to a.city,
        "verified" to a.verified, "logo_url" to media(a.logo))

    private fun annonce(p: Db.Property) = obj("id" to p.id, "kind" to "annonce", "title" to p.title,
        "type_label" to d.label(p.categorie), "place" to listOf(p.quartier, p.ville).filter { it.isNotEmpty() }.joinToString(", "),
        "price_label" to d.money(p.price) + when (p.offre) { "louer" -> " / mois"; "jour" -> " / jour"; else -> "" },
        "chambres" to p.rooms, "superficie" to num(p.surface), "cover_url" to media(p.cover), "url" to route("bien") + "${p.id}/",
        "sponsored" to p.sponsored, "offres" to JSONArray().put(obj("id" to p.offre, "label" to d.label(p.offre))),
        "agence" to agenceRef(d.agence(p.agence)!!))

    private fun materielItem(e: Db.Equipment): JSONObject {
        val out = d.rentals.firstOrNull { it.equipment == e.id && it.status == "out" }
        return obj("id" to e.id, "kind" to "materiel", "title" to e.title, "categorie_label" to d.label(e.categorie),
            "subtitle" to e.ville, "price_label" to d.money(e.price) + " / jour", "cover_url" to media(e.cover),
            "url" to route("materiel") + "${e.id}/", "sponsored" to e.sponsored, "agence" to agenceRef(d.agence(e.agence)!!),
            "availability" to if (out == null) obj("code" to "disponible", "label" to "Disponible")
                else obj("code" to "bientot", "label" to "Disponible le " + Pages.fr(out.end.plusDays(1))))
    }

    private fun vitrineItem(a: Db.Agence) = agenceRef(a).put("address", a.address).put("description", a.description)
        .put("phone", a.phone).put("whatsapp_url", if (a.whatsapp.isEmpty()) "" else "https://wa.me/" + a.whatsapp.filter { it.isDigit() })
        .put("metiers", JSONArray(a.metiers)).put("url", route("vitrine") + "${a.slug}/")
        .put("annonces", d.properties.count { it.agence == a.id }).put("materiel", d.equipment.count { it.agence == a.id })

    private val props get() = Catalog(d.properties, { it.agence }, { "${it.title} ${it.quartier} ${it.ville} ${d.label(it.categorie)}" },
        mapOf("offre" to { p: Db.Property -> p.offre }, "categorie" to { p -> p.categorie }, "ville" to { p -> p.ville }))
    private val equip get() = Catalog(d.equipment, { it.agence }, { "${it.title} ${it.ville} ${d.label(it.categorie)}" },
        mapOf("categorie" to { e: Db.Equipment -> e.categorie }, "ville" to { e -> e.ville }))

    private fun une() = obj("sections" to JSONArray(listOf(
        obj("id" to "annonces", "title" to "Annonces à la une", "subtitle" to "Biens à louer et à vendre", "more" to "annonces",
            "items" to JSONArray(props.select().sortedByDescending { it.sponsored }.take(d.perPage).map(::annonce))),
        obj("id" to "materiel", "title" to "Matériel à louer", "subtitle" to "Engins et équipements", "more" to "materiel",
            "items" to JSONArray(equip.select().sortedByDescending { it.sponsored }.take(d.perPage).map(::materielItem))))))

    private fun annonces() = props.let { c -> c.page(::annonce).put("offres", JSONArray(c.select("offre").map { it.offre }.distinct()
        .map { obj("id" to it, "label" to d.label(it)) })) }
    private fun materiel() = equip.page(::materielItem)
    private fun agences() = Catalog(d.agences, { it.id }, { "${it.name} ${it.city} ${it.description}" },
        mapOf("ville" to { a: Db.Agence -> a.city })).page(::vitrineItem)

    private fun vitrine(slug: String) = vitrineItem(d.agences.firstOrNull { it.slug == slug && it.published }
        ?: throw Fail(404, "imozana_agence_not_found", "Cette agence n'est pas disponible."))

    // --- Sign-in ----------------------------------------------------------------------------------

    private fun token(): JSONObject {
        val b = q.json
        val (challenge, user) = d.codes[b.optString("code")] ?: throw Fail(400, "imozana_invalid_code", "Code de connexion invalide ou déjà utilisé.")
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(Pages.sha256(b.optString("verifier"))) != challenge)
            throw Fail(400, "imozana_invalid_verifier", "La vérification de la connexion a échoué.")
        d.codes.remove(b.optString("code"))
        val t = "imza_" + Site.hex(20)
        d.tokens[t] = user
        return obj("token" to t, "user" to obj("id" to user, "display_name" to d.user(user)?.name))
    }

    // --- Profile and home -------------------------------------------------------------------------

    private fun agenceMe(a: Db.Agence) = obj("id" to a.id, "slug" to a.slug, "name" to a.name, "code" to a.code,
        "logo_url" to media(a.logo), "city" to a.city, "symbol" to d.symbol, "metiers" to JSONArray(a.metiers), "is_active" to (a.id == u.active))
    private fun unread() = d.notifications.count { it.user == u.id && !it.read }
    /** Today's (or overdue) departures ("reserved") or returns ("out") of the active agence. */
    private fun todays(status: String) = d.rentals.filter { r -> r.agence == ag.id && r.status == status &&
        !(if (status == "reserved") r.start else r.end).isAfter(d.today()) }

    private fun me(): JSONObject {
        val a = ag
        val role = u.roles[a.id].orEmpty()
        fun item(id: String, label: String, icon: String, group: String, url: String = "", badge: Int = 0) = obj("id" to id,
            "label" to label, "icon" to icon, "group" to group, "metier" to group, "url" to url, "badge" to badge)
        val menu = mutableListOf(item("dashboard", "Tableau de bord", "dashboard", "", route("dashboard")),
            item("abonnement", "Abonnement", "awards", "", section("abonnement")))
        val native = mutableListOf(item("home", "Accueil", "home", ""), item("notifications", "Notifications", "bell", ""),
            item("recherche", "Rechercher", "search", ""))
        val groups = JSONArray()
        if ("immobilier" in a.metiers) {
            groups.put(obj("id" to "immobilier", "label" to "Immobilier"))
            menu += listOf(item("biens", "Biens", "house", "immobilier", section("biens")),
                item("locataires", "Locataires", "groups", "immobilier", section("locataires")),
                item("loyers", "Loyers", "money-alt", "immobilier", section("loyers"), d.unpaid(a.id).size))
            native += listOf(item("impayes", "Impayés", "wallet", "immobilier"), item("encaisser", "Encaisser", "hand-coins", "immobilier"))
        }
        if ("materiel" in a.metiers) {
            groups.put(obj("id" to "materiel", "label" to "Matériel"))
            menu += listOf(item("parc", "Parc matériel", "products", "materiel", section("parc")),
                item("locations", "Locations", "calendar-alt", "materiel", section("locations"), todays("reserved").size + todays("out").size))
            native += item("materiel", "Matériel du jour", "truck", "materiel")
        }
        return obj("user" to obj("id" to u.id, "display_name" to u.name, "email" to u.email,
                "initials" to u.name.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() },
                "role_label" to when (role) { "owner" -> "Propriétaire"; "manager" -> "Gestionnaire"; else -> "Agent" },
                "is_owner" to (role == "owner")),
            "agence" to agenceMe(a), "agences" to JSONArray(u.roles.keys.mapNotNull(d::agence).map(::agenceMe)),
            "writable" to d.writable(u), "subscription" to obj("status" to d.status(u), "plan" to u.plan, "expires_at" to u.expires.toString()),
            "groups" to groups, "menu" to JSONArray(menu), "native" to JSONArray(native), "unread" to unread())
    }

    private fun home(): JSONObject {
        val a = ag
        val today = d.today()
        val kpis = JSONArray(); val alerts = JSONArray(); val actions = JSONArray()
        fun kpi(label: String, value: String, sub: String, icon: String, s: String, danger: Boolean = false) = kpis.put(obj("label" to label,
            "value" to value, "sub" to sub, "icon" to icon, "url" to section(s), "tone" to if (danger) "danger" else ""))
        fun alert(type: String, message: String, s: String) = alerts.put(obj("type" to type, "message" to message, "url" to section(s)))
        fun action(label: String, icon: String, native: String, s: String, primary: Boolean = false) = actions.put(obj("label" to label,
            "icon" to icon, "native" to native, "url" to section(s), "primary" to primary))
        if (!d.writable(u)) alert("error", "Abonnement expiré le ${Pages.fr(u.expires)} : votre espace est en lecture seule.", "abonnement")
        if ("immobilier" in a.metiers) {
            val unpaid = d.unpaid(a.id)
            val total = unpaid.sumOf(d::remaining)
            val month = d.payments.filter { p -> d.due(p.due)?.let(d::agenceOf) == a.id && p.date.withDayOfMonth(1) == today.withDayOfMonth(1) }
            kpi("Loyers impayés", d.money(total), plural(unpaid.size, "échéance"), "wallet", "loyers", total > 0)
            kpi("Encaissé ce mois", d.money(month.sumOf { it.amount }), plural(month.size, "paiement"), "hand-coins", "encaissements")
            kpi("Biens", d.properties.count { it.agence == a.id }.toString(),
                plural(d.tenants.filter { it.agence == a.id }.map { it.property }.distinct().size, "occupé"), "house", "biens")
            if (unpaid.isNotEmpty())
                alert("warning", "${plural(unpaid.size, "loyer impayé", "loyers impayés")} pour un total de ${d.money(total)}.", "loyers")
            if (d.writable(u)) action("Encaisser un loyer", "hand-coins", "encaisser", "encaissements", true)
            action("Voir les impayés", "wallet", "impayes", "loyers")
        }
        if ("materiel" in a.metiers) {
            val back = todays("out")
            kpi("Sorties du jour", todays("reserved").size.toString(), "matériel à remettre", "truck", "locations")
            kpi("Retours du jour", back.size.toString(), "matériel attendu", "truck", "locations")
            if (back.isNotEmpty()) alert("info", "${plural(back.size, "retour")} de matériel attendu aujourd'hui.", "locations")
            action("Matériel du jour", "truck", "materiel", "locations")
        }
        action("Rechercher", "search", "recherche", "recherche")
        return obj("greeting" to "Bonjour, " + u.name.substringBefore(' '),
            "date" to today.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)), "unread" to unread(),
            "kpis" to kpis, "alerts" to alerts, "actions" to actions)
    }

    private fun switchAgence(): JSONObject {
        val id = idParam("business_id")
        if (id !in u.roles || d.agence(id) == null) throw Fail(403, "imozana_forbidden", "Vous n'avez pas accès à cette agence.")
        u.active = id
        return me()
    }

    // --- Notifications ----------------------------------------------------------------------------

    private fun notifications(): JSONObject {
        val mine = d.notifications.filter { it.user == u.id }.sortedByDescending { it.at }
        val page = (q["page"].toIntOrNull() ?: 1).coerceAtLeast(1)
        return obj("available" to true, "page" to page, "has_more" to (page * d.perPage < mine.size), "unread" to unread(),
            "items" to JSONArray(mine.drop((page - 1) * d.perPage).take(d.perPage).map { n ->
                obj("id" to n.id, "title" to n.title, "message" to n.body, "level" to n.level, "read" to n.read,
                    "created_at" to n.at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "url" to link(n.url), "native" to n.native) }))
    }

    /** Marks one notification read, or all of the user's when [id] is 0 (how the app sends "mark all read"). */
    private fun read(id: Int): JSONObject {
        val mine = d.notifications.filter { it.user == u.id && (id == 0 || it.id == id) }
        if (id != 0 && mine.isEmpty()) throw Fail(404, "imozana_not_found", "Notification introuvable.")
        mine.forEach { it.read = true }
        return ok().put("unread", unread())
    }

    // --- Rents ------------------------------------------------------------------------------------

    private fun myDue(id: Int) = d.due(id)?.takeIf { d.agenceOf(it) == ag.id } ?: throw Fail(404, "imozana_not_found", "Échéance introuvable.")

    private fun impayes(): JSONObject {
        val unpaid = d.unpaid(ag.id)
        val total = unpaid.sumOf(d::remaining)
        return obj("total" to num(total), "total_label" to if (unpaid.isEmpty()) "" else d.money(total), "items" to JSONArray(unpaid.map { e ->
            val t = d.tenant(e.tenant)!!
            obj("echeance_id" to e.id, "locataire_id" to t.id, "locataire" to t.name, "phone" to t.phone,
                "bien" to d.property(t.property)?.title.orEmpty(), "periode" to e.label, "due_date" to e.date.toString(),
                "montant" to num(d.remaining(e)), "montant_label" to d.money(d.remaining(e)), "jours_retard" to late(e))
        }))
    }

    /** A reminder for a due: {echeance_id, canal: whatsapp|sms|email}; the link comes back in whatsapp_url (sms: for SMS). */
    private fun relancer(): JSONObject {
        writeCheck()
        val e = myDue(idParam("echeance_id"))
        val t = d.tenant(e.tenant)!!
        val canal = q.json.optString("canal").ifEmpty { q.json.optString("channel") }
        val text = "Bonjour ${t.name}, votre loyer « ${e.label} » (${d.money(d.remaining(e))}) " +
            (if (late(e) > 0) "est en retard de ${plural(late(e), "jour")}" else "est dû aujourd'hui") + ". Merci de régulariser. — ${ag.name}"
        val link = when (canal) {
            "whatsapp" -> "https://wa.me/${t.phone.filter { it.isDigit() }}?text=" + Pages.enc(text)
            "sms" -> "sms:" + t.phone.filter { it.isDigit() || it == '+' } + "?body=" + Pages.enc(text)
            "email" -> if (t.email.isEmpty()) throw Fail(422, "imozana_no_email", "Ce locataire n'a pas d'adresse e-mail.") else "mailto:${t.email}"
            else -> throw Fail(422, "imozana_invalid_channel", "Canal de relance inconnu.")
        }
        d.reminders += Db.Reminder(e.id, canal, u.id, link)
        return if (canal == "email") ok().put("message", "Relance envoyée par e-mail à ${t.email}.") else ok().put("whatsapp_url", link)
    }

    private fun locataires(): JSONObject {
        val s = q["q"].trim()
        return obj("items" to JSONArray(d.tenants.filter { it.agence == ag.id && (it.name.contains(s, true) || it.phone.contains(s)) }
            .map { obj("id" to it.id, "name" to it.name, "phone" to it.phone, "property" to d.property(it.property)?.title.orEmpty()) }))
    }

    private fun echeances(): JSONObject {
        val t = d.tenant(idParam("locataire_id"))?.takeIf { it.agence == ag.id } ?: throw Fail(404, "imozana_not_found", "Locataire introuvable.")
        return obj("items" to JSONArray(d.dues.filter { it.tenant == t.id && d.remaining(it) > 0 }.sortedBy { it.date }.map {
            obj("id" to it.id, "label" to it.label, "due_date" to it.date.toString(), "expected" to num(it.amount),
                "paid" to num(d.paid(it.id)), "remaining" to num(d.remaining(it)))
        }))
    }

    private fun encaisser(): JSONObject {
        writeCheck()
        val b = q.json
        val e = myDue(idParam("echeance_id"))
        val left = d.remaining(e)
        val amount = b.opt("amount")?.toString()?.replace(',', '.')?.trim()?.toDoubleOrNull()
        if (amount == null || amount.isNaN() || amount <= 0) throw Fail(422, "invalid_amount", "Montant invalide.")
        if (amount > left + 0.001) throw Fail(422, "invalid_amount", "Le montant dépasse le reste dû (${d.money(left)}).")
        val mode = b.optString("mode").ifEmpty { "cash" }
        if (mode !in listOf("cash", "mobile_money", "transfer", "cheque")) throw Fail(422, "invalid_mode", "Mode de paiement inconnu.")
        val date = b.optString("date").let { if (it.isEmpty()) d.today() else runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: throw Fail(422, "invalid_date", "Date invalide.")
        val p = Db.Payment((d.payments.maxOfOrNull { it.id } ?: 0) + 1, e.id, amount, date, mode, b.optString("reference"), u.id)
        d.payments += p
        val t = d.tenant(e.tenant)!!
        return ok().put("payment_id", p.id).put("remaining", num(d.remaining(e))).put("message", "Paiement de ${d.money(amount)} enregistré.")
            .put("pdf_url", receipt("recu-paiement-${p.id}.pdf", "Reçu de paiement n° ${p.id}", "Locataire : ${t.name}",
                "Bien : ${d.property(t.property)?.title.orEmpty()}", "Échéance : ${e.label}", "Montant reçu : ${d.money(amount)}",
                "Mode : ${d.label(mode)}", "Date : ${Pages.fr(date)}", "Référence : ${p.reference}", "Reste dû : ${d.money(d.remaining(e))}"))
    }

    private fun recherche(): JSONObject {
        val s = q["q"].trim()
        val items = JSONArray()
        fun hit(type: String, title: String, sub: String, url: String, args: JSONObject? = null) {
            if (s.isNotEmpty() && title.contains(s, true)) items.put(obj("type" to type, "title" to title, "subtitle" to sub,
                "url" to url, "native" to if (args == null) "" else "encaisser", "args" to (args ?: JSONObject())))
        }
        d.tenants.filter { it.agence == ag.id }.forEach { t -> hit("locataire", t.name,
            listOfNotNull(d.property(t.property)?.title, t.phone).filter { it.isNotEmpty() }.joinToString(" · "), route("locataire") + "${t.id}/",
            obj("locataire_id" to t.id, "name" to t.name)) }
        d.properties.filter { it.agence == ag.id }.forEach { hit("bien", it.title, "${it.ville} · ${d.label(it.offre)}", route("bien") + "${it.id}/") }
        d.equipment.filter { it.agence == ag.id }.forEach { hit("materiel", it.title, "${it.ville} · ${d.label(it.categorie)}", route("materiel") + "${it.id}/") }
        return obj("items" to items)
    }

    // --- Equipment --------------------------------------------------------------------------------

    private fun jour(): JSONObject {
        fun item(r: Db.Rental, out: Boolean) = obj("location_id" to r.id, "materiel" to d.equip(r.equipment)?.title, "client" to r.client,
            "numero" to r.numero, "phone" to r.phone, "heure" to if (out) r.startTime else r.endTime, "compteur" to num(r.meter),
            "compteur_label" to if (r.meter > 0) "Compteur : " + d.money(r.meter).removeSuffix(" " + d.symbol) else "")
        return obj("date" to d.today().toString(), "sorties" to JSONArray(todays("reserved").map { item(it, true) }),
            "retours" to JSONArray(todays("out").map { item(it, false) }))
    }

    /** Multipart: location_id, type (sortie|retour), compteur, etat (bon|usure|dommage), notes, photos[] (4 at most). */
    private fun mouvement(): JSONObject {
        writeCheck()
        val f = q.parts.filter { it.filename == null }.associate { it.name to String(it.bytes, Charsets.UTF_8) }
        val photos = q.parts.filter { it.filename != null && it.name == "photos[]" }
        val r = d.rentals.firstOrNull { it.id == f["location_id"]?.toIntOrNull() && it.agence == ag.id }
            ?: throw Fail(404, "imozana_not_found", "Location introuvable.")
        val type = f["type"].orEmpty()
        val (from, to) = when (type) { "sortie" -> "reserved" to "out"; "retour" -> "out" to "returned"
            else -> throw Fail(422, "imozana_invalid_type", "Type de mouvement inconnu.") }
        if (r.status != from) throw Fail(409, "imozana_invalid_state", "Ce mouvement a déjà été enregistré.")
        val meter = f["compteur"].orEmpty().replace(',', '.').trim()
        val etat = f["etat"].orEmpty().ifEmpty { "bon" }
        val m = Db.Movement((d.movements.maxOfOrNull { it.id } ?: 0) + 1, r.id, type, meter, etat, f["notes"].orEmpty(),
            photos.map { it.filename.orEmpty() to it.bytes.size }, u.id)
        d.movements += m
        r.status = to
        meter.toDoubleOrNull()?.let { r.meter = it }
        return ok().put("id", m.id).put("message", if (type == "sortie") "Sortie enregistrée." else "Retour enregistré.")
            .put("pdf_url", receipt("recu-mouvement-${m.id}.pdf", (if (type == "sortie") "Bon de sortie" else "Bon de retour") + " n° ${m.id}",
                "Matériel : ${d.equip(r.equipment)?.title}", "Client : ${r.client} (${r.numero})", "Compteur : $meter",
                "État : ${d.label(etat)}", "Notes : ${m.notes}", "Photos : ${photos.size}", "Date : ${Pages.fr(d.today())}"))
    }

    private fun device(): JSONObject {
        val b = q.json
        val fcm = b.optString("fcm").trim()
        val user = u
        if (fcm.isEmpty()) throw Fail(422, "imozana_missing_fcm", "Jeton d'appareil manquant.")
        d.devices.removeAll { it.fcm == fcm }
        d.devices += Db.Device(fcm, user.id, b.optString("app_version"), b.optString("locale"))
        return ok()
    }
}
