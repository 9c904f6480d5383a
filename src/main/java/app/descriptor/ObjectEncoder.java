package app.descriptor;

import java.io.IOException;

import app.encoding.ObjectWriter;

/**
 * Encodes one object by adding its fields to the writer.
 */
public interface ObjectEncoder {
    /**
     * A nested value is encoded twice, once to measure and once to write, so both runs must add
     * the same fields.
     */
    void encode(Object obj, ObjectWriter objectWriter) throws IOException;
}
