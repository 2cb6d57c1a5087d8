/*
 * Produces unique view ids: on API 17 and above it delegates to View.generateViewId, and below
 * that it uses a lock-free compare-and-set counter.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator
{
    private static final AtomicInteger nextId;
    
    static {
        nextId = new AtomicInteger(1);
    }
    
    @SuppressLint({ "NewApi" })
    public static int generateId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int current;
            int next;
            do {
                next = (current = ViewIdGenerator.nextId.get());
                // Returns the current value and stores its successor; at 16777215, next becomes
                // 16777216, which exceeds the limit, so the counter wraps to 1.
                if (++next > 16777215) {
                    next = 1;
                }
            } while (!ViewIdGenerator.nextId.compareAndSet(current, next));
            return current;
        }
        return View.generateViewId();
    }
}
