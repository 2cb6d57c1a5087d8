/* Stand-in for the Flurry SDK (ads): FlurryAdNativeAsset, one asset of a native ad (no native ad is ever fetched here). */
package com.flurry.android.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FlurryAdNativeAsset {
    private final String value;

    FlurryAdNativeAsset(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public View getView(Context context) {
        TextView view = new TextView(context);
        view.setText(value);
        return view;
    }

    public void loadAssetIntoView(View view) {
        if (view instanceof TextView) ((TextView) view).setText(value);
    }
}
