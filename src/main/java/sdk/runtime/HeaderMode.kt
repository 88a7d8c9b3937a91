package sdk.runtime

/** How the live home shows its navigation: entries in the header, or bottom tabs. */
enum class HeaderMode { HEADER_ENTRIES, BOTTOM_TABS }

/** How soon the gift renderer should fetch a gift. */
enum class GiftPreloadPriority { EVENT, VISIBLE, BACKGROUND }
