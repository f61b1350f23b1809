/*
 * Immutable pairing of a string label with a long value; the label has no accessor.
 */
package com.velledex.util.pair;

public final class LabeledLong {
	private final String label;
	public final long value;

	public final long getValue() {
		return value;
	}

	public LabeledLong(final String label, final long value) {
		this.label = label;
		this.value = value;
	}
}
