/* Stand-in for mediarouter-v7 (not served): MediaRouteSelector, the control categories a route must support (no route is ever matched here). */
package android.support.v7.media;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector();

    private MediaRouteSelector() {
    }

    public static final class Builder {
        public Builder addControlCategory(String category) {
            if (category == null) throw new IllegalArgumentException("category must not be null");
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector();
        }
    }
}
