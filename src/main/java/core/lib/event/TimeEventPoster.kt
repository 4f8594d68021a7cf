/*
 * Publishes the given time as a TimeEvent on the default EventBus.
 */
package core.lib.event

import com.lorlavo.comm.utils.TimeEvent
import org.greenrobot.eventbus.EventBus

class TimeEventPoster {

    fun post(time: Long) {
        EventBus.getDefault().post(TimeEvent(time))
    }
}
