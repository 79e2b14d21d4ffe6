/*
 * Shows the evidence behind a score as a list of rows, each with a description, date, image, score
 * share and source, plus a highlighted total. onCreate takes a DatedEvidenceLeaves parcel from the
 * launching intent and hands it to updateUI, which rebuilds the adapter and the total text. While
 * the screen is visible, a timer asks ScoreSaver for its latest score every 40 seconds and redraws
 * only when that score is newer than the one shown. The del field carries the last shown set
 * between these calls.
 */
package nornelor.granizo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ParcelableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.EvidenceLeaf;
import nornelor.granizo.score.evidence.ScoreSaver;
import nornelor.granizo.utils.Facebook;
import nornelor.granizo.utils.TextFormatting;
import nornelor.granizo.utils.Time;
import nornelor.granizo.widgets.lazylist.LazyAdapter;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EvidenceListActivity extends Activity {
    private ListView list;
    private Button buttonFbLike;
    private LazyAdapter<EvidenceLeaf> adapter;
    private Timer autoUpdate;
    /**
     * Last set passed to updateUI. It stays null until a non-null set arrives, and the timer
     * compares its getWhen against this value.
     */
    private DatedEvidenceLeaves del;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use top title bar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // The Android window API requires requestWindowFeature to be called before setContentView,
        // so the custom title can only be set with setFeatureInt after the content exists.
        setContentView(R.layout.evidencelist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        list = (ListView) findViewById(android.R.id.list);

        buttonFbLike = (Button) findViewById(R.id.buttonFbLike);
        buttonFbLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Facebook.launchFacebookPage(EvidenceListActivity.this);
            }
        });

        Intent intent = getIntent();
        // This local shadows the field. If the parcel is absent, updateUI does nothing, and the
        // list stays empty until the timer finds a score.
        DatedEvidenceLeaves del = intent.getExtras().getParcelable("nornelor.granizo.datedEvidenceLeaves");

        updateUI(del);
    }

    /**
     * Called from onCreate and from the timer's UI-thread runnable. A null argument leaves the
     * current list and total untouched.
     */
    private synchronized void updateUI(DatedEvidenceLeaves del) {
        if (del != null) {
            // Save for later comparison
            this.del = del;

            EvidenceLeaf[] leaves = del.getLeaves();
            // An empty set becomes one placeholder leaf holding the "no items" text and a score of
            // 0.0. The list then shows a message instead of nothing, with a blank score column.
            if (leaves.length == 0) {
                leaves = new EvidenceLeaf[] { new EvidenceLeaf(
                        GranizoApp.getContext().getResources().getString(R.string.evidence_no_items),
                        ImmutableList.of(), null, null, null, 0.0, null) };
            }

            // Sort: most important first
            Arrays.sort(leaves);

            // A new adapter is built on each update. Rows are bound through rowViewSetup, and each
            // row gets its own listener from rowOnClickListener.
            adapter = new LazyAdapter<EvidenceLeaf>(this, leaves, R.layout.evidencelist_row) {

                @Override
                protected View.OnClickListener rowOnClickListener(final EvidenceLeaf leaf) {
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String u = leaf.getClickUrl();
                            // Rows without a click URL do nothing when tapped. Otherwise the URL
                            // is opened with ACTION_VIEW by whichever app handles it.
                            if (u != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(leaf.getClickUrl()));
                                EvidenceListActivity.this.startActivity(intent);
                            }
                        }
                    };
                }

                @Override
                protected void rowViewSetup(View view, EvidenceLeaf leaf) {
                    // the title
                    CharSequence s = leaf.getDescription();
                    TextView mainText = (TextView) view.findViewById(R.id.mainText);
                    // Every field is always written, as an empty string or the stub image when its
                    // value is missing. This way nothing already in the row view survives the
                    // binding.
                    if (s != null) {
                        mainText.setText(s);
                    } else {
                        mainText.setText("");
                    }

                    // the date
                    Date d = leaf.getDate();
                    TextView dateText = (TextView) view.findViewById(R.id.dateText);
                    if (d != null) {
                        dateText.setText(Time.formatTime(d,
                                EvidenceListActivity.this.getResources().getString(R.string.evidencelist_row_date)));
                    } else {
                        dateText.setText("");
                    }

                    // the image
                    String imgUrl = leaf.getImageUrl();
                    ImageView image = (ImageView) view.findViewById(R.id.image);
                    if (imgUrl != null) {
                        // imageLoader is inherited from LazyAdapter and fills the view from the
                        // URL.
                        imageLoader.DisplayImage(imgUrl, image);
                    } else {
                        image.setImageResource(R.drawable.stub);
                    }

                    // the score contribution
                    Double score = leaf.getScorePoints();
                    TextView scoreText = (TextView) view.findViewById(R.id.scoreText);
                    // Points are a fraction shown as a percentage. For example, 0.25 reaches the
                    // format string as 25.0. Zero or negative points leave the text blank.
                    if (score > 0) {
                        scoreText.setText(String.format(
                                EvidenceListActivity.this.getResources().getString(R.string.evidencelist_row_score),
                                leaf.getScorePoints() * 100));
                    } else {
                        scoreText.setText("");
                    }

                    // the source (originator)
                    s = leaf.getOriginator();
                    TextView sourceText = (TextView) view.findViewById(R.id.sourceText);
                    if (s != null) {
                        sourceText.setText(s);
                    } else {
                        sourceText.setText("");
                    }
                }
            };
            list.setAdapter(adapter);

            // Total score
            String totalScoreStr = String.format(getResources().getString(R.string.evidencelist_total_score),
                    del.getTotalScore() * 100);

            // Highlight the text between the "##" tokens
            CharSequence total = TextFormatting.setSpanBetweenTokens(totalScoreStr, "##",
                    new TextFormatting.FormatProvider() {
                        // Colored with the score color
                        @Override
                        public Iterable<ParcelableSpan> getFormat() {
                            return ImmutableList.of(new ForegroundColorSpan(getResources().getColor(R.color.ScoreColor)));
                        }
                    });

            // The total gets the same ×100 scaling, so a total of 0.8 is formatted as 80.0. The
            // text between the ## markers is coloured with ScoreColor.
            TextView totalText = (TextView) findViewById(R.id.totalText);
            totalText.setText(total);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every 40 seconds check if a new score has been made and if so,
        // update the UI
        autoUpdate = new Timer();
        // A delay of 0 checks at once on every resume, then every 40000 ms. The work is posted
        // with runOnUiThread because the Timer runs on its own thread, which must not touch views.
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        DatedEvidenceLeaves newDel = ScoreSaver.getLatestScore();

                        if (newDel != null) {
                            // The list is rebuilt when nothing is shown yet or the new score is
                            // strictly later. An equal timestamp skips the rebuild.
                            if (del == null || newDel.getWhen().after(del.getWhen())) {
                                updateUI(newDel);
                            }
                        }
                    }
                });
            }
        }, 0, 40000); // updates each 40 secs
    }

    @Override
    protected void onPause() {
        // A cancelled Timer cannot be scheduled again, which is why onResume creates a fresh one
        // each time.
        autoUpdate.cancel();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter drops the list's reference to it and its rows before the activity
        // goes away.
        list.setAdapter(null);
        super.onDestroy();
    }
}
