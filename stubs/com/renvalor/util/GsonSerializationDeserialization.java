// Stand-in for the maker's shared platform utility
// com.renvalor.util.GsonSerializationDeserialization (not available here): a Gson that reads and
// writes java.time values as ISO-8601 text.
package com.renvalor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Function;

public final class GsonSerializationDeserialization {

    private GsonSerializationDeserialization() {
    }

    public static Gson createGsonWithJavaTimeSupport() {
        return new GsonBuilder()
                .registerTypeAdapter(Instant.class, isoAdapter(Instant::parse))
                .registerTypeAdapter(LocalDate.class, isoAdapter(LocalDate::parse))
                .registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
                .create();
    }

    private static <T> TypeAdapter<T> isoAdapter(Function<String, T> parser) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parser.apply(in.nextString());
            }
        }.nullSafe();
    }
}
