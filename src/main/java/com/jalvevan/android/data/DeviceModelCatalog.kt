/*
 * Builds one readable device description from the manufacturer, model and Android release strings,
 * such as "Google Pixel 7a, Android 14". The raw model is upper-cased and looked up in a fixed
 * table that maps model IDs to marketing names. A matched name goes through withManufacturer,
 * which adds the vendor only when the name lacks a brand prefix. Otherwise vendor and raw model
 * are joined. The result is given its release suffix and capped in length. The only state is the
 * immutable alias map, so calls need no order and share nothing mutable.
 */
package com.jalvevan.android.data

internal object DeviceModelCatalog {
    /**
     * Null arguments are treated as empty strings, so the method never fails on missing build
     * fields. Example trace: manufacturer "Google", model "Pixel 7a" and release "14" give the key
     * "PIXEL 7A". The lookup returns "Pixel 7a", and withManufacturer turns that into "Google
     * Pixel 7a". The result is "Google Pixel 7a, Android 14".
     */
    fun deviceType(
        manufacturer: String?,
        model: String?,
        androidRelease: String?,
    ): String {
        // Only whitespace is trimmed, so the vendor keeps its reported casing in the output (for
        // example "samsung Galaxy A14").
        val vendor = manufacturer.orEmpty().trim()
        val rawModel = model.orEmpty().trim()
        // Table keys are all upper case, so the model is upper-cased before the lookup to match
        // regardless of how the device cases it. Kotlin's uppercase() is locale-invariant, so the
        // match does not shift with the user's language.
        val marketingModel = aliases[rawModel.uppercase()]
        // Branch order matters. An alias hit wins first. An empty vendor yields the raw model and
        // an empty raw model yields the vendor. A raw model that already begins with the vendor is
        // kept as is, so "OnePlus" with "OnePlus 9" does not become "OnePlus OnePlus 9". The
        // empty-vendor branch must stay before that check, because startsWith("") is always true.
        // If vendor and model are both empty, the blank result falls back to "Android device".
        val resolvedModel =
            when {
                marketingModel != null -> withManufacturer(vendor, marketingModel)
                vendor.isEmpty() -> rawModel
                rawModel.isEmpty() -> vendor
                rawModel.startsWith(vendor, ignoreCase = true) -> rawModel
                else -> "$vendor $rawModel"
            }.ifBlank { "Android device" }
        // A null or blank release becomes "unknown", so the suffix always reads "Android
        // <something>".
        val release = androidRelease.orEmpty().trim().ifBlank { "unknown" }
        // Truncation counts characters over the whole string, suffix included. A very long vendor
        // or model can therefore cut off part or all of ", Android …", and the cut may land
        // mid-word.
        return "$resolvedModel, Android $release".take(128)
    }

    /**
     * Returns the marketing name alone when the vendor is blank or the name already starts with
     * the vendor. It also does so when the name starts with one of the listed brand words plus a
     * space; all these tests ignore case. For example, vendor "Xiaomi" with "POCO C65" stays "POCO
     * C65", and with "REDMI Note 15" it matches "Redmi ", so no "Xiaomi" is added. Vendor "Xiaomi"
     * with "Xiaomi 13" matches the vendor prefix. Vendor "samsung" with "Galaxy A14" matches
     * nothing and becomes "samsung Galaxy A14".
     */
    private fun withManufacturer(vendor: String, model: String): String {
        if (vendor.isBlank() ||
            model.startsWith(vendor, ignoreCase = true) ||
            model.startsWith("Redmi ", ignoreCase = true) ||
            model.startsWith("POCO ", ignoreCase = true) ||
            model.startsWith("HONOR ", ignoreCase = true) ||
            model.startsWith("HUAWEI ", ignoreCase = true) ||
            model.startsWith("Nothing ", ignoreCase = true) ||
            model.startsWith("CMF ", ignoreCase = true)
        ) {
            // The brand prefixes require a trailing space, so a name like "POCOPHONE" would not
            // match "POCO " and would still get the vendor prepended.
            return model
        }
        // Vendor and name are joined with a single space, the same format as the fallback branch
        // in deviceType.
        return "$vendor $model"
    }

