package nornelor.granizo.activity;

import static nornelor.granizo.AppDriver.until;
import static nornelor.granizo.AppDriver.updateFromMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;

import hailapi.HailApiServer;

import nornelor.granizo.FixedGeocoder;
import nornelor.granizo.R;
import nornelor.granizo.location.Location;
import nornelor.granizo.score.evidence.AdditiveEvidence;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.EvidenceLeaf;
import nornelor.granizo.score.evidence.ScoreSaver;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FixedGeocoder.class)
public class EvidenceListActivityTest {

    private static View row(EvidenceListActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEvidenceOfTheLatestUpdate() throws Exception {
        HailApiServer server = new HailApiServer(HailApiServer.FOLDER);
        try {
            MainActivity main = updateFromMainScreen(41.65, -0.88);
            until(() -> main.findViewById(R.id.showEvidenceButton).getVisibility() == View.VISIBLE);
            main.findViewById(R.id.showEvidenceButton).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            EvidenceListActivity activity = Robolectric.buildActivity(EvidenceListActivity.class, intent).setup().get();

            assertEquals("Total hail risk: 60%", text(activity, R.id.totalText));
            ListView list = activity.findViewById(android.R.id.list);
            assertEquals(4, list.getAdapter().getCount());
            View radar = row(activity, 0);
            assertEquals("Radar: reflectivity 55 dBZ at 12 km from the radar", text(radar, R.id.mainText));
            Spanned description = (Spanned) ((TextView) radar.findViewById(R.id.mainText)).getText();
            assertEquals(1, description.getSpans(7, 19, StyleSpan.class).length);
            assertTrue(text(radar, R.id.dateText).endsWith("ago"));
            assertEquals("30%", text(radar, R.id.scoreText));
            assertEquals("Radar", text(radar, R.id.sourceText));
            ImageView image = radar.findViewById(R.id.image);
            until(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);

            assertEquals("Big hail falling right now", text(row(activity, 1), R.id.mainText));
            assertEquals("@storm_watcher", text(row(activity, 1), R.id.sourceText));
            assertEquals("Weather: thunderstorm, 21 °C, 4.5 mm of precipitation in the last hour",
                    text(row(activity, 2), R.id.mainText));
            View rss = row(activity, 3);
            assertEquals("Storm warning - Thunderstorms expected tonight", text(rss, R.id.mainText));
            assertEquals("", text(rss, R.id.scoreText));

            radar.performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://api.hail-service.example/radar.png", view.getDataString());
            // No click URL: the tap is ignored
            row(activity, 1).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyListShowsOneRowUntilANewerScoreReplacesIt() throws Exception {
        Location where = new Location(41.65, -0.88, null);
        DatedEvidenceLeaves empty = new DatedEvidenceLeaves(new AdditiveEvidence(ImmutableList.<EvidenceLeaf>of()), where);
        Intent intent = new Intent().putExtra("nornelor.granizo.datedEvidenceLeaves", empty);
        ActivityController<EvidenceListActivity> controller =
                Robolectric.buildActivity(EvidenceListActivity.class, intent).setup();
        EvidenceListActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No evidence of hail near you", text(row(activity, 0), R.id.mainText));
        assertEquals(R.drawable.stub, shadowOf(((ImageView) row(activity, 0).findViewById(R.id.image)).getDrawable())
                .getCreatedFromResId());

        // The stored date has whole seconds
        Thread.sleep(1100);
        EvidenceLeaf leaf = new EvidenceLeaf("Hail", ImmutableList.of(), "@someone", null, null, 0.25, new Date());
        ScoreSaver.storeScore(activity, new DatedEvidenceLeaves(new AdditiveEvidence(ImmutableList.of(leaf)), where),
                false, "test");
        controller.pause().resume();
        until(() -> list.getAdapter().getCount() == 1 && text(row(activity, 0), R.id.mainText).equals("Hail"));
        assertEquals("Total hail risk: 25%", text(activity, R.id.totalText));
    }

    private static String text(EvidenceListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
