/*
 * Main screen that shows the latest score with its date and the time of the next automatic update,
 * and lets the user start a manual score update. onCreate wires the buttons and may start an
 * update at once, while onResume starts a timer that reloads the latest saved score and the next
 * update date, then redraws through updateUI. updateUI also counts missed automatic updates, and
 * the timer restarts the update service once that count reaches two. A manual update runs in
 * UpdateScoreTask, whose result replaces the shared del field, is redrawn and is saved, and del is
 * carried across recreation through the instance state.
 */
package nornelor.granizo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ParcelableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.common.collect.ImmutableList;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.AndroidLocationProvider;
import nornelor.granizo.location.LocationException;
import nornelor.granizo.preferences.PrefsHelper;
import nornelor.granizo.score.ScoreException;
import nornelor.granizo.score.ScoreUpdater;
import nornelor.granizo.score.evidence.DatedEvidenceLeaves;
import nornelor.granizo.score.evidence.Evidence;
import nornelor.granizo.score.evidence.ScoreSaver;
import nornelor.granizo.score.progress.ProgressListener;
import nornelor.granizo.score.provider.ScoreProviderFactory;
import nornelor.granizo.service.AutomaticUpdates;
import nornelor.granizo.utils.Exceptions;
import nornelor.granizo.utils.Facebook;
import nornelor.granizo.utils.Network;
import nornelor.granizo.utils.TextFormatting;
import nornelor.granizo.utils.Time;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private final static String TAG = "MainActivity";
	private final static boolean debugMode = false;
	
	private TextView scoreTextView;
	private TextView dateTextView;
	private TextView nextDateTextView;
	private Button showEvidenceButton;
	private Button updateScoreButton;
	private Button buttonFbLike;
	private EditText debugEditText;
	/**
	 * Score currently shown; null means no score is known yet, so updateUI shows the default texts
	 * and hides the evidence button. Set by the timer tick, by a finished update task and by
	 * instance-state restore.
	 */
	private DatedEvidenceLeaves del;
	private AdView adView;
	private SharedPreferences prefs;
	/**
	 * Created in each onResume and cancelled in onPause; a new Timer is needed every time because
	 * a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer autoUpdate;
	private Date nextAutomaticUpdate;
	/**
	 * Consecutive redraws in which the next update time is past, or missing while automatic
	 * updates are enabled. A timer tick checks it before calling updateUI, so with ticks 40 s
	 * apart the count reaches 2 on the second missed tick and the restart happens on the third
	 * tick.
	 */
	private int missedAutomaticUpdates = 0;
	
	void logW(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}
	
	void logE(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.main);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

	    showEvidenceButton = (Button) findViewById(R.id.showEvidenceButton);
	    updateScoreButton = (Button) findViewById(R.id.updateScoreButton);
	    scoreTextView = (TextView) findViewById(R.id.scoreText);
	    dateTextView = (TextView) findViewById(R.id.dateText);
	    nextDateTextView = (TextView) findViewById(R.id.nextDateText);
	    adView = (AdView) findViewById(R.id.adView);
	    buttonFbLike = (Button) findViewById(R.id.buttonFbLike);
	    
	    prefs = GranizoApp.getPrefs();
	    // Enabling only when the preference is on and the service is not already running avoids
	    // scheduling it twice on every launch.
	    if (prefs.getBoolean("automaticUpdatesEnabled", false) && !AutomaticUpdates.areRunning(this)) {
	    	AutomaticUpdates.enable(this);
		}
	    adView.loadAd(new AdRequest());
	    
	    buttonFbLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Facebook.launchFacebookPage(MainActivity.this);
			}
	    	
	    });
	    
	    // At this point del and nextAutomaticUpdate are still null, so default texts are shown;
	    // with automatic updates enabled this also adds one to missedAutomaticUpdates. The first
	    // timer tick in onResume fills in the real values.
	    updateUI();
	    
	    updateScoreButton.setOnClickListener(new View.OnClickListener() {
			
		@Override
		public void onClick(View v) {
			updateScore();
		}
	    });
	    
	    showEvidenceButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    Intent i = new Intent(MainActivity.this, EvidenceListActivity.class);
		    // updateUI makes this button visible only when del is non-null, so a click normally
		    // passes a loaded score.
		    i.putExtra("nornelor.granizo.datedEvidenceLeaves", del);
		    MainActivity.this.startActivity(i);
		}
		
	    });
	    
	    showWelcomeScreen();
	    
	    // Runs after the welcome dialog is queued, so the progress dialog may open over it on
	    // first start.
	    // A recreation, e.g. on rotation, is no startup.
	    if (savedInstanceState == null && prefs.getBoolean("updateScoreOnStartup", false)) {
	    	updateScore();
	    }
	}
	
	private void showWelcomeScreen() {
		// Shown at most once: the flag is set right after show() and not in the OK handler, so
		// leaving the dialog with the back key also counts as seen.
		if (!PrefsHelper.getWelcomeShown()) {
			String welcomeTitle = getResources().getString(R.string.welcome_title);
			// Wrapping the whole text in @@ lets the first pass apply the small text appearance to
			// all of it; the second pass makes the parts marked with ## in the string resource
			// bold.
			CharSequence welcomeText = "@@" + getResources().getString(R.string.welcome_text) + "@@";
			welcomeText = TextFormatting.setSpanBetweenTokens(welcomeText, "@@", new TextFormatting.FormatProvider() {
				@Override
				public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new TextAppearanceSpan(MainActivity.this, android.R.style.TextAppearance_Small));
				}
			});
			welcomeText = TextFormatting.setSpanBetweenTokens(welcomeText, "##", new TextFormatting.FormatProvider() {
				@Override
				public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new StyleSpan(Typeface.BOLD));
				}
			});
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(welcomeTitle)
				.setMessage(welcomeText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			PrefsHelper.setWelcomeShown(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Before the first score there is nothing to save; on restore, getParcelable then returns
	    // null for the absent key and del stays null.
	    if (del != null) {
	        savedInstanceState.putParcelable("nornelor.granizo.main.datedEvidenceLeaves", del);
	    }
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	     super.onRestoreInstanceState(savedInstanceState);
	     del = savedInstanceState.getParcelable("nornelor.granizo.main.datedEvidenceLeaves");
	     // Redraw is needed because onCreate drew before del was restored.
	     updateUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		autoUpdate = new Timer();
		// Delay 0 and period 40000 ms: the first tick runs as soon as the activity resumes, then
		// every 40 seconds. The work is posted to the UI thread because it touches views and
		// fields the UI thread also uses.
		autoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The local del shadows the field, which is only replaced when a saved
						// score exists, so a score from instance state or a manual update is not
						// wiped when nothing has been stored yet.
						DatedEvidenceLeaves del = ScoreSaver.getLatestScore();
						if (del != null) {
							MainActivity.this.del = del;
						}
						nextAutomaticUpdate = PrefsHelper.getNextUpdateDate();
						if (missedAutomaticUpdates >= 2 && GranizoApp.getPrefs().getBoolean("automaticUpdatesEnabled", false)) {
		                	// Automatic updates seem to have stopped; restart them
		                	AutomaticUpdates.restart(MainActivity.this);
		                }
						updateUI();
					}
				});
			}
		}, 0, 40000);
	}
	
	@Override
	protected void onPause() {
		// Stops further ticks while paused; onResume builds a fresh timer.
		autoUpdate.cancel();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_options_menu, menu);

	    // Generate any additional actions that can be performed on the
	    // overall list.  In a normal install, there are no additional
	    // actions found here, but this allows other applications to extend
	    // our menu with their own actions.
	    Intent intent = new Intent(null, getIntent().getData());
	    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	    menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, MainActivity.class), null, intent, 0, null);
		return super.onCreateOptionsMenu(menu); 
	}
	
	private void updateUI() {
		// Update score
		if (del != null) {
			// The total is multiplied by 100 before formatting, so a total of 0.37 is passed to
			// the format string as 37.0.
			CharSequence scoreText = String.format(getResources().getString(R.string.main_text_score), del.getTotalScore() * 100.0);
			// In both branches ## marks the part drawn in the score colour and $$ the part drawn
			// in medium text, so the score and default strings must use the same markers.
			scoreText = TextFormatting.setSpanBetweenTokens(scoreText, "##", new TextFormatting.FormatProvider() {
				@Override public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new ForegroundColorSpan(getResources().getColor(R.color.ScoreColor)));
				}
			});
			scoreText = TextFormatting.setSpanBetweenTokens(scoreText, "$$", new TextFormatting.FormatProvider() {
				@Override public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new TextAppearanceSpan(MainActivity.this, android.R.style.TextAppearance_Medium));
				}
			});
			scoreTextView.setText(scoreText);
		    dateTextView.setText(Time.formatTime(del.getWhen(), getResources().getString(R.string.main_text_date)));
		    showEvidenceButton.setVisibility(View.VISIBLE);
		} else {
			CharSequence scoreText = getResources().getString(R.string.main_text_score_default);
			scoreText = TextFormatting.setSpanBetweenTokens(scoreText, "##", new TextFormatting.FormatProvider() {
				@Override public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new ForegroundColorSpan(getResources().getColor(R.color.ScoreColor)));
				}
			});
			scoreText = TextFormatting.setSpanBetweenTokens(scoreText, "$$", new TextFormatting.FormatProvider() {
				@Override public Iterable<ParcelableSpan> getFormat() {
					return ImmutableList.of(new TextAppearanceSpan(MainActivity.this, android.R.style.TextAppearance_Medium));
				}
			});
			scoreTextView.setText(scoreText);
		    dateTextView.setText(R.string.main_text_date_default);
		    showEvidenceButton.setVisibility(View.INVISIBLE);
		}
		// A future date is shown and resets the miss count; a date already passed shows the "soon"
		// text and counts as a miss.
		if (nextAutomaticUpdate != null) {
			if (nextAutomaticUpdate.after(new Date())) {
			    CharSequence nextUpdateTimeStr = Time.formatTime(nextAutomaticUpdate, getResources().getString(R.string.main_text_date_next));
				nextDateTextView.setText(nextUpdateTimeStr);
				missedAutomaticUpdates = 0;
			} else {
				nextDateTextView.setText(R.string.main_text_date_next_soon);
				missedAutomaticUpdates++;
			}
		} else {
			// Without a date, a miss is only counted when automatic updates are enabled; otherwise
			// the count is reset so the timer never restarts a service the user turned off.
			nextDateTextView.setText("");
			// Could also be that the automatic update service has problems
			if (GranizoApp.getPrefs().getBoolean("automaticUpdatesEnabled", false)) {
				missedAutomaticUpdates++;
			} else {
				missedAutomaticUpdates = 0;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_preferences:
	            // Launch Preference activity
	            Intent iSettings = new Intent(this, PreferencesActivity.class);
	            startActivityForResult(iSettings, 0);
	            break;
	        case R.id.menu_rate:
	            // Rate me
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("market://details?id=nornelor.granizo"));
	            startActivity(intent);
	            break;
	        case R.id.menu_share:
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain");
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_contents));
	        	startActivity(Intent.createChooser(shareIntent, null));
	        	break;
	        case R.id.menu_donate:
	        	// Donate me
	            Intent iDonate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40granizo%2eexample&lc=US&item_name=granizo&item_number=Granizo%20alertas&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted"));
	            startActivity(iDonate);
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private void updateScore() {
		// Offline, no task or progress dialog is created; only a toast is shown.
		if (Network.isOnline()) {
			UpdateScoreTask ust = new UpdateScoreTask(this);
			ust.execute();
		} else {
			Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Progress values are message strings. Implementing ProgressListener lets ScoreUpdater report
	 * steps from the background thread through progress(), which hands them to publishProgress so
	 * the dialog changes on the UI thread.
	 */
	private class UpdateScoreTask extends AsyncTask<Void, String, DatedEvidenceLeaves> implements ProgressListener {
		/**
		 * Built in onPreExecute, which runs before doInBackground, so it is set by the time the
		 * background work reads it.
		 */
		private ScoreUpdater su;
		private final ProgressDialog dialog;
		
		public UpdateScoreTask(Activity context) {
			dialog = new ProgressDialog(context);
		}
		
		@Override protected DatedEvidenceLeaves doInBackground(Void... v) {
			Evidence ev = null;
			try {
				// On a ScoreException ev stays null, the task returns null and onPostExecute only
				// dismisses the dialog; the error is reported on the UI thread because dialogs and
				// toasts cannot be shown from here.
				ev = su.updateScore(this);
			} catch (final ScoreException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (e.getCause() != null && e.getCause() instanceof LocationException) {
							LocationException le = (LocationException)e.getCause();
							// A missing location service offers to open the location settings
							// instead of a toast; the return skips the toast and the log entry.
							if (le.kind == LocationException.LocationExceptionKind.NO_SERVICE) {
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								        switch (which){
								        case DialogInterface.BUTTON_POSITIVE:
								            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
								            break;

								        case DialogInterface.BUTTON_NEGATIVE:
								            break;
								        }
								    }
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder
									.setMessage(getResources().getString(R.string.popup_show_location_settings))
									.setPositiveButton(getResources().getString(R.string.popup_show_location_settings_yes), dialogClickListener)
									.setNegativeButton(getResources().getString(R.string.popup_show_location_settings_no), dialogClickListener)
									.show();
								return;
							}
						}
						CharSequence msg = Exceptions.getMessage(e);
						Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
						logW(msg.toString(), e);
					}
				});
			}
			// Pairs the evidence with the location used for it; null signals failure to
			// onPostExecute.
			return ev != null ? new DatedEvidenceLeaves(ev, su.getLocation()) : null;
		}
		
		@Override protected void onPreExecute() {
			// Prepare the ScoreUpdater for the actual update
			su = new ScoreUpdater(new AndroidLocationProvider(), ScoreProviderFactory.scoreProvider());

			// One slot more than the estimated item count, since each progress call advances the
			// bar by one; an estimate of 4 gives a maximum of 5.
			dialog.setMax(su.estimateNumberOfProgressItems()+1);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(getResources().getString(R.string.progress_score_update_message));
            // Cancelling the dialog cancels the task with interruption and redraws the old score;
            // AsyncTask then calls onCancelled instead of onPostExecute, so no result is stored.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					updateUI();
				}
			});
            dialog.show();
            super.onPreExecute();
		}
		
		private void cleanUp() {
			// Any error from dismissing is swallowed so cleanup never throws out of onCancelled or
			// onPostExecute.
			if (dialog.isShowing())
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// Ignore
				}
		}
		
        @Override protected void onCancelled() {
        	cleanUp();
        	super.onCancelled();
        }
		
		@Override protected void onPostExecute(DatedEvidenceLeaves del) {
			cleanUp();
			// A null result leaves the shown score and the stored score untouched.
			if (del != null) {
				MainActivity.this.del = del;
				updateUI();
				// Stored after the redraw, so the screen shows the new score even before saving
				// finishes.
				ScoreSaver.storeScore(MainActivity.this, del, false, TAG);
			}
			super.onPostExecute(del);
		}
		
		@Override
		protected void onProgressUpdate(String... args) {
			// The message is optional; every call still advances the bar by one step.
			if (args.length > 0) {
				dialog.setMessage(args[0]);
			}
			dialog.incrementProgressBy(1);
		}
		
		@Override
		public void progress(String... args) {
			publishProgress(args);
		}
	}
}
