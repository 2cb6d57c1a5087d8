package app.ui;

/**
 * One dispatch of queued interstitial events: the listener the queued notifiers report to.
 */
final class EventPayload {
  BaseAdListener listener;

  EventPayload(BaseAdListener listener) {
    this.listener = listener;
  }
}
