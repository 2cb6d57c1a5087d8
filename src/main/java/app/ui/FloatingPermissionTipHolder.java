/*
 * Shows a tip about the permission needed by the floating service, with the icon and message
 * chosen by a ShareUtils check. Either button marks the tip dismissed in
 * FloatingPermissionService; enabling launches FloatingPermissionActivity and declining schedules
 * a reminder, each only while the permission is still missing.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FloatingPermissionTipHolder extends TipHolder {
    private TextView messageView;
    private ImageView iconView;

    public FloatingPermissionTipHolder(Context context, TipType type, ViewGroup viewGroup) {
        super(context, type, viewGroup);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        iconView = (ImageView) getRootView().findViewById(R.id.holder_tip_icon);
        iconView.setImageResource(ShareUtils.isSpotifyInstalled(getContext()) ? R.drawable.sidebar_spotify : R.drawable.mxm_logo_white);

        messageView = (TextView) getRootView().findViewById(R.id.holder_tip_msg);
        messageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(this.getContext()));
        messageView.setText(ShareUtils.isSpotifyInstalled(getContext()) ? R.string.tip_floating_permission_msg_spotify : R.string.tip_floating_permission_msg);

        // Button labels are set after the base setup, so these texts are the ones shown.
        negativeButton.setText(getContext().getString(R.string.tip_floating_permission_not));
        positiveButton.setText(getContext().getString(R.string.tip_floating_permission_enable));
    }

    @Override
    public void onClick(View v) {
        // Exceptions from the permission calls are printed and swallowed, so super.onClick below
        // still runs for both buttons and for any other view.
        try{
            int id = v.getId();
            if (id == R.id.holder_tip_btn_positive) {
                if(FloatingPermissionActivity.needsPermission(this.getContext())) {
                    FloatingPermissionActivity.launch(this.getContext(), FloatingPermissionService.Entrypoint.TIP);
                }
                FloatingPermissionService.markTipDismissed(getContext());
            } else if (id == R.id.holder_tip_btn_negative) {
                if(FloatingPermissionActivity.needsPermission(this.getContext())) {
                    FloatingPermissionService.scheduleReminder(getContext(), "com.landalor.android.service.FloatingPermissionService.TIP");
                }
                FloatingPermissionService.markTipDismissed(getContext());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onClick(v);
    }
}
