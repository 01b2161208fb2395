/*
 * Wraps a reflective Type so it can serve as a map key. The constructor canonicalizes the type
 * with the Gson helpers, caches its raw class, and stores its hash code once. equals compares
 * canonical types, so equal types built in different ways match.
 */
package typeutil;

import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

public class TypeKey {

	final Type type;

	final Class rawType;

	final int hash;

	TypeKey(Type type) {
		// checkNotNull rejects a null type before canonicalizing.
		this.type = $Gson$Types.canonicalize((Type) $Gson$Preconditions.checkNotNull(type));
		this.rawType = $Gson$Types.getRawType(this.type);
		// Computed once, since type is final and never reassigned.
		this.hash = this.type.hashCode();
	}

	public static TypeKey fromClass(Class rawClass) {
		return new TypeKey(rawClass);
	}

	public static TypeKey fromType(Type type) {
		return new TypeKey(type);
	}

	public final Class getRawType() {
		return this.rawType;
	}

	public final Type getType() {
		return this.type;
	}

	@Override
	public final boolean equals(Object other) {
		return other instanceof TypeKey && $Gson$Types.equals(this.type, ((TypeKey) other).type);
	}

	@Override
	public final int hashCode() {
		return this.hash;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(this.type);
	}
}
