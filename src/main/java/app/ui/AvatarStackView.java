/*
 * Shows a few users as circular avatars stacked from the right edge. Each avatar is loaded from
 * the user's photo URL and falls back to a letter avatar built from the user's initials and rank
 * color. setUsers clears the children and adds one ImageView per user in list order.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AvatarStackView extends FrameLayout {
    private int avatarSize;

    public AvatarStackView(Context context) {
        super(context);
        initAvatarSize();
    }

    public AvatarStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAvatarSize();
    }

    public AvatarStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAvatarSize();
    }

    private void initAvatarSize() {
        // The avatar side in pixels is computed once at construction from 32 dp and truncated to
        // int; every avatar uses it for both width and height.
        avatarSize = (int) UiUtils.dpToPx(32.0F, getContext());
    }

    public void setUsers(ArrayList<MXMCrowdUser> users) {
        // Shows at most three users.
        setUsers(users, 3);
    }

    /**
     * Set the maximum amount of user to show in the stack view
     * and create the views for the top friends.
     */
    public void setUsers(ArrayList<MXMCrowdUser> users, int maxItems) {
        // A null list is ignored. The avatars of an earlier call are replaced.
        if (users == null) return;

        removeAllViews();
        for (int i = 0; i < users.size() && i < maxItems ; i++) {
            addUserView(i, users.get(i));
        }
    }

    private void addUserView(int i, MXMCrowdUser user) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        // With RIGHT gravity the first user sits at the right edge, and later users move left and
        // draw on top because they are added later. For a 64 px avatar the step is 48 px, so the
        // third avatar (i = 2) sits 96 px from the right.
        params.gravity = Gravity.RIGHT;
        // Each avatar overlaps the previous one by a quarter of its size
        params.rightMargin = (avatarSize / 4 * 3) * i;
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(params);

        // The same drawable is the placeholder while loading and the error image, so a failed or
        // missing photo still shows the initials.
        LetterAvatarDrawable placeholder = LetterAvatarDrawable.builder(getContext())
                .setInitials(user.getInitials())
                .setBackgroundColor(user.getRankColor())
                .setBorderColor(Color.WHITE)
                .setBorderWidth(2f)
                .build();

        Picasso.with(getContext())
                .load(user.getProfilePhotoUrl())
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .centerCrop()
                .transform(new CircleTransformOptions()
                .setBorderEnabled(true)
                .setBorderColor(Color.WHITE)
                .setBorderWidth(2f)
                .build())
                .into(iv);

        addView(iv);
    }
}
