/*
 * Forwards each string or boolean to the wrapped JsonWriter, which writes it as one value in
 * whatever array or object is currently open.
 */
package unnamed;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * Writes single values to a JSON stream.
 */
public final class ValueWriter {
    public final JsonWriter json;

    public ValueWriter(JsonWriter json) {
        this.json = json;
    }

    public void writeString(String value) throws IOException {
        json.value(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        json.value(value);
    }
}
