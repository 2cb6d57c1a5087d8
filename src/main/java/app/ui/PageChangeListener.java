/*
 * Marker interface that adds nothing to ViewPager's page change listener.
 */
package app.ui;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
