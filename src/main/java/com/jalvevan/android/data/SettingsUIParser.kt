/*
 * Turns a JSON description of a settings screen into typed sections, items, data and actions, and
 * writes such a descriptor back to JSON in the same shape. Parsing runs top-down: parseAuthRoot
 * checks the envelope and schema version, parseSection and parseItem read each level, and
 * parseData and parseAction read each template's payload and each action. validItem and
 * validSectionContract then check which combinations of template, icon role, action and id may
 * appear, and in what order. Any failure inside a section discards that whole section, while a
 * malformed envelope makes the whole result Unavailable. toJson and its private json extensions
 * emit the same keys that parsing reads, so a parsed descriptor can be serialized and parsed
 * again.
 */
package com.jalvevan.android.data

import java.math.BigDecimal
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SettingsUIParser {
    /**
     * Ids must start with a lowercase ASCII letter, followed by up to 31 lowercase letters, digits
     * or underscores, so they are 1 to 32 characters long; "renew_12" passes, while "Status" and
     * "1st" do not.
     */
    private val idRegex = Regex("^[a-z][a-z0-9_]{0,31}$")
    /**
     * Amounts need exactly two decimal places and no leading zero: "299.00" and "0.50" match,
     * while "299", "299.0" and "0299.00" do not. validMoney adds a positive check on top of this
     * pattern.
     */
    private val moneyRegex = Regex("^(?:0|[1-9]\\d*)\\.\\d{2}$")
    /**
     * Family codes are exactly eight characters, each taken from the character class listed here;
     * lowercase input does not match.
     */
    private val familyCodeRegex = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
    /**
     * parseSection rejects any section id outside this set, and validSectionContract has a branch
     * for each of these ids.
     */
    private val knownSections = setOf("subscription", "promo", "download", "telegram", "family")

    /**
     * Returns Unavailable in four cases: the settings_ui key is absent, JSON null or not an
     * object; schema_version is not a number equal to SETTINGS_UI_SCHEMA_VERSION after toInt; or
     * sections is not an array. Once those checks pass, the result is Valid even if every section
     * is dropped, so an empty sections array yields a Valid descriptor with no sections.
     */
    fun parseAuthRoot(auth: JSONObject): SettingsUIRoot {
        if (!auth.has("settings_ui") || auth.isNull("settings_ui")) return SettingsUIRoot.Unavailable
        val raw = auth.optJSONObject("settings_ui") ?: return SettingsUIRoot.Unavailable
        if ((raw.opt("schema_version") as? Number)?.toInt() != SETTINGS_UI_SCHEMA_VERSION) return SettingsUIRoot.Unavailable
        val rawSections = raw.optJSONArray("sections") ?: return SettingsUIRoot.Unavailable
        // Each entry keeps its raw id next to its parse result, so an entry that fails
        // parseSection still counts toward duplicates. For example, if two entries both carry id
        // "promo" and only the second parses, the count for promo is 2 and neither survives.
        val indexedSections = (0 until rawSections.length()).map { index ->
            val rawSection = rawSections.optJSONObject(index)
            (rawSection?.opt("id") as? String) to rawSection?.let(::parseSection)
        }
        // Sections whose id appears more than once are dropped entirely.
        val counts = indexedSections.mapNotNull { it.first }.groupingBy { it }.eachCount()
        // Sections keep their array order. An entry that is not an object, lacks a string id or
        // fails validation is skipped without affecting the others.
        return SettingsUIRoot.Valid(SettingsUIDescriptor(
            schemaVersion = SETTINGS_UI_SCHEMA_VERSION,
            sections = indexedSections.mapNotNull { (id, section) ->
                section?.takeIf { id != null && counts[id] == 1 }
            }
        ))
    }

    fun parseDescriptor(root: JSONObject): SettingsUIDescriptor? {
        // Wrapping the bare descriptor sends it through exactly the same checks as one nested in
        // an auth object; an Unavailable result becomes null.
        val wrapped = JSONObject().put("settings_ui", root)
        return parseAuthRoot(wrapped).let { result ->
            (result as? SettingsUIRoot.Valid)?.descriptor
        }
    }

    /**
     * Returns null, which drops the section, in several cases: id, title or items is missing or of
     * the wrong type, the id is unknown, the title fails displayText with a limit of 128, or items
     * is empty.
     */
    private fun parseSection(raw: JSONObject): SettingsUISection? {
        val id = raw.opt("id") as? String ?: return null
        val title = raw.opt("title") as? String ?: return null
        val rawItems = raw.optJSONArray("items") ?: return null
        if (id !in knownSections || !id.matches(idRegex) || !displayText(title, 128)) return null
        if (rawItems.length() == 0) return null

        val parsedItems = (0 until rawItems.length()).map { index ->
            rawItems.optJSONObject(index)?.let { parseItem(id, it) }
        }
        // One bad item, including an array entry that is not an object, rejects the whole section
        // rather than just that item, so validSectionContract only ever sees the complete item
        // list.
        if (parsedItems.any { it == null }) return null
        val items = parsedItems.filterNotNull()
        // Duplicate item ids reject the section. Comparing the set size with the list size detects
        // them: for instance, two items with id status give a set of 1 against a list of 2.
        if (items.map { it.id }.toSet().size != items.size) return null
        if (!validSectionContract(id, items)) return null
        return SettingsUISection(id, title, items)
    }

    /**
     * Template and icon role strings go through their fromWire lookups, and a null lookup rejects
     * the item. Tone must be one of the five exact lowercase strings matched below; toJson writes
     * these same lowercase names.
     */
    private fun parseItem(sectionId: String, raw: JSONObject): SettingsUIItem? {
        val id = raw.opt("id") as? String ?: return null
        val template = SettingsUITemplate.fromWire(raw.opt("id_template") as? String ?: return null)
            ?: return null
        val iconRole = SettingsUIIconRole.fromWire(raw.opt("icon_role") as? String ?: return null)
            ?: return null
        val tone = when (raw.opt("tone") as? String ?: return null) {
            "neutral" -> SettingsUITone.Neutral
            "positive" -> SettingsUITone.Positive
            "warning" -> SettingsUITone.Warning
            "negative" -> SettingsUITone.Negative
            "family" -> SettingsUITone.Family
            else -> return null
        }
        // The action key has to be present even when the item has no action; an explicit JSON null
        // is how no action is expressed.
        if (!id.matches(idRegex) || !raw.has("action")) return null
        val rawData = raw.optJSONObject("data") ?: return null
        val data = parseData(template, rawData) ?: return null
        // JSON null maps to a null action. Any other non-object value makes optJSONObject return
        // null and rejects the item, and so does an object that parseAction cannot read.
        val action = if (raw.isNull("action")) null else parseAction(raw.optJSONObject("action") ?: return null) ?: return null
        // The item is built first so that validItem can check template, icon role, action and id
        // together against the section the item sits in.
        return SettingsUIItem(id, template, iconRole, tone, data, action).takeIf {
            validItem(sectionId, it)
        }
    }

    /**
     * Because this when is an expression, it has to cover every template, so a new template needs
     * a branch here, in validItem and in the serializer below. Each branch first checks the key
     * set with exactKeys and then reads the required fields as strings, returning null on any
     * mismatch. Finally it applies the length and format limits inside takeIf.
     */
    private fun parseData(template: SettingsUITemplate, data: JSONObject): SettingsUIData? = when (template) {
        SettingsUITemplate.Metric -> {
            if (!data.exactKeys(required = setOf("title"), optional = setOf("detail", "trailing_value", "trailing_caption"))) return null
            val title = data.opt("title") as? String ?: return null
            // nullableString turns an absent key, JSON null and a non-string value all into null.
            // The check on the next line separates these cases by rejecting a key that is present
            // with a non-null, non-string value, such as detail: 5.
            val detail = data.opt("detail").nullableString()
            if (detail == null && data.has("detail") && !data.isNull("detail")) return null
            val value = data.opt("trailing_value").nullableString()
            if (value == null && data.has("trailing_value") && !data.isNull("trailing_value")) return null
            val caption = data.opt("trailing_caption").nullableString()
            if (caption == null && data.has("trailing_caption") && !data.isNull("trailing_caption")) return null
            SettingsUIData.Metric(title, detail, value, caption).takeIf {
                displayText(title, 128) && optionalText(detail, 256) && optionalText(value, 32) && optionalText(caption, 32)
            }
        }
        SettingsUITemplate.RenewalPrice -> {
            if (!data.exactKeys(required = setOf("title", "amount", "list_amount", "currency"), optional = setOf("detail"))) return null
            val title = data.opt("title") as? String ?: return null
            val detail = data.opt("detail").nullableString()
            if (detail == null && data.has("detail") && !data.isNull("detail")) return null
            val amount = data.opt("amount") as? String ?: return null
            val listAmount = data.opt("list_amount") as? String ?: return null
            val currency = data.opt("currency") as? String ?: return null
            // The amount may equal the list amount but not exceed it: "299.00" against "399.00"
            // passes, while "499.00" against "399.00" fails. The validMoney calls come first in
            // the chain, so BigDecimal only ever sees strings that matched moneyRegex.
            SettingsUIData.RenewalPrice(title, detail, amount, listAmount, currency).takeIf {
                displayText(title, 64) && optionalText(detail, 128) && currency == "RUB" &&
                    validMoney(amount) && validMoney(listAmount) &&
                    BigDecimal(amount).compareTo(BigDecimal(listAmount)) <= 0
            }
        }
        SettingsUITemplate.PromoShare -> {
            if (!data.exactKeys(required = setOf("title", "code", "body", "button_title"))) return null
            val title = data.opt("title") as? String ?: return null
            val code = data.opt("code") as? String ?: return null
            val body = data.opt("body") as? String ?: return null
            val button = data.opt("button_title") as? String ?: return null
            // The share code must be 1 to 32 characters long and contain only uppercase ASCII
            // letters and digits.
            SettingsUIData.PromoShare(title, code, body, button).takeIf {
                displayText(title, 128) && code.length in 1..32 &&
                    code.all { it in 'A'..'Z' || it in '0'..'9' } &&
                    displayText(body, 256) && displayText(button, 64)
            }
        }
        SettingsUITemplate.PromoEntry -> {
            if (!data.exactKeys(required = setOf("title", "placeholder", "button_title"))) return null
            val title = data.opt("title") as? String ?: return null
            val placeholder = data.opt("placeholder") as? String ?: return null
            val button = data.opt("button_title") as? String ?: return null
            SettingsUIData.PromoEntry(title, placeholder, button).takeIf {
                // The placeholder has to equal this exact literal; any other text rejects the
                // item.
                displayText(title, 128) && placeholder == "XXXX" && displayText(button, 64)
            }
        }
        // QR data carries no fields: exactKeys with empty sets accepts only an empty object, and
        // any key rejects the item.
        SettingsUITemplate.QrCode -> data.takeIf { it.exactKeys() }?.let { SettingsUIData.QrCode }
        SettingsUITemplate.Link -> {
            if (!data.exactKeys(required = setOf("title"))) return null
            val title = data.opt("title") as? String
            // A non-string title yields null through the safe cast, which rejects the item just as
            // the other branches do.
            title?.takeIf { displayText(it, 128) }?.let { SettingsUIData.Link(it) }
        }
        SettingsUITemplate.TariffSelector -> {
            if (!data.exactKeys(required = setOf("title", "selected", "classic_title", "family_title", "classic_amount", "family_amount", "currency", "confirmation_title", "confirmation_body"))) return null
            val title = data.opt("title") as? String ?: return null
            // selected goes through SettingsUITariff.fromWire, and validItem later uses it to
            // decide which family action the item must carry.
            val selected = SettingsUITariff.fromWire(data.opt("selected") as? String ?: return null) ?: return null
            val classicTitle = data.opt("classic_title") as? String ?: return null
            val familyTitle = data.opt("family_title") as? String ?: return null
            val classicAmount = data.opt("classic_amount") as? String ?: return null
            val familyAmount = data.opt("family_amount") as? String ?: return null
            val currency = data.opt("currency") as? String ?: return null
            val confirmationTitle = data.opt("confirmation_title") as? String ?: return null
            val confirmationBody = data.opt("confirmation_body") as? String ?: return null
            SettingsUIData.TariffSelector(title, selected, classicTitle, familyTitle, classicAmount, familyAmount, currency, confirmationTitle, confirmationBody).takeIf {
                // Unlike in RenewalPrice, the two tariff amounts are not compared with each other;
                // each only has to be a valid positive amount.
                displayText(title, 64) && displayText(classicTitle, 64) && displayText(familyTitle, 64) &&
                    validMoney(classicAmount) && validMoney(familyAmount) && currency == "RUB" &&
                    displayText(confirmationTitle, 128) && displayText(confirmationBody, 256)
            }
        }
        SettingsUITemplate.FamilyEntry -> {
            if (!data.exactKeys(required = setOf("title", "placeholder", "button_title"))) return null
            val title = data.opt("title") as? String ?: return null
            val placeholder = data.opt("placeholder") as? String ?: return null
            val button = data.opt("button_title") as? String ?: return null
            SettingsUIData.FamilyEntry(title, placeholder, button).takeIf {
                // As in PromoEntry, the placeholder must be exactly this eight-character literal.
                displayText(title, 128) && placeholder == "XXXXXXXX" && displayText(button, 64)
            }
        }
        SettingsUITemplate.FamilyShare -> {
            if (!data.exactKeys(required = setOf("title", "code", "body", "button_title"))) return null
            val title = data.opt("title") as? String ?: return null
            val code = data.opt("code") as? String ?: return null
            val body = data.opt("body") as? String ?: return null
            val button = data.opt("button_title") as? String ?: return null
            SettingsUIData.FamilyShare(title, code, body, button).takeIf {
                // The code is matched against familyCodeRegex, so it must be exactly eight
                // characters from that alphabet.
                displayText(title, 128) && code.matches(familyCodeRegex) &&
                    displayText(body, 256) && displayText(button, 64)
            }
        }
        // Same fields and limits as Metric, but the result is built as FamilyMetric, which
        // validItem only allows in the family section.
        SettingsUITemplate.FamilyMetric -> {
            if (!data.exactKeys(required = setOf("title"), optional = setOf("detail", "trailing_value", "trailing_caption"))) return null
            val title = data.opt("title") as? String ?: return null
            val detail = data.opt("detail").nullableString()
            if (detail == null && data.has("detail") && !data.isNull("detail")) return null
            val value = data.opt("trailing_value").nullableString()
            if (value == null && data.has("trailing_value") && !data.isNull("trailing_value")) return null
            val caption = data.opt("trailing_caption").nullableString()
            if (caption == null && data.has("trailing_caption") && !data.isNull("trailing_caption")) return null
            SettingsUIData.FamilyMetric(title, detail, value, caption).takeIf {
                displayText(title, 128) && optionalText(detail, 256) &&
                    optionalText(value, 32) && optionalText(caption, 32)
            }
        }
        SettingsUITemplate.FamilyAction -> {
            if (!data.exactKeys(required = setOf("title", "body", "button_title"))) return null
            val title = data.opt("title") as? String ?: return null
            val body = data.opt("body") as? String ?: return null
            val button = data.opt("button_title") as? String ?: return null
            SettingsUIData.FamilyAction(title, body, button).takeIf {
                displayText(title, 128) && displayText(body, 256) && displayText(button, 64)
            }
        }
    }

    /**
     * The type string selects the action, and each branch requires exactly the keys listed with no
     * extras, so a refresh_auth object with a stray url key is rejected. URL actions must also
     * pass their own URL check. Unknown types return null, which rejects the item.
     */
    private fun parseAction(raw: JSONObject): SettingsUIAction? = when (raw.opt("type") as? String ?: return null) {
        "refresh_auth" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.RefreshAuth }
        "execURL" -> (raw.opt("url") as? String)?.takeIf { raw.exactKeys(setOf("type", "url")) && validExecUrl(it) }?.let(SettingsUIAction::ExecUrl)
        "openURL" -> (raw.opt("url") as? String)?.takeIf { raw.exactKeys(setOf("type", "url")) && validOpenUrl(it) }?.let(SettingsUIAction::OpenUrl)
        "copy_promo" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.CopyPromo }
        "submit_promo" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.SubmitPromo }
        "enable_family" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.EnableFamily }
        "disable_family" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.DisableFamily }
        "submit_family_code" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.SubmitFamilyCode }
        "copy_family_code" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.CopyFamilyCode }
        "leave_family" -> raw.takeIf { it.exactKeys(setOf("type")) }?.let { SettingsUIAction.LeaveFamily }
        else -> null
    }

    // Each template is only allowed in specific sections, with a fixed icon role and action.
    private fun validItem(sectionId: String, item: SettingsUIItem): Boolean = when (item.template) {
        // Metric is valid only for three fixed pairs of section and id, each with its own icon
        // role. Only the subscription status row may carry an action, and that action must be
        // RefreshAuth.
        SettingsUITemplate.Metric ->
            ((sectionId to item.id) == ("subscription" to "status") &&
                item.iconRole == SettingsUIIconRole.SubscriptionStatus &&
                item.action is SettingsUIAction.RefreshAuth) ||
            ((sectionId to item.id) == ("subscription" to "personal_discount") &&
                item.iconRole == SettingsUIIconRole.PersonalDiscount && item.action == null) ||
            ((sectionId to item.id) == ("promo" to "uses_count") &&
                item.iconRole == SettingsUIIconRole.PromoUsers && item.action == null)
        // Item ids are not checked here; validSectionContract requires RenewalPrice at the renew
        // positions and Metric at the first position.
        SettingsUITemplate.RenewalPrice ->
            sectionId == "subscription" && item.iconRole == SettingsUIIconRole.RenewalAdd &&
                item.action is SettingsUIAction.ExecUrl
        SettingsUITemplate.PromoShare ->
            sectionId == "promo" && item.iconRole == SettingsUIIconRole.PromoGift &&
                item.action is SettingsUIAction.CopyPromo
        SettingsUITemplate.PromoEntry ->
            sectionId == "promo" && item.iconRole == SettingsUIIconRole.PromoTicket &&
                item.action is SettingsUIAction.SubmitPromo
        SettingsUITemplate.QrCode ->
            sectionId == "download" && item.id == "landing_qr" &&
                item.iconRole == SettingsUIIconRole.DownloadQr &&
                item.action is SettingsUIAction.OpenUrl
        SettingsUITemplate.Link ->
            sectionId == "telegram" && item.id == "telegram_channel" &&
                item.iconRole == SettingsUIIconRole.TelegramChannel &&
                (item.action as? SettingsUIAction.OpenUrl)?.url?.let(::validTelegramUrl) == true
        SettingsUITemplate.TariffSelector -> {
            val data = item.data as? SettingsUIData.TariffSelector
            // The action must switch away from the currently selected tariff.
            val expectedAction = when (data?.selected) {
                SettingsUITariff.Classic -> SettingsUIAction.EnableFamily
                SettingsUITariff.Family -> SettingsUIAction.DisableFamily
                null -> null
            }
            // Classic requires EnableFamily and Family requires DisableFamily. If data is not a
            // TariffSelector, expectedAction is null and the data != null check fails the item.
            data != null && sectionId == "subscription" && item.id == "tariff" &&
                item.iconRole == SettingsUIIconRole.SubscriptionTariff && item.action == expectedAction
        }
        SettingsUITemplate.FamilyEntry ->
            sectionId == "family" && item.id == "join_family" &&
                item.iconRole == SettingsUIIconRole.FamilyJoin &&
                item.action == SettingsUIAction.SubmitFamilyCode
        SettingsUITemplate.FamilyShare ->
            sectionId == "family" && item.id == "family_code" &&
                item.iconRole == SettingsUIIconRole.FamilyCode &&
                item.action == SettingsUIAction.CopyFamilyCode
        // FamilyMetric rows never carry an action. They must be either family_status with
        // FamilyLink or family_devices with FamilyDevices; any other id fails.
        SettingsUITemplate.FamilyMetric ->
            sectionId == "family" && item.action == null && when (item.id) {
                "family_status" -> item.iconRole == SettingsUIIconRole.FamilyLink
                "family_devices" -> item.iconRole == SettingsUIIconRole.FamilyDevices
                else -> false
            }
        SettingsUITemplate.FamilyAction ->
            sectionId == "family" && item.id == "leave_family" &&
                item.iconRole == SettingsUIIconRole.FamilyLeave &&
                item.action == SettingsUIAction.LeaveFamily
    }

    // Checks the allowed item ids and their order for each section.
    private fun validSectionContract(id: String, items: List<SettingsUIItem>): Boolean = when (id) {
        "subscription" -> {
            // Subscription accepts exactly six id lists: status alone, the four-row prefix, the
            // five-row prefix with tariff, and either prefix followed by personal_discount.
            val prefix = listOf("status", "renew_12", "renew_3", "renew_1")
            val selectorPrefix = listOf("status", "tariff", "renew_12", "renew_3", "renew_1")
            val ids = items.map { it.id }
            when {
                ids == listOf("status") -> items.single().template == SettingsUITemplate.Metric
                ids == prefix || ids == prefix + "personal_discount" ->
                    items[0].template == SettingsUITemplate.Metric &&
                        items.drop(1).take(3).all { it.template == SettingsUITemplate.RenewalPrice } &&
                        (items.size == 4 || items[4].iconRole == SettingsUIIconRole.PersonalDiscount)
                ids == selectorPrefix || ids == selectorPrefix + "personal_discount" ->
                    items[0].template == SettingsUITemplate.Metric &&
                        items[1].template == SettingsUITemplate.TariffSelector &&
                        items.drop(2).take(3).all { it.template == SettingsUITemplate.RenewalPrice } &&
                        (items.size == 5 || items[5].iconRole == SettingsUIIconRole.PersonalDiscount)
                else -> false
            }
        }
        "promo" -> {
            // Promo allows any non-empty subset of the three ids, in this order. Strictly
            // increasing ranks also exclude repeats: share_code then enter_code passes, while
            // enter_code then share_code fails.
            val order = mapOf("share_code" to 0, "uses_count" to 1, "enter_code" to 2)
            items.all { it.id in order } &&
                items.zipWithNext().all { (left, right) -> order.getValue(left.id) < order.getValue(right.id) }
        }
        "download" -> items.size == 1 && items[0].id == "landing_qr"
        "telegram" -> items.size == 1 && items[0].id == "telegram_channel"
        "family" -> listOf(
            listOf("join_family"), listOf("family_code", "family_devices"),
            listOf("family_status", "leave_family")
        ).any { expected -> items.map { it.id } == expected }
        else -> false
    }

    /**
     * Writes the descriptor's own schemaVersion and its sections in order, using the same key
     * names the parser reads.
     */
    fun toJson(descriptor: SettingsUIDescriptor): JSONObject = JSONObject().apply {
        put("schema_version", descriptor.schemaVersion)
        put("sections", JSONArray().apply { descriptor.sections.forEach { put(it.json()) } })
    }

    private fun SettingsUISection.json(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("items", JSONArray().apply { items.forEach { put(it.json()) } })
    }

    /**
     * Tone is written as its enum name in lowercase, which has to stay in step with the strings
     * parseItem maps back to tones.
     */
    private fun SettingsUIItem.json(): JSONObject = JSONObject().apply {
        put("id", id)
        put("id_template", template.wire)
        put("icon_role", iconRole.wire)
        put("tone", tone.name.lowercase(Locale.ROOT))
        put("data", data.json())
        // The action's json extension writes JSONObject.NULL when there is no action, so the
        // action key stays present as parseItem requires.
        put("action", action.json())
    }

    private fun SettingsUIData.json(): JSONObject = JSONObject().apply {
        when (this@json) {
            is SettingsUIData.Metric -> {
                // org.json's put with a null value removes the key instead of storing null, so
                // absent optional fields are omitted; parseData accepts a missing key the same way
                // as JSON null.
                put("title", title); put("detail", detail)
                put("trailing_value", trailingValue); put("trailing_caption", trailingCaption)
            }
            is SettingsUIData.RenewalPrice -> {
                put("title", title); put("detail", detail)
                put("amount", amount); put("list_amount", listAmount); put("currency", currency)
            }
            is SettingsUIData.PromoShare -> { put("title", title); put("code", code); put("body", body); put("button_title", buttonTitle) }
            is SettingsUIData.PromoEntry -> { put("title", title); put("placeholder", placeholder); put("button_title", buttonTitle) }
            // Writing nothing yields the empty object that the QrCode branch of parseData demands.
            SettingsUIData.QrCode -> Unit
            is SettingsUIData.Link -> put("title", title)
            is SettingsUIData.TariffSelector -> {
                put("title", title); put("selected", selected.wire)
                put("classic_title", classicTitle); put("family_title", familyTitle)
                put("classic_amount", classicAmount); put("family_amount", familyAmount)
                put("currency", currency); put("confirmation_title", confirmationTitle)
                put("confirmation_body", confirmationBody)
            }
            is SettingsUIData.FamilyEntry -> { put("title", title); put("placeholder", placeholder); put("button_title", buttonTitle) }
            is SettingsUIData.FamilyShare -> { put("title", title); put("code", code); put("body", body); put("button_title", buttonTitle) }
            is SettingsUIData.FamilyMetric -> {
                put("title", title); put("detail", detail)
                put("trailing_value", trailingValue); put("trailing_caption", trailingCaption)
            }
            is SettingsUIData.FamilyAction -> { put("title", title); put("body", body); put("button_title", buttonTitle) }
        }
    }

    /**
     * Returns Any because a missing action is written as the JSONObject.NULL sentinel, while every
     * other action becomes an object; the type strings match those that parseAction switches on.
     */
    private fun SettingsUIAction?.json(): Any = when (this) {
        null -> JSONObject.NULL
        SettingsUIAction.RefreshAuth -> JSONObject().put("type", "refresh_auth")
        is SettingsUIAction.ExecUrl -> JSONObject().put("type", "execURL").put("url", url)
        is SettingsUIAction.OpenUrl -> JSONObject().put("type", "openURL").put("url", url)
        SettingsUIAction.CopyPromo -> JSONObject().put("type", "copy_promo")
        SettingsUIAction.SubmitPromo -> JSONObject().put("type", "submit_promo")
        SettingsUIAction.EnableFamily -> JSONObject().put("type", "enable_family")
        SettingsUIAction.DisableFamily -> JSONObject().put("type", "disable_family")
        SettingsUIAction.SubmitFamilyCode -> JSONObject().put("type", "submit_family_code")
        SettingsUIAction.CopyFamilyCode -> JSONObject().put("type", "copy_family_code")
        SettingsUIAction.LeaveFamily -> JSONObject().put("type", "leave_family")
    }

    /**
     * A purchase URL must meet all of these conditions: https with a host and no user info, no
     * fragment, the exact path /buy, and a match with one of allowedWorkerOrigins by scheme, host
     * and effective port. A query string is allowed.
     */
    private fun validExecUrl(raw: String): Boolean {
        val url = parseHttps(raw) ?: return false
        return url.rawFragment == null && url.path == "/buy" &&
            allowedWorkerOrigins().any { allowed -> url.sameOrigin(allowed) }
    }

    /**
     * An open URL must have no surrounding whitespace and be at most 2048 characters long. It must
     * also be https with a host and no user info or fragment, and use the default port or 443. The
     * query and path are unrestricted.
     */
    private fun validOpenUrl(raw: String): Boolean = raw == raw.trim() && raw.length <= 2048 &&
        parseHttps(raw)?.takeIf {
            it.rawFragment == null && (it.port == -1 || it.port == 443)
        } != null

    // Accepts only a single-segment t.me link without a query.
    private fun validTelegramUrl(raw: String): Boolean {
        if (!validOpenUrl(raw)) return false
        // The second parse is needed to read the host and path, since validOpenUrl returns only a
        // Boolean. A trailing slash still counts as one segment, so a path of /name/ passes, while
        // /a/b and a bare / fail.
        val url = parseHttps(raw) ?: return false
        return url.host.equals("t.me", ignoreCase = true) && url.rawQuery == null &&
            url.path.split('/').filter(String::isNotEmpty).size == 1
    }

    /**
     * runCatching turns a URISyntaxException from malformed input into null. isAbsolute guarantees
     * a scheme before the https comparison, and a URI whose authority does not parse as a host has
     * a null host and is rejected.
     */
    private fun parseHttps(raw: String): URI? = runCatching {
        val uri = URI(raw)
        uri.takeIf { uri.isAbsolute && uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() && uri.userInfo == null }
    }.getOrNull()

    // Origins that purchase links are allowed to point to.
    private fun allowedWorkerOrigins(): List<URI> =
        listOf("https://main.vendor.example", "https://relay.vendor.example:8443")
            .mapNotNull { runCatching { URI(it) }.getOrNull() }

    /**
     * Scheme and host are compared case-insensitively and ports through effectivePort. An origin
     * written without a port therefore matches a URL that uses 443, and the reverse also holds,
     * while an origin with an explicit 8443 matches only that port.
     */
    private fun URI.sameOrigin(other: URI): Boolean =
        scheme.equals(other.scheme, ignoreCase = true) && host.equals(other.host, ignoreCase = true) &&
            effectivePort == other.effectivePort

    /**
     * Maps the unset port -1 to 443, which is correct here because only https URIs reach this
     * comparison.
     */
    private val URI.effectivePort: Int get() = if (port == -1) 443 else port

    /**
     * The regex already forbids signs and exponents, so the positive check rejects zero amounts
     * such as "0.00". runCatching turns any BigDecimal parse error into false.
     */
    private fun validMoney(value: String): Boolean =
        value.matches(moneyRegex) && runCatching { BigDecimal(value).compareTo(BigDecimal.ZERO) > 0 }.getOrDefault(false)

    // Non-empty, bounded length, no control characters or angle brackets.
    private fun displayText(value: String, max: Int): Boolean =
        value.isNotEmpty() && value.length <= max && value.none { it.code < 0x20 || it.code == 0x7F || it == '<' || it == '>' }

    private fun optionalText(value: String?, max: Int): Boolean = value == null || displayText(value, max)
    /**
     * JSONObject.NULL is compared by identity since that sentinel is a single shared object; a
     * value that is present but not a String also becomes null.
     */
    private fun Any?.nullableString(): String? = takeIf { it != null && it !== JSONObject.NULL } as? String

    // All required keys must be present and no keys beyond required and optional are allowed.
    private fun JSONObject.exactKeys(required: Set<String> = emptySet(), optional: Set<String> = emptySet()): Boolean {
        // For example, required title with optional detail accepts an object with keys title, or
        // title and detail, but rejects one with only detail or with title and an extra key.
        val keys = keys().asSequence().toSet()
        return keys.containsAll(required) && keys.all { it in required || it in optional }
    }
}
