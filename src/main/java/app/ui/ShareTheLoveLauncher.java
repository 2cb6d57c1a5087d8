package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows the "share the love" dialog when the caller has no activity of its own (a service or the
 * application context): this activity hosts the dialog and finishes once it is gone.
 */
public class ShareTheLoveLauncher extends MxmBaseActivity {
    private static final String EXTRA_IMAGE_ORDINAL = "ShareTheLoveLauncher.EXTRA_IMAGE_ORDINAL";

    public static void launch(Context context, ShareTheLoveManager.ShareImage image) {
        if (context == null || image == null) {
            return;
        }
        Intent intent = new Intent(context, ShareTheLoveLauncher.class);
        intent.putExtra(EXTRA_IMAGE_ORDINAL, image.ordinal());
        UiUtils.startActivitySafely(context, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (f instanceof ShareTheLoveManager.ShareTheLoveDialog) {
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            int ordinal = getIntent().getIntExtra(EXTRA_IMAGE_ORDINAL, -1);
            ShareTheLoveManager.ShareImage[] images = ShareTheLoveManager.ShareImage.values();
            if (ordinal < 0 || ordinal >= images.length
                    || !ShareTheLoveManager.showDialogFragment(this, images[ordinal])) {
                finish();
            }
        }
    }

    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }
}
