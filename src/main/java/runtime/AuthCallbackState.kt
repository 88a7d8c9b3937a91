package runtime

/** Guards one Flutter initialize call so that only the first auth callback answers it. */
class AuthCallbackState {
    @JvmField
    var completed: Boolean = false
}
