/*
 * Drives the main screen in a simulated Android runtime and checks what a user sees and what each
 * action starts. It covers the empty first screen, the one-time welcome dialog, the menu and
 * like-button intents, and a score kept across a configuration change. Each test sets up its own
 * activity and reads views through the text helper. Started activities are read back in order from
 * the activity's shadow. One test calls the token-span formatting helper directly.
 */
package nornelor.granizo.activity;

import static nornelor.granizo.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.Location;
import nornelor.granizo.score.evidence.AdditiveEvidence;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.EvidenceLeaf;
import nornelor.granizo.score.evidence.ScoreSaver;
import nornelor.granizo.utils.TextFormatting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Casts the view to TextView, so it only suits ids of text views; toString drops any spans so
     * the plain text can be compared.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTheDefaultMainScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no stored score the screen shows a placeholder and a prompt on two lines.
        assertEquals("--\nno score yet: press Update", text(activity, R.id.scoreText));
        assertEquals("Never updated", text(activity, R.id.dateText));
        assertEquals("Update", text(activity, R.id.updateScoreButton));
        // INVISIBLE rather than GONE: the evidence button keeps its place in the layout until a
        // score exists.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.showEvidenceButton).getVisibility());
        assertTrue(activity.findViewById(R.id.buttonFbLike).isShown());
    }

    @Test
    public void welcomeDialogShowsOnTheFirstStartOnly() {
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome to Granizo", shadowOf(welcome).getTitle().toString());
        assertTrue(shadowOf(welcome).getMessage().toString().startsWith("Granizo tells you the risk of hail"));

        // Shown dialogs add up over the whole test, so a count still at 1 after the second launch
        // means that launch showed no welcome.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tokenPairsCloseTogetherAreAllFormatted() {
        // The pairs are ##a##, ##b## and ##c##, and the last two touch through "####". Stripping
        // the tokens leaves "a bc" with one span per pair. The supplier builds a new span on each
        // call, which matters because setting the same span object again on a Spanned moves it
        // rather than adding a copy.
        CharSequence text = TextFormatting.setSpanBetweenTokens("##a## ##b####c##", "##",
                () -> ImmutableList.of((ParcelableSpan) new StyleSpan(Typeface.BOLD)));
        assertEquals("a bc", text.toString());
        assertEquals(3, ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length);
    }

    @Test
    public void menuItemsStartTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity shadow = shadowOf(activity);

        // getNextStartedActivity takes the oldest started intent off a queue, so each click is
        // checked before the next one is made.
        shadow.clickMenuItem(R.id.menu_preferences);
        assertEquals(PreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadow.clickMenuItem(R.id.menu_rate);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the app's package id.
        assertEquals("market://details?id=nornelor.granizo", rate.getDataString());

        shadow.clickMenuItem(R.id.menu_share);
        // Sharing goes through a chooser, and the send intent it wraps is read from EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Granizo: hail alerts", share.getStringExtra(Intent.EXTRA_SUBJECT));

        shadow.clickMenuItem(R.id.menu_donate);
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));
    }

    @Test
    public void likeButtonOpensTheFacebookAppOrElseTheBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.buttonFbLike).performClick();
        assertEquals("https://www.facebook.com/100000000000001", shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Main";
        // Registering a handler for that exact intent makes the package manager resolve it, so the
        // next click opens the app URI instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001")), facebook);
        activity.findViewById(R.id.buttonFbLike).performClick();
        assertEquals("fb://page/100000000000001", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void scoreSurvivesAConfigurationChange() {
        // A single leaf scoring 0.42 makes the total that is shown as 42%.
        EvidenceLeaf leaf = new EvidenceLeaf("Hail", ImmutableList.of(), "@someone", null, null, 0.42, null);
        ScoreSaver.storeScore(GranizoApp.getContext(),
                new DatedEvidenceLeaves(new AdditiveEvidence(ImmutableList.of(leaf)), new Location(1, 2, null)), false, "test");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The score may reach the view only after setup returns, so the test waits for it.
        until(() -> text(controller.get(), R.id.scoreText).startsWith("42%"));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Only the saved state has the score now
        GranizoApp.getPrefs().edit().clear().commit();
        // If the restored screen read preferences instead of the bundle, it would show the "--"
        // placeholder and fail here.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertTrue(text(restored, R.id.scoreText).startsWith("42%"));
        // The evidence button turns visible once a score is shown.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.showEvidenceButton).getVisibility());
    }
}
