/*
 * Covers client-side rules that need no backend: SettingsUIParser, auth email state, payment URL
 * email, family code input, server ordering, device labels, Ipv4Discovery and VpnOperationalCache.
 * Settings descriptors come from SettingsUiJson.build through base(). parse edits a fresh
 * descriptor in place before parsing, kept turns the result into section ids, and drops asserts
 * that exactly one named section vanished while the rest keep their order. A bad section is thus
 * dropped on its own, whereas a bad schema_version makes the whole result null.
 */
package com.jalvevan.android.rules

import com.jalvevan.android.backend.FamilyRole
import com.jalvevan.android.backend.SettingsUiJson
import com.jalvevan.android.data.*
import com.jalvevan.android.data.Ipv4Discovery.State.*
import com.jalvevan.android.data.SettingsUIAction.*
import com.jalvevan.android.domain.*
import com.jalvevan.android.domain.ServerPresentationOrder.Policy
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules without the backend; SettingsUIParser runs on the stand-in's descriptors, changed one rule at a time. */
@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    /**
     * The section ids in the order a valid descriptor keeps them; item() searches only these
     * sections.
     */
    private val all = listOf("subscription", "family", "promo", "download", "telegram")

    /**
     * Every call builds the same descriptor apart from role; the second argument is false only for
     * Child, and expiry is nine days ahead.
     */
    private fun base(role: FamilyRole = FamilyRole.Root) = SettingsUiJson.build(
        role, role != FamilyRole.Child, LocalDate.now().plusDays(9), "AB2C", 1, "ABCD2345", 2, 5,
    )

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)
    private fun JSONObject.sections() = getJSONArray("sections")
    private fun JSONObject.section(id: String) = sections().objects().first { it.getString("id") == id }
    private fun JSONObject.items(section: String) = section(section).getJSONArray("items")
    private fun JSONObject.item(id: String) = all.flatMap { items(it).objects() }.first { it.getString("id") == id }
    private fun JSONObject.data(id: String) = item(id).getJSONObject("data")
    private fun JSONObject.action(id: String) = item(id).getJSONObject("action")
    /**
     * Gives a separate object via a string round trip, so adding the copy does not share it with
     * the original.
     */
    private fun copy(json: JSONObject) = JSONObject(json.toString())
    private fun parse(change: JSONObject.() -> Unit) = SettingsUIParser.parseDescriptor(base().apply(change))

    /** Section ids kept after [change]; null when not Valid. */
    private fun kept(change: JSONObject.() -> Unit) = parse(change)?.sections?.map { it.id }
    private fun drops(section: String, change: JSONObject.() -> Unit) = assertEquals(all - section, kept(change))

    @Test
    fun schemaAndSectionContracts() {
        assertEquals(all, kept {})
        // A schema_version given as the string "2" rejects the whole descriptor.
        assertNull(kept { put("schema_version", "2") })
        // Subscription: [status], or status (+ tariff) + three renewals.
        assertEquals(all, kept { items("subscription").remove(1) })
        // Removing index 1 four times takes the tariff and the three renewals, leaving only
        // status.
        assertEquals(all, kept { items("subscription").apply { repeat(4) { remove(1) } } })
        // Index 3 is a renewal, so only two remain and the section breaks the rule above.
        drops("subscription") { items("subscription").remove(3) }
        // Promo: a subset of share_code, uses_count, enter_code, in that order.
        assertEquals(all, kept { items("promo").remove(1) })
        // get(2) is read first, then also moves share_code into index 2, then enter_code goes to
        // index 0: enter_code, uses_count, share_code breaks the order.
        drops("promo") { items("promo").apply { put(0, get(2).also { put(2, get(0)) }) } }
        drops("promo") { items("promo").put(copy(item("enter_code"))) }
        drops("family") { items("family").remove(1) }
        drops("telegram") { section("telegram").put("items", JSONArray()) }
        assertEquals(all, kept { sections().put(copy(section("download")).put("id", "extra")) })
        // A second download section drops download entirely, not just the copy.
        drops("download") { sections().put(copy(section("download"))) }
    }

    @Test
    fun itemTemplatesIconsActionsAndLimits() {
        // A telegram item inside download drops download, so items are tied to their section.
        drops("download") { section("download").put("items", JSONArray().put(copy(item("telegram_channel")))) }
        drops("download") { item("landing_qr").put("icon_role", "telegram_channel") }
        // uses_count must keep its own action: no action at all, or a copy_promo action, both drop
        // promo.
        drops("promo") { item("uses_count").remove("action") }
        drops("promo") { item("uses_count").put("action", JSONObject().put("type", "copy_promo")) }
        drops("promo") { data("enter_code").put("extra", 1) }
        // The tariff action must switch away from the selected tariff.
        drops("subscription") { action("tariff").put("type", "enable_family") }
        // Money: two decimals, no leading zero, above zero, amount <= list amount, RUB only.
        for (amount in listOf("990.0", "0990.00", "9990.00", "0.00")) {
            // Each value breaks one money rule: one decimal, a leading zero, above the list
            // amount, and zero.
            drops("subscription") { data("renew_3").put("amount", amount) }
        }
        drops("subscription") { data("renew_3").put("currency", "USD") }
        // Texts: bounded, no control characters or angle brackets.
        assertEquals(all, kept { data("status").put("title", "т".repeat(128)).put("detail", JSONObject.NULL) })
        for (title in listOf("т".repeat(129), "a<b", "a\nb")) {
            drops("subscription") { data("status").put("title", title) }
        }
        drops("family") { data("family_code").put("code", "ABCD1234") }
        drops("promo") { data("enter_code").put("placeholder", "XXX") }
    }

    @Test
    fun paymentAndTelegramUrls() {
        // True when the subscription section survives renew_1 carrying url; !! holds because a bad
        // url drops a section, not the descriptor.
        fun exec(url: String) = "subscription" in kept { action("renew_1").put("url", url) }!!
        fun telegram(url: String) = "telegram" in kept { action("telegram_channel").put("url", url) }!!
        val shop = "https://main.vendor.example"
        assertTrue(exec("$shop/buy?plan=x") && exec("https://relay.vendor.example:8443/buy") && telegram("https://t.me/avpn"))
        // Rejected in turn: http, a fragment, the main host on 8443, the relay host on the default
        // port, and userinfo, so each host is tied to its own port.
        val badExec = listOf(
            "http://main.vendor.example/buy", "$shop/buy#x", "$shop:8443/buy", "https://relay.vendor.example/buy", "https://u@main.vendor.example/buy",
        )
        assertEquals(emptyList<String>(), badExec.filter(::exec))
        // Rejected in turn: a second path segment, a query, an empty path, a port, a leading
        // space, another host, and an overlong path.
        val badTelegram = listOf(
            "https://t.me/a/b", "https://t.me/a?x=1", "https://t.me/", "https://t.me:8443/a", " https://t.me/a",
            "https://telegram.example/a", "https://t.me/" + "a".repeat(2040),
        )
        assertEquals(emptyList<String>(), badTelegram.filter(::telegram))
    }

    @Test
    fun roundTripAndAllowsChecks() {
        val parsed = FamilyRole.entries.associateWith { SettingsUIParser.parseDescriptor(base(it))!! }
        for (descriptor in parsed.values) {
            assertEquals(all, descriptor.sections.map { it.id })
            assertEquals(descriptor, SettingsUIParser.parseDescriptor(SettingsUIParser.toJson(descriptor)))
        }
        val root = parsed.getValue(FamilyRole.Root)
        assertTrue(root.allowsPromoSubmit())
        // Removing promo item 2, enter_code, withdraws permission to submit a promo.
        assertFalse(parse { items("promo").remove(2) }!!.allowsPromoSubmit())
        val url = (root.sections[0].items.first { it.id == "renew_3" }.action as ExecUrl).url
        assertTrue(root.allowsPaymentUrl(url))
        // Any change to the URL, even an added parameter, is refused.
        assertFalse(root.allowsPaymentUrl("$url&x=1"))
        val mutations = listOf(EnableFamily, DisableFamily, SubmitFamilyCode, LeaveFamily, CopyFamilyCode)
        // Root may only disable, Child only leave, and Classic enable or submit a code;
        // CopyFamilyCode passes for no role.
        assertEquals(
            listOf(listOf(DisableFamily), listOf(LeaveFamily), listOf(EnableFamily, SubmitFamilyCode)),
            listOf(FamilyRole.Root, FamilyRole.Child, FamilyRole.Classic).map { role -> mutations.filter(parsed.getValue(role)::allowsFamilyMutation) },
        )
    }

    private fun server(port: Int, city: String = "c", transport: VpnTransport = VpnTransport.ShadowTls("p", "e")) =
        VpnServer("h:$port", "h", port, transport, "DE", city)

    @Test
    fun emailStatePairsDefaultAndMarker() {
        fun state(json: String) = parseAuthEmailState(JSONObject(json))
        // The email is trimmed and lowercased; with no default given, the default is null and the
        // flag false.
        assertEquals(AuthEmailState("a@b.co", null, false), state("""{"email":" A@B.co "}"""))
        assertEquals(AuthEmailState(null, "d@b.co", false), state("""{"default_email":"d@b.co","email_is_default":false}"""))
        // With the flag true the email must equal the default ignoring case; both come back
        // lowercased.
        assertEquals(AuthEmailState("d@b.co", "d@b.co", true), state("""{"email":"D@b.co","default_email":"d@B.co","email_is_default":true}"""))
        // Each gives null: a default without the flag, the flag without a default, an undotted
        // default domain, flag true with another email, flag false with the default as email, a
        // string flag, a blank email.
        for (json in listOf(
            """"default_email":"d@b.co"""", """"email_is_default":false""", """"default_email":"d@b","email_is_default":false""",
            """"email":"a@b.co","default_email":"d@b.co","email_is_default":true""",
            """"email":"d@b.co","default_email":"d@b.co","email_is_default":false""",
            """"default_email":"d@b.co","email_is_default":"false"""", """"email":" """",
        )) assertNull(json, state("{$json}"))
    }

    @Test
    fun paymentEmailAndFamilyCodeInput() {
        val buy = "https://main.vendor.example/buy"
        // The email is trimmed, lowercased and percent-encoded as UTF-8, so + and @ become %2B and
        // %40.
        assertEquals("$buy?email=a%2Bb%40ex.com", appendPaymentEmail(buy, " A+B@Ex.com "))
        assertEquals("$buy?plan=1&email=%D1%8F%40ex.com", appendPaymentEmail("$buy?plan=1", "я@ex.com"))
        for (url in listOf(buy, "http://main.vendor.example/buy", "$buy#top", "$buy?email=old")) {
            // The plain URL fails on an email without a dotted domain; the others fail on http, a
            // fragment, or an email key first in the query.
            assertNull(url, appendPaymentEmail(url, if (url == buy) "a@ex" else "a@ex.com"))
        }
        // The query is split on no delimiter (left empty): only its first key is checked.
        assertEquals("$buy?p=1&email=old&email=a%40ex.com", appendPaymentEmail("$buy?p=1&email=old", "a@ex.com"))
        assertEquals("ABCD2345", normalizeFamilyCode(" abcd-2345 "))
        // Rejected: a 1, an O, seven characters after a hyphen, a hyphen after three, a space, and
        // nine characters.
        for (raw in listOf("ABCD1234", "ABCDO234", "ABCD-234", "ABC-D2345", "ABCD 2345", "ABCD23456")) assertNull(raw, normalizeFamilyCode(raw))
        // Only an uppercase valid code gets the display hyphen; lowercase input comes back
        // unchanged.
        assertEquals(listOf("ABCD-2345", "abcd2345"), listOf("ABCD2345", "abcd2345").map(::formatFamilyCode))
        // Typed input is uppercased and a hyphen follows the fourth character once more are typed,
        // e.g. abcd23 becomes ABCD-23.
        assertEquals(
            listOf("ABCD", "ABCD-23", "ABCD-2345", "ABCD23456"),
            listOf("abcd", "abcd23", "abcd-2345xyz", "abcd234567").map(::formatFamilyCodeInput),
        )
    }

    @Test
    fun serverOrderAndDeviceLabel() {
        val servers = (1..6).map { server(it) }
        fun ordinary(id: String, list: List<VpnServer> = servers) = ServerPresentationOrder.sort(list, Policy.Ordinary(id))
        assertEquals(ordinary("a"), ordinary("a", servers.reversed()))
        // Five ids give more than one order, so the id changes the result.
        assertTrue((1..5).map { ordinary("device-$it") }.toSet().size > 1)
        val cities = listOf("Berlin", "ёлки", "Рига", "Едет", " amsterdam ", "Рига", "Амстердам")
        val sorted = ServerPresentationOrder.sort(cities.mapIndexed { i, city -> server(9 - i, city) }, Policy.GodMode)
        // Cyrillic cities come first ignoring case: Амстердам, Едет, ёлки, then the two Рига by
        // port, 4 before 7; Latin follows, with " amsterdam " before Berlin.
        assertEquals(listOf("h:3", "h:6", "h:8", "h:4", "h:7", "h:5", "h:9"), sorted.map { it.key })
        fun type(vendor: String?, model: String?, release: String? = "14") = DeviceModelCatalog.deviceType(vendor, model, release)
        // A known model code gets its market name, a blank vendor leaves just the model, HUAWEI
        // VKJ-NX9 becomes HONOR 600, and a model already naming its vendor is not prefixed again.
        assertEquals(
            listOf("Google Pixel 7", "samsung Galaxy A15", "Galaxy A15", "HONOR 600", "Motorola X").map { "$it, Android 14" },
            listOf("Google" to " pixel 7 ", "samsung" to "SM-A155F", "" to "sm-a155f", "HUAWEI" to "VKJ-NX9", "motorola" to "Motorola X")
                .map { (vendor, model) -> type(vendor, model) },
        )
        assertEquals("Android device, Android unknown", type(null, null, " "))
        // The whole label, release suffix included, is cut to 128 characters.
        assertEquals("x".repeat(128), type("", "x".repeat(200)))
    }

    @Test
    fun ipv4DiscoveryRunsOnceAndAcceptsNothing() {
        // The gate holds the first fetch so the Running state can be seen.
        val gate = CompletableDeferred<Unit>()
        val calls = AtomicInteger()
        val client = object : Ipv4EndpointClient {
            override suspend fun fetchIpv4(endpointUrl: String): String {
                calls.incrementAndGet()
                gate.await()
                return "8.8.8.8"
            }
        }
        val discovery = Ipv4Discovery("https://backend.example/ipv4", CoroutineScope(Dispatchers.IO), client, maxAttempts = 3)
        assertEquals(NotStarted, discovery.stateForTest())
        discovery.ensureStarted()
        discovery.ensureStarted()
        assertEquals(Running, discovery.stateForTest())
        gate.complete(Unit)
        runBlocking { discovery.awaitCompletionForTest() }
        // The fetched address is never taken, so all three attempts run and discovery ends
        // Exhausted.
        assertEquals(Exhausted, discovery.stateForTest())
        discovery.ensureStarted()
        runBlocking { discovery.awaitCompletionForTest() }
        // Three calls in all: the ensureStarted after Exhausted did not start another round.
        assertEquals(3, calls.get())
        assertNull(discovery.currentIpv4())
    }

    @Test
    fun operationalCacheRoundTripAndEligibility() {
        val context = RuntimeEnvironment.getApplication()
        val servers = listOf(server(1, "Берлин", VpnTransport.Reality("k", "s", "n", "custom", "f")), server(2))
        val ready = BootstrapResult.Ready(
            "u", servers, LocalDate.now().plusDays(1), "a@b.co", "d@b.co", false, 16, AndroidBuildStatus.Inactive,
            "https://main.vendor.example/a.apk", SettingsUIRoot.Valid(SettingsUIParser.parseDescriptor(base())!!),
        )
        // reread builds a new cache on the same context, so values come from storage rather than
        // from one instance.
        val cache = VpnOperationalCache(context)
        fun reread() = VpnOperationalCache(context).load()
        cache.markWantedConnected("h:2")
        // Marking wanted before any save leaves nothing to load.
        assertNull(reread())
        cache.save(ready, emptySet(), null, RoutingMode.LOCAL, false, false)
        cache.markWantedConnected("h:2")
        cache.markActiveServer("h:1")
        // A refreshed result keeps the connection the user wanted.
        cache.save(ready, setOf("h:1"), "h:2", RoutingMode.FULL, true, false)
        val expected = VpnOperationalCache.Snapshot(ready, setOf("h:1"), "h:2", "h:1", "h:2", true, RoutingMode.FULL, true, false)
        assertEquals(expected, reread())
        cache.markDisconnected()
        val stopped = reread()!!
        // markDisconnected clears the wanted flag and the active and target keys, and keeps the
        // rest.
        assertEquals(expected.copy(wantedConnected = false, activeServerKey = null, targetServerKey = null), stopped)
        assertTrue(stopped.isEligible())
        val noAccess = BootstrapResult.NoAccess(servers, null, null, false, null, null, null, SettingsUIRoot.Unavailable)
        // Expiry today or a NoAccess result makes the snapshot ineligible, so a Ready result needs
        // expiry after today.
        for (result in listOf(ready.copy(expiresAt = LocalDate.now()), noAccess)) {
            assertFalse(stopped.copy(result = result).isEligible())
        }
    }
}
