// Stand-in for the video players behind the feed's previews and the room's primary stream: it
// keeps which room plays on which TextureView and which room is the primary.
package playback

import android.view.TextureView
import app.feed.cache.RoomItem

class PlayerController {
    private val previews = mutableMapOf<String, TextureView>()
    private var primary: String? = null

    fun preload(room: RoomItem, view: TextureView, source: String) {
        previews.values.remove(view)
        previews[room.roomId] = view
    }

    fun isPlaying(roomId: String): Boolean = roomId in previews

    fun attach(room: RoomItem, view: TextureView) {
        primary = room.roomId
        previews[room.roomId] = view
    }

    /** The room is the primary and its stream already plays. */
    fun isPrimaryReady(room: RoomItem): Boolean = primary == room.roomId && isPlaying(room.roomId)
}
