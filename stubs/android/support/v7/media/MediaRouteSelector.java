/* Stand-in for mediarouter-v7 (not served): MediaRouteSelector, the control categories a route must support. */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(Collections.<String>emptyList());

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public boolean isEmpty() {
        return controlCategories.isEmpty();
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (category == null) throw new IllegalArgumentException("category must not be null");
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(Collections.unmodifiableList(new ArrayList<String>(categories)));
        }
    }
}
