/*
 * Combines several evidence items into one whose score is the sum of theirs, computed once at
 * construction, and whose leaves are each part's leaves concatenated in order.
 */
package nornelor.granizo.score.evidence;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

public class AdditiveEvidence implements Evidence {

	private final Collection<Evidence> evidence;
	private final double cachedScore;

	public AdditiveEvidence(Iterable<? extends Evidence> e) {
		super();
		evidence = ImmutableList.copyOf(e);
		double score = 0;
		for (Evidence part : evidence) {
			score += part.getScorePoints();
		}
		this.cachedScore = score;
	}

	@Override
	public double getScorePoints() {
		return cachedScore;
	}

	@SuppressWarnings("unchecked")
	public <T extends EvidenceLeaf> Iterable<T> leaves() {
		return Iterables.concat(Iterables.transform(evidence,
				new Function<Evidence, Iterable<T>>() {
					public Iterable<T> apply(Evidence e) {
						return e.<T> leaves();
					}
				}));
	}

}
