package nornelor.granizo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import nornelor.granizo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheDefaultMainScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("--\nno score yet: press Update",
                ((TextView) activity.findViewById(R.id.scoreText)).getText().toString());
        assertEquals("Never updated", ((TextView) activity.findViewById(R.id.dateText)).getText().toString());
        assertEquals("Update", ((TextView) activity.findViewById(R.id.updateScoreButton)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.showEvidenceButton).getVisibility());
        assertTrue(activity.findViewById(R.id.buttonFbLike).isShown());
    }
}
