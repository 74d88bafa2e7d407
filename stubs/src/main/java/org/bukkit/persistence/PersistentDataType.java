// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the type of a stored value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<int[], int[]> INTEGER_ARRAY = new Primitive<>(int[].class);

    Class<P> getPrimitiveType();

    C fromPrimitive(P primitive);

    P toPrimitive(C complex);

    /** A type stored as itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override public Class<T> getPrimitiveType() { return type; }
        @Override public T fromPrimitive(T primitive) { return primitive; }
        @Override public T toPrimitive(T complex) { return complex; }
    }
}
