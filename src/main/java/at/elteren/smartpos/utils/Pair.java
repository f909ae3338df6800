package at.elteren.smartpos.utils;

/**
 * Two values returned together, such as a return code and the data that came with it.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Pair does not override equals or hashCode, so two pairs compare by identity.
	 */
	public static <F, S> Pair<F, S> create(F first, S second) {
		return new Pair<>(first, second);
	}
}
