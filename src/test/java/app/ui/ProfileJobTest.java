package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalor.android.ui.fragment.profile.ProfileActivityFeedFragment;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ui.testing.Idle;
import app.ui.testing.StartedServices;

/** C17-C19: profile and gamification, edit profile, favourites, identified songs, activity feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class ProfileJobTest {
    private final Application app = RuntimeEnvironment.getApplication();


    private void signIn() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        StartedServices.run(CrowdProfileService.class);
    }

    /** Opens a deep link the way the system delivers it and returns the screen it starts. */
    private Activity openLink(String url) {
        Activity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        Intent next = shadowOf(catcher).getNextStartedActivity();
        return (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static List<String> screen(Activity a) {
        return texts(a.findViewById(R.id.mxm_activity_content));
    }

    @Test
    public void profileShowsRankScoreBadgesAndRankHelp() throws Exception {
        signIn();
        Activity profile = openLink("mxm://view/profile");
        Idle.until(() -> screen(profile).contains("Wren Halloway"));
        assertTrue(screen(profile).containsAll(java.util.Arrays.asList("Maestro", "1840 points", "First words")));

        RecyclerView badges = (RecyclerView) profile.findViewById(R.id.profile_gamification_inner_list);
        badges.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Idle.until(() -> true);
        DialogFragment badge = (DialogFragment) ((ProfileGamificationActivity) profile).getSupportFragmentManager().getFragments().get(1);
        assertEquals("First words", ((TextView) badge.getDialog().findViewById(R.id.badge_detail_name)).getText().toString());

        shadowOf(profile).clickMenuItem(R.id.menu_profile_help);
        Intent help = shadowOf(profile).getNextStartedActivity();
        assertEquals(GamificationHelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra(com.landalor.android.ui.fragment.settings.AboutFragment.EXTRA_URL).contains("rank_name=Maestro"));
    }

    @Test
    public void editProfileSavesTheNewName() throws Exception {
        signIn();
        ProfileGamificationActivity profile = (ProfileGamificationActivity) openLink("mxm://view/profile");
        Idle.until(() -> screen(profile).contains("Wren Halloway"));
        shadowOf(profile).clickMenuItem(R.id.menu_edit_profile);
        Idle.until(() -> profile.findViewById(R.id.fragment_profile_edit_btn) != null);
        ((FloatLabelLayout) profile.findViewById(R.id.fragment_profile_edit_firstname_float)).getEditText().setText("Wrenna");
        profile.findViewById(R.id.fragment_profile_edit_btn).performClick();
        assertEquals(1, StartedServices.run(ProfileEditService.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Idle.until(() -> profile.findViewById(R.id.fragment_profile_edit_btn) == null);
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        assertEquals("Wrenna Halloway", AccountManager2.getUserName(app, AccountType.MXM));
    }

    @Test
    public void favouritesIdentifiedSongsAndActivityFeedListTheUsersTracks() throws Exception {
        signIn();
        CrowdProfileHelper.addFavourite(app, 10001);
        app.startService(new Intent(app, CrowdProfileService.class).setAction(CrowdProfileService.ACTION_MUSICID_ADD).putExtra("track_id", 10004L));
        CrowdProfileHelper.getFavourites(app);
        CrowdProfileHelper.getMusicIdHistory(app);
        CrowdProfileHelper.getProfileActivity(app);
        StartedServices.run(CrowdProfileService.class);

        Activity favourites = openLink("mxm://view/favorites");
        Idle.until(() -> { StartedServices.run(CrowdProfileService.class); return screen(favourites).contains("Saltmarsh Morning"); });
        Activity identified = openLink("mxm://view/identified");
        Idle.until(() -> { StartedServices.run(CrowdProfileService.class); return screen(identified).contains("Glasshouse Weather"); });

        ProfileGamificationActivity profile = (ProfileGamificationActivity) openLink("mxm://view/profile");
        profile.switchContent(ProfileActivityFeedFragment.class);
        Idle.until(() -> { StartedServices.run(CrowdProfileService.class); return screen(profile).contains("Saltmarsh Morning"); });
    }

    @Test
    public void favouritesAskToSignInFirst() {
        Activity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/favorites"))).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(catcher).getNextStartedActivity().getComponent().getClassName());
    }
}
