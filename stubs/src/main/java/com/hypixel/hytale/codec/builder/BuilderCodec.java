// Stand-in for the game server's builder codec (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Creates an object and fills its fields from key/value data (UI event data). */
public class BuilderCodec<T> {
    private final Supplier<T> supplier;
    private final List<Field<? super T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, List<Field<? super T, ?>> fields) {
        this.supplier = supplier;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(supplier, parent);
    }

    /** Keys absent from the data leave their field untouched; a value that does not decode throws. */
    public T decode(Map<String, String> data) {
        T obj = supplier.get();
        for (Field<? super T, ?> f : fields) f.apply(obj, data);
        return obj;
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final List<Field<? super T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.supplier = supplier;
            if (parent != null) fields.addAll(parent.fields);
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, List.copyOf(fields));
        }
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void apply(T obj, Map<String, String> data) {
            String text = data.get(key.getKey());
            if (text != null) setter.accept(obj, key.getCodec().decode(text));
        }
    }
}
