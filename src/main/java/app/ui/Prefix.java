package app.ui;

import com.google.protobuf.Internal;

/**
 * The prefix enum of catalog entries (protobuf enum; 0 is the unknown prefix).
 */
public enum Prefix implements Internal.EnumLite {
	UNKNOWN_PREFIX(0),
	UNRECOGNIZED(-1);

	private final int value;

	Prefix(int value) {
		this.value = value;
	}

	@Override
	public final int getNumber() {
		return value;
	}
}
