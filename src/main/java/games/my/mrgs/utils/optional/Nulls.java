/*
 * Null-handling helpers that default a value, compare values with null-aware equality, and reject
 * null arguments with an IllegalArgumentException that names the parameter when one is given.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Nulls {
	private Nulls() {
	}

	public static <T> T complement(@Nullable T data, @Nullable T defaultValue) {
		return (data != null) ? data : defaultValue;
	}

	public static <T> boolean equals(@Nullable T data, @Nullable T value) {
		// Two nulls are equal, and a single null is unequal; otherwise this delegates to
		// data.equals.
		return (data == null) ? (value == null) : data.equals(value);
	}

	public static @NonNull
	<T> T validate(@Nullable final T data) throws IllegalArgumentException {
		return validate(data, null);
	}

	public static @NonNull
	<T> T validate(@Nullable final T data, @Nullable final String paramName) throws IllegalArgumentException {
		// For example, validate(null, "name") throws "'name' is null", while a non-null value is
		// returned unchanged for inline use.
		if (data == null) {
			if (paramName == null) {
				throw new IllegalArgumentException("The value is null");
			} else {
				throw new IllegalArgumentException("'" + paramName + "' is null");
			}
		}

		return data;
	}
}
