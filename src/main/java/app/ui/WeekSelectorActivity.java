/*
 * Shows a small untitled window for picking a number of weeks between 1 and 12. The starting value
 * comes from the stored "numweeks" preference, with 2 as the default, and is replaced by the saved
 * instance state after recreation. Set stores the pick and finishes with RESULT_OK. Cancel
 * finishes with RESULT_CANCELED and stores nothing. Each value is shown with its pluralised week
 * label.
 */
package app.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeekSelectorActivity extends Activity {

    private NumberPicker weekPicker;
    private WeekFormatter formatter = new WeekFormatter();
    private WeekClickListener clickListener = new WeekClickListener();

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // The volume keys adjust the music stream while this window has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_weekselector);

        // Sizes the window to its content, so it appears as a compact dialog rather than full
        // screen.
        this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int loaded = SpotifyHelper.loadInt(this, "numweeks", 2);
        if (inSavedInstanceState != null) {
            // Restores a pick that was made before a configuration change but not yet confirmed
            // with Set.
            loaded = inSavedInstanceState.getInt("numweeks", loaded);
        }

        initPicker(loaded);

        TextView btn = (TextView) findViewById(R.id.set);
        btn.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this));
        btn.setOnClickListener(clickListener);

        btn = (TextView) findViewById(R.id.cancel);
        btn.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this));
        btn.setOnClickListener(clickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle inOutState) {
        super.onSaveInstanceState(inOutState);
        // Saves the current wheel value, which may differ from the stored preference until Set is
        // pressed.
        inOutState.putInt("numweeks", getSelectedWeeks());
    }

    /**
     * Configures the 1 to 12 picker without wrap-around, then reaches the wanted value by one step
     * from a neighbour.
     */
    private void initPicker(int inCurrentNum){
        this.weekPicker = (NumberPicker) findViewById(R.id.weeks);
        this.weekPicker.setMinValue(1);
        this.weekPicker.setMaxValue(12);
        this.weekPicker.setFormatter(this.formatter);
        this.weekPicker.setWrapSelectorWheel(false);
        this.weekPicker.setValue(inCurrentNum);
        // Read back after setValue, which keeps the value within the 1 to 12 range.
        final int target = this.weekPicker.getValue();
        // Steps up for any value above 1 and down onto 1. For example, target 5 is set to 4 and
        // stepped up to 5, while target 1 is set to 2 and stepped down to 1.
        final boolean up = target > this.weekPicker.getMinValue();

        // invokes NumberPicker's private changeValueByOne through reflection, stepping onto the value from its neighbour
        try {
            Method method = weekPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            weekPicker.setValue(up ? target - 1 : target + 1);
            method.invoke(weekPicker, up);
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
            weekPicker.setValue(target);
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
            weekPicker.setValue(target);
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
            weekPicker.setValue(target);
        }
    }

    private int getSelectedWeeks(){
        return this.weekPicker.getValue();
    }

    /**
     * Shows each number followed by the R.plurals.week quantity string chosen for that number, for
     * example 3 followed by the plural form for 3.
     */
    class WeekFormatter implements NumberPicker.Formatter {
        private WeekFormatter() {
        }

        @Override
        public String format(int inNum) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(inNum)
                    .append(' ')
                    .append(getResources().getQuantityString(R.plurals.week, inNum));

            return buffer.toString();
        }
    }

    /**
     * Tells the two buttons apart by view id; a click from any other view does nothing.
     */
    class WeekClickListener implements View.OnClickListener {
        private WeekClickListener() {
        }

        @Override
        public void onClick(View v) {
            final int resId = v.getId();
            if (resId == R.id.set) {
                int selected = getSelectedWeeks();
                SpotifyHelper.saveInt(WeekSelectorActivity.this, "numweeks", selected);
                WeekSelectorActivity.this.setResult(RESULT_OK);
                WeekSelectorActivity.this.finish();
            } else if (resId == R.id.cancel) {
                WeekSelectorActivity.this.setResult(RESULT_CANCELED);
                WeekSelectorActivity.this.finish();
            }
        }
    }
}
