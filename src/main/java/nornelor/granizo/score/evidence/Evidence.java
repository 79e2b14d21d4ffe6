package nornelor.granizo.score.evidence;

public interface Evidence {

	/**
	 * @return Score in decimal points
	 */
	public double getScorePoints();

	/**
	 * @return All sub-evidence items that are high-level enough to be used as part
	 *         of a list.
	 */
	public <T extends EvidenceLeaf> Iterable<T> leaves();
}
