/*
 * Collects ad listener events. On dispatch, each one is posted with the payload to Threads.handler
 * as a DispatchRunnable, in queued order, and then the list is emptied so every event is posted
 * once.
 */
package app.ui;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@AdComponent
final class EventQueue {
  EventQueue() {
  }

  final void dispatch(EventPayload payload) {
    Handler handler = Threads.handler;
    Iterator<ListenerEvent> iterator = this.listeners.iterator();
    while (iterator.hasNext()) {
      handler.post(new DispatchRunnable(this, iterator.next(), payload));
    }
    this.listeners.clear();
  }

  final List<ListenerEvent> listeners = new LinkedList<ListenerEvent>();
}