    // Upper-cased model IDs mapped to their marketing names.
    private val aliases =
        mapOf(
            "2112123AC" to "Xiaomi 12X",
            "2201122C" to "Xiaomi 12 Pro",
            "2201122G" to "Xiaomi 12 Pro",
            "2201123C" to "Xiaomi 12",
            "2201123G" to "Xiaomi 12",
            "2203121C" to "Xiaomi 12S Ultra",
            "2203129G" to "Xiaomi 12 Lite",
            "2206122SC" to "Xiaomi 12S Pro",
            "2206123SC" to "Xiaomi 12S",
            "22071212AG" to "Xiaomi 12T",
            "2207122MC" to "Xiaomi 12 Pro Dimensity",
            "220733SPI" to "POCO C50",
            "22081212C" to "Xiaomi 12T Pro",
            "22081212R" to "Xiaomi 12T Pro",
            "22081212UG" to "Xiaomi 12T Pro",
            "2210129SG" to "Xiaomi 13 Lite",
            "2210132G" to "Xiaomi 13 Pro",
            "2211133C" to "Xiaomi 13",
            "2211133G" to "Xiaomi 13",
            "22127PC95I" to "POCO C55",
            "22200414R" to "Xiaomi 12T Pro",
            "2302EPCC4H" to "POCO C51",
            "2304FPN6DC" to "Xiaomi 13 Ultra",
            "2305EPCC4G" to "POCO C51",
            "2310FPCA4G" to "POCO C65",
            "2310FPCA4I" to "POCO C65",
            "2312BPC51H" to "POCO C61",
            "2312BPC51X" to "POCO C61",
            "2410FPCC5G" to "POCO C75",
            "24116PCC1I" to "POCO C75 5G",
            "24117RK2CC" to "REDMI K80",
            "24122RKC7C" to "REDMI K80 Pro",
            "25028PC03G" to "POCO C71",
            "25028PC03I" to "POCO C71",
            "25060RK16C" to "REDMI K80 Ultra",
            "25078PC3EE" to "POCO C85",
            "25080RABDC" to "REDMI Note 15 Pro",
            "25080RABDG" to "REDMI Note 15 Pro 5G",
            "25080RABDI" to "REDMI Note 15 Pro 5G",
            "25080RABDR" to "REDMI Note 15 Pro 5G",
            "2508CRN2BI" to "REDMI 15C 5G",
            "25098RA98C" to "REDMI Note 15",
            "25098RA98G" to "REDMI Note 15 5G",
            "25098RA98I" to "REDMI Note 15 5G",
            "25098RA98T" to "REDMI Note 15 5G",
            "25100RA69G" to "REDMI Note 15 Pro",
            "25102RK69C" to "REDMI K90 Pro Max",
            "25102RKBEC" to "REDMI K90 Pro Max",
            "25104RADAC" to "REDMI Note 15 Pro+",
            "2510DRA23E" to "REDMI Note 15",
            "2510DRA23G" to "REDMI Note 15",
            "2510DRA23L" to "REDMI Note 15",
            "2510DRK44C" to "REDMI K90",
            "2510ERA8BC" to "REDMI Note 15 Pro+",
            "25128PC17G" to "POCO C81 Pro",
            "25128PC17I" to "POCO C81",
            "25128PC17L" to "POCO C81 Pro",
            "25128PC17Y" to "POCO C81 Pro",
            "2512BPNDAG" to "Xiaomi 17 Ultra",
            "26020PCB4I" to "POCO C81x",
            "2602BRNA4I" to "REDMI 15A 5G",
            "2602DPT53G" to "Xiaomi 17T",
            "802SO" to "Xperia 1",
            "A024" to "Nothing Phone (3)",
            "A059" to "Nothing Phone (3a)",
            "A059P" to "Nothing Phone (3a) Pro",
            "A063" to "Nothing Phone (1)",
            "A065" to "Nothing Phone (2)",
            "A142" to "Nothing Phone (2a)",
            "A142P" to "Nothing Phone (2a) Plus",
            "A201XM" to "Xiaomi 12T Pro",
            "AIN065" to "Nothing Phone (2)",
            "ALT-NX1" to "HONOR X7c 5G",
            "ALT-NX3" to "HONOR X6b 5G",
            "CPH2197" to "OPPO A74 5G",
            "CPH2321" to "OPPO A53s 5G",
            "CPH2385" to "OPPO A57s",
            "CPH2411" to "OnePlus 10R 5G",
            "CPH2413" to "OnePlus 10T 5G",
            "CPH2415" to "OnePlus 10T 5G",
            "CPH2417" to "OnePlus 10T 5G",
            "CPH2419" to "OnePlus 10T 5G",
            "CPH2423" to "OnePlus 10R 5G",
            "CPH2447" to "OnePlus 11 5G",
            "CPH2449" to "OnePlus 11 5G",
            "CPH2451" to "OnePlus 11 5G",
            "FNE-NX9" to "HONOR 70",
            "J8110" to "Xperia 1",
            "J8170" to "Xperia 1",
            "J9110" to "Xperia 1",
            "J9180" to "Xperia 1",
            "LNA-NX1" to "HONOR 600 Lite",
            "LNA-NX3" to "HONOR 600e",
            "MEY-AN00" to "HONOR 500",
            "MRK-NX1" to "HONOR 600 Smart 5G",
            "MRK-NX3" to "HONOR 600 Elite",
            "MTN-NX1" to "HONOR X9e s",
            "NE2210" to "OnePlus 10 Pro",
            "NE2211" to "OnePlus 10 Pro 5G",
            "NE2213" to "OnePlus 10 Pro 5G",
            "NE2215" to "OnePlus 10 Pro 5G",
            "NE2217" to "OnePlus 10 Pro 5G",
            "NTH-NX9" to "HONOR 50",
            "NTN-L22" to "HONOR 50 Lite",
            "NTN-LX1" to "HONOR 50 Lite",
            "NTN-LX3" to "HONOR 50 Lite",
            "PECM30" to "OPPO A53 5G",
            "PECT30" to "OPPO A53 5G",
            "PELM00" to "OPPO A95 5G",
            "PEZM00" to "OPPO A54",
            "PHB110" to "OnePlus 11 5G 中国版",
            "PIXEL 6" to "Pixel 6",
            "PIXEL 6 PRO" to "Pixel 6 Pro",
            "PIXEL 6A" to "Pixel 6a",
            "PIXEL 7" to "Pixel 7",
            "PIXEL 7 PRO" to "Pixel 7 Pro",
            "PIXEL 7A" to "Pixel 7a",
            "PIXEL 8" to "Pixel 8",
            "PIXEL 8 PRO" to "Pixel 8 Pro",
            "PIXEL 8A" to "Pixel 8a",
            "PIXEL 9" to "Pixel 9",
            "PIXEL 9 PRO" to "Pixel 9 Pro",
            "PIXEL 9 PRO FOLD" to "Pixel 9 Pro Fold",
            "PIXEL 9 PRO XL" to "Pixel 9 Pro XL",
            "PIXEL 9A" to "Pixel 9a",
            "PIXEL FOLD" to "Pixel Fold",
            "PIXEL TABLET" to "Pixel Tablet",
            "RBN-NX1" to "HONOR 70 Lite",
            "RMX2156" to "realme narzo 30",
            "RMX2202" to "realme GT 5G",
            "RMX3081" to "realme 8 Pro",
            "RMX3085" to "realme 8",
            "RMX3151" to "realme 8i",
            "RMX3171" to "realme narzo 30A",
            "RMX3370" to "realme GT Neo2 5G",
            "RMX3491" to "realme 9i",
            "RMX3572" to "realme narzo 50 5G",
            "RMX3612" to "realme 9i 5G",
            "RMX3771" to "realme 11 Pro 5G",
            "RMX3871" to "realme 12",
            "RMX3997" to "realme 12x 5G",
            "RMX5000" to "realme 13+ 5G",
            "RMX5111" to "realme 15T",
            "SM-A135F" to "Galaxy A13",
            "SM-A135M" to "Galaxy A13",
            "SM-A135N" to "Galaxy A13",
            "SM-A135U" to "Galaxy A13",
            "SM-A135U1" to "Galaxy A13",
            "SM-A136B" to "Galaxy A13 5G",
            "SM-A136M" to "Galaxy A13 5G",
            "SM-A136S" to "Galaxy A13 5G",
            "SM-A136U" to "Galaxy A13 5G",
            "SM-A136U1" to "Galaxy A13 5G",
            "SM-A136W" to "Galaxy A13 5G",
            "SM-A137F" to "Galaxy A13",
            "SM-A145F" to "Galaxy A14",
            "SM-A145FB" to "Galaxy A14",
            "SM-A145M" to "Galaxy A14",
            "SM-A145MB" to "Galaxy A14",
            "SM-A145P" to "Galaxy A14",
            "SM-A145R" to "Galaxy A14",
            "SM-A146B" to "Galaxy A14 5G",
            "SM-A146M" to "Galaxy A14 5G",
            "SM-A146P" to "Galaxy A14 5G",
            "SM-A146U" to "Galaxy A14 5G",
            "SM-A146U1" to "Galaxy A14 5G",
            "SM-A146W" to "Galaxy A14 5G",
            "SM-A155F" to "Galaxy A15",
            "SM-A155M" to "Galaxy A15",
            "SM-A155N" to "Galaxy A15",
            "SM-A1560" to "Galaxy A15 5G",
            "SM-A156B" to "Galaxy A15 5G",
            "SM-A156E" to "Galaxy A15 5G",
            "SM-A156M" to "Galaxy A15 5G",
            "SM-A156U" to "Galaxy A15 5G",
            "SM-A156U1" to "Galaxy A15 5G",
            "SM-A156W" to "Galaxy A15 5G",
            "SM-A165F" to "Galaxy A16",
            "SM-A165M" to "Galaxy A16",
            "SM-A165N" to "Galaxy A16",
            "SM-A1660" to "Galaxy A16 5G",
            "SM-A166B" to "Galaxy A16 5G",
            "SM-A166E" to "Galaxy A16 5G",
            "SM-A166M" to "Galaxy A16 5G",
            "SM-A166U" to "Galaxy A16 5G",
            "SM-S136DL" to "Galaxy A13 5G",
            "SM-S146VL" to "Galaxy A14 5G",
            "SM-S156V" to "Galaxy A15 5G",
            "SO-03L" to "Xperia 1",
            "SO-51A" to "Xperia 1 II",
            "SOG01" to "Xperia 1 II",
            "SOV40" to "Xperia 1",
            "TITAN_NIIBR_DS" to "Moto G (2nd Gen)",
            "TITAN_RETBR_DSTV" to "Moto G (2nd Gen)",
            "V2114" to "vivo X70 Pro+",
            "V2183A" to "vivo X80",
            "V2185A" to "vivo X80 Pro",
            "V2186A" to "vivo X80 Pro 天玑9000版",
            "V2227A" to "vivo X90 Pro+",
            "V2241A" to "vivo X90",
            "V2241HA" to "vivo X90s",
            "V2242A" to "vivo X90 Pro",
            "V2435A" to "vivo Y300",
            "V2445EA" to "vivo Y300t",
            "VIVO PD1616B" to "vivo X9s",
            "VIVO X9PLUS" to "vivo X9Plus",
            "VIVO X9S" to "vivo X9s",
            "VIVO Y22" to "vivo Y22",
            "VIVO Y28" to "vivo Y28",
            "VKJ-NX9" to "HONOR 600",
            "VKP-NX9" to "HONOR 600 Pro",
            "XQ-AT42" to "Xperia 1 II",
            "XQ-AT51" to "Xperia 1 II",
            "XQ-AT52" to "Xperia 1 II",
            "XT1002" to "Moto G (1st Gen)",
            "XT1003" to "Moto G (1st Gen)",
            "XT1008" to "Moto G (1st Gen)",
            "XT1028" to "Moto G (1st Gen)",
            "XT1031" to "Moto G (1st Gen)",
            "XT1032" to "Moto G Google Play edition",
            "XT1033" to "Moto G (1st Gen)",
            "XT1034" to "Moto G (1st Gen)",
            "XT1063" to "Moto G with 4G LTE (2nd Gen)",
            "XT1064" to "Moto G (2nd Gen)",
            "XT1068" to "Moto G (2nd Gen)",
            "XT1069" to "Moto G (2nd Gen)",
            "XT937C" to "Moto G (1st Gen)",
            "XT939G" to "Moto G (1st Gen)",
        )
}
