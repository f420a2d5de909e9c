/*
 * Holds a fixed table of card scheme descriptions, keyed by the scheme name strings that a BIN
 * lookup returns, plus two helpers that map between those names and Brand values.
 * filterBrandDescriptions turns the names from a lookup into descriptions. It keeps the lookup's
 * order and drops names missing from the table and brands not in the supported list. schemeFor
 * goes the other way, from a Brand to its scheme key. Each key equals its description's scheme
 * field, so a name returned by schemeFor can also be used to index this map.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.Brand

/**
 * mapOf keeps insertion order, and schemeFor returns the first entry whose brand matches. Each
 * Brand appears only once here, so the order of entries does not change its result. Where format
 * has several numbers, they add up to the single allowed length: 4+6+5=15, 4+6+4=14 and
 * 4+4+4+4+3=19. Maestro's 12..19 gives eight lengths. ONEY is the only birthdate entry and
 * UNIONPAY the only one without Luhn.
 */
internal val ALL_BRAND_DESCRIPTIONS: Map<String, BrandDescription> = mapOf(
    "AMERICAN_EXPRESS" to BrandDescription(
        scheme = "AMERICAN_EXPRESS",
        brand = Brand.AMEX,
        format = listOf(4, 6, 5),
        lengths = listOf(15),
        cvvLengths = listOf(4),
        cvvType = "pin",
        luhn = true,
    ),
    "MASTERCARD" to BrandDescription(
        scheme = "MASTERCARD",
        brand = Brand.MASTERCARD,
        format = listOf(4),
        lengths = listOf(16),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "VISA" to BrandDescription(
        scheme = "VISA",
        brand = Brand.VISA,
        format = listOf(4),
        lengths = listOf(13, 16),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "MAESTRO" to BrandDescription(
        scheme = "MAESTRO",
        brand = Brand.MAESTRO,
        format = listOf(4),
        lengths = (12..19).toList(),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "DINERS_CLUB" to BrandDescription(
        scheme = "DINERS_CLUB",
        brand = Brand.DINERS,
        format = listOf(4, 6, 4),
        lengths = listOf(14),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "DISCOVER" to BrandDescription(
        scheme = "DISCOVER",
        brand = Brand.DISCOVER,
        format = listOf(4),
        lengths = listOf(16),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "UNIONPAY" to BrandDescription(
        scheme = "UNIONPAY",
        brand = Brand.UNIONPAY,
        format = listOf(4),
        lengths = listOf(16, 17, 18, 19),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = false,
    ),
    "JCB" to BrandDescription(
        scheme = "JCB",
        brand = Brand.JCB,
        format = listOf(4),
        lengths = listOf(16),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "CARTE_BANCAIRE" to BrandDescription(
        scheme = "CARTE_BANCAIRE",
        brand = Brand.CB,
        format = listOf(4),
        lengths = listOf(16),
        cvvLengths = listOf(3),
        cvvType = "pin",
        luhn = true,
    ),
    "ONEY" to BrandDescription(
        scheme = "ONEY",
        brand = Brand.ONEY,
        format = listOf(4, 4, 4, 4, 3),
        lengths = listOf(19),
        cvvLengths = listOf(3),
        cvvType = "birthdate",
        luhn = true,
    ),
)

/**
 * Look up the BrandDescription scheme ID for a given Brand enum value.
 */
internal fun schemeFor(brand: Brand): String? {
    // This is a linear scan over the values; it returns null when no entry carries the given
    // brand.
    return ALL_BRAND_DESCRIPTIONS.values.firstOrNull { it.brand == brand }?.scheme
}

/**
 * The descriptions of the scheme names a BIN lookup returned, in that order; unknown names and
 * brands the config does not support are dropped.
 */
internal fun filterBrandDescriptions(schemes: List<String>, supportedBrands: List<Brand>): List<BrandDescription> =
    schemes.mapNotNull { ALL_BRAND_DESCRIPTIONS[it] }.filter { it.brand in supportedBrands }
