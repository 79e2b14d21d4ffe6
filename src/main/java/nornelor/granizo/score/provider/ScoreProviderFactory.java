/*
 * Builds a ScoreProvider that fetches scored evidence for the last reported location from a remote
 * JSON API. The provider stores the location given to updateLocation, so that call must come
 * before score. Each score call issues one HTTP GET and maps each evidence item in the response
 * through the Source enum. Items that cannot be mapped are dropped, and the rest are summed in an
 * AdditiveEvidence. Network, status and JSON failures surface as ScoreException of kind API.
 */
package nornelor.granizo.score.provider;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import nornelor.granizo.GranizoApp;
import nornelor.granizo.R;
import nornelor.granizo.location.Location;
import nornelor.granizo.score.ScoreException;
import nornelor.granizo.score.evidence.AdditiveEvidence;
import nornelor.granizo.score.evidence.Evidence;
import nornelor.granizo.score.evidence.EvidenceLeaf;
import nornelor.granizo.score.progress.ProgressListener;
import nornelor.granizo.utils.Utils;
import nornelor.granizo.utils.WeatherCondition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ScoreProviderFactory {

	private static final String API_URL = "http://api.hail-service.example/score?lat=%s&lng=%s";

	private ScoreProviderFactory() {
		super();
	}

	public static ScoreProvider scoreProvider() {
		return new ScoreProvider() {

			private Location loc;

			@Override
			public boolean updateLocation(Location loc) {
				// Always accepts the location; it is only stored, for use by the next score call.
				this.loc = loc;
				return true;
			}

			@Override
			public int estimateNumberOfProgressItems() {
				return 1;
			}

			@Override
			public Evidence score(final ProgressListener progressListener)
					throws ScoreException {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					String url = String.format(API_URL, loc.getLat(),
							loc.getLng());
					HttpGet httpget = new HttpGet(url);
					HttpResponse response = httpclient.execute(httpget);
					StatusLine statusLine = response.getStatusLine();
					// Only status 200 is parsed. Any other status closes the body and becomes an
					// IOException, which the catch below wraps as an API ScoreException.
					if (statusLine.getStatusCode() == 200) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						// Gson maps the JSON object to a Map with numbers as Double, which is why
						// the Source builders cast numeric fields to Double.
						final Map<String, Object> result = new Gson().fromJson(
								out.toString(),
								new TypeToken<Map<String, Object>>() {
								}.getType());
						// An error key in the body fails the call; this ScoreException is not
						// caught by the handlers below and propagates as is.
						if (result.get("error") != null) {
							throw new ScoreException(
									ScoreException.ScoreExceptionKind.API,
									new IllegalStateException(
											"Something went wrong: "
													+ result.get("error")));
						}
						final List<Map<String, Object>> evidenceItems = Utils
								.uncheckedCast(result.get("evidence"));
						// Items that Source cannot map become empty lists, so transformAndConcat
						// drops them and they add nothing to the total score.
						return new AdditiveEvidence(
								FluentIterable
										.from(evidenceItems)
										.transformAndConcat(
												new Function<Map<String, Object>, List<Evidence>>() {
													@Override
													public List<Evidence> apply(
															final Map<String, Object> item) {
														final EvidenceLeaf e = Source
																.buildFromJson(item);
														return e != null ? ImmutableList
																.<Evidence> of(e)
																: ImmutableList
																		.<Evidence> of();
													}
												}));
					} else {
						// Close the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (IOException e) {
					throw new ScoreException(ScoreException.ScoreExceptionKind.API, e);
				} catch (final JsonParseException e) {
					throw new ScoreException(ScoreException.ScoreExceptionKind.API, e);
				} finally {
					// Shuts down the connection manager on every exit path, whether score succeeds
					// or throws.
					httpclient.getConnectionManager().shutdown();
				}
			}
		};
	}

	/**
	 * Selects a description builder by the item's source field; all other fields are read the same
	 * way by buildBaseFromJson.
	 */
	public enum Source {
		TWITTER {
			@Override
			protected EvidenceLeaf fromJson(Map<String, Object> json) {
				return buildBaseFromJson((CharSequence) json.get("message"), json);
			}
		}, RADAR {
			@Override
			protected EvidenceLeaf fromJson(final Map<String, Object> json) {
				return buildBaseFromJson(String.format(GranizoApp.getContext()
						.getString(R.string.source_radar_description), json
								.get("avgReflectivity"), json
								.get("distanceToRadarInKm")), json);
			}
		}, RSS {
			@Override
			protected EvidenceLeaf fromJson(final Map<String, Object> json) {
				return buildBaseFromJson(String.format("%s - %s",
						json.get("title"), json.get("description")), json);
			}
		}, WEATHER {
			@Override
			protected EvidenceLeaf fromJson(final Map<String, Object> json) {
				// A condition name unknown to WeatherCondition makes valueOf throw
				// IllegalArgumentException, which is swallowed so the item is skipped by returning
				// null.
				EvidenceLeaf leaf = null;
				try {
					// A positive precipitation amount adds a formatted clause to the description;
					// 0.0 mm gives an empty string.
					final double mmPrecipitationLastHour = ((Double) json
							.get("mmPrecipitationLastHour")).doubleValue();
					leaf = buildBaseFromJson(String.format(GranizoApp
							.getContext()
							.getString(
									R.string.source_weather_description),
							WeatherCondition.valueOf((String) json
									.get("condition")),
							(Double) json.get("tempCelsius"),
							mmPrecipitationLastHour > 0 ? String.format(
									GranizoApp
											.getContext()
											.getString(
													R.string.source_weather_description_precipitation),
									mmPrecipitationLastHour) : ""), json);
				} catch (final IllegalArgumentException iae) {
					/* Ignore - do nothing */
				}
				return leaf;
			}
		};
		public static EvidenceLeaf buildFromJson(Map<String, Object> json) {
			EvidenceLeaf leaf = null;
			try {
				// An unknown source name makes valueOf throw IllegalArgumentException, which is
				// swallowed; the null returned makes the caller skip the item.
				leaf = valueOf((String) json.get("source")).fromJson(json);
			} catch (final IllegalArgumentException iae) {
				/* Ignore - do nothing */
			}
			return leaf;
		}

		private static EvidenceLeaf buildBaseFromJson(
				CharSequence description, Map<String, Object> json) {
			// The date arrives as epoch milliseconds in a Double, so 1234.0 becomes new
			// Date(1234L); a missing date gives a null date.
			final Double dateMillis = ((Double) json.get("date"));
			return new EvidenceLeaf(description, Utils.<List<String>> uncheckedCast(json
					.get("highlights")), Utils.<String> uncheckedCast(json.get("originator")),
					Utils.<String> uncheckedCast(json.get("clickUrl")), Utils.<String> uncheckedCast(json.get("imageUrl")),
					Utils.<Double> uncheckedCast(json.get("scorePoints")), dateMillis != null ? new Date(dateMillis.longValue()) : null);
		}

		protected abstract EvidenceLeaf fromJson(Map<String, Object> json);

	}
}
