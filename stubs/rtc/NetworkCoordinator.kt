// Stand-in for the RTC engine that plays feed previews and joins room channels: it keeps the
// channel, mute and mask state that the SDK sets and writes a log line for each change.
package rtc

class NetworkCoordinator {
    @Volatile var logListener: ((String) -> Unit)? = null

    @Volatile var isPlaying: Boolean = false
        private set
    @Volatile var remoteMuted = false
        private set
    val ticketAudioMuted = mutableMapOf<String, Boolean>()
    val videoMasked = mutableMapOf<String, Boolean>()
    private var roomId: String? = null
    private var channel: String? = null

    fun currentRoomId(): String? = roomId

    fun channel(): String? = channel

    fun joinRoom(roomId: String, channel: String, token: String, appId: String, uid: Int, hostUid: Int) {
        this.roomId = roomId
        this.channel = channel
        isPlaying = true
        log("join room=$roomId channel=$channel uid=$uid host=$hostUid app=$appId token=${token.length}")
    }

    fun leaveRoom() {
        log("leave room=$roomId channel=$channel")
        roomId = null
        channel = null
        isPlaying = false
    }

    fun stopPreview() {
        isPlaying = false
        log("preview stopped")
    }

    fun setRemoteMuted(muted: Boolean) {
        remoteMuted = muted
        log("remote muted=$muted")
    }

    fun setTicketAudioMuted(muted: Boolean, roomId: String) {
        ticketAudioMuted[roomId] = muted
        log("ticket audio room=$roomId muted=$muted")
    }

    fun setVideoMasked(masked: Boolean, roomId: String) {
        videoMasked[roomId] = masked
        log("video room=$roomId masked=$masked")
    }

    private fun log(line: String) {
        logListener?.invoke(line)
    }
}
