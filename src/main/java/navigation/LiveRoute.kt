package navigation

/** The page a container opens on. */
enum class LiveRoute(val path: String) {
    HOME("home"),
    RECHARGE("recharge"),
}
