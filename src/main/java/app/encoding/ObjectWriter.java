/*
 * write looks up an encoder for the object and lets it call add once per field. add writes the
 * key, the field number shifted left three bits plus the wire type, then the value. For a nested
 * object the encoder runs twice: first into a ByteCounter through a fresh writer sharing the same
 * encoder maps, to learn the length prefix, then into this stream.
 */
package app.encoding;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.descriptor.EncodingException;
import app.descriptor.FieldDescriptor;
import app.descriptor.ObjectEncoder;

/**
 * The context an ObjectEncoder adds its fields to; writes them as protobuf. The field number is the
 * descriptor's Protobuf property. Strings are length-delimited, whole numbers and booleans varints,
 * doubles and floats fixed64 and fixed32; any other value is a nested message, prefixed with the
 * size ByteCounter counts for it.
 */
public final class ObjectWriter {
    private final OutputStream out;
    private final Map encoders;
    /**
     * Checked in iteration order after an exact-class miss; the first type the object is an
     * instance of wins.
     */
    private final Map subtypeEncoders;
    private final ObjectEncoder fallbackEncoder;

    ObjectWriter(OutputStream out, Map encoders, Map subtypeEncoders, ObjectEncoder fallbackEncoder) {
        this.out = out;
        this.encoders = encoders;
        this.subtypeEncoders = subtypeEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    void write(Object obj) throws IOException {
        encoderFor(obj).encode(obj, this);
    }

    public ObjectWriter add(FieldDescriptor field, Object value) throws IOException {
        // Null values write nothing, so the field is absent from the output.
        if (value == null) {
            return this;
        }
        Protobuf protobuf = (Protobuf) field.getProperty(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field " + field.getName() + " has no field number");
        }
        // Example: field 3 holding a string gets key 3 << 3 | 2 = 26, the single byte 0x1A.
        long tag = (long) protobuf.tag() << 3;
        if (value instanceof CharSequence) {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            writeVarint(tag | 2);
            writeVarint(bytes.length);
            out.write(bytes);
        } else if (value instanceof Double) {
            writeVarint(tag | 1);
            writeFixed(Double.doubleToLongBits((Double) value), 8);
        } else if (value instanceof Float) {
            writeVarint(tag | 5);
            writeFixed(Float.floatToIntBits((Float) value), 4);
        } else if (value instanceof Number || value instanceof Boolean) {
            writeVarint(tag);
            // Negative numbers are sign-extended to 64 bits and so take ten varint bytes.
            writeVarint(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue());
        } else {
            ObjectEncoder encoder = encoderFor(value);
            ByteCounter counter = new ByteCounter();
            encoder.encode(value, new ObjectWriter(counter, encoders, subtypeEncoders, fallbackEncoder));
            writeVarint(tag | 2);
            writeVarint(counter.getCount());
            // The encoder must write the same bytes both times, or the prefix won't match the
            // content.
            encoder.encode(value, this);
        }
        return this;
    }

    private ObjectEncoder encoderFor(Object obj) {
        ObjectEncoder encoder = (ObjectEncoder) encoders.get(obj.getClass());
        if (encoder != null) {
            return encoder;
        }
        for (Object entry : subtypeEncoders.entrySet()) {
            if (((Class) ((Map.Entry) entry).getKey()).isInstance(obj)) {
                return (ObjectEncoder) ((Map.Entry) entry).getValue();
            }
        }
        return fallbackEncoder;
    }

    private void writeVarint(long value) throws IOException {
        // Seven bits per byte, lowest first, high bit set on all but the last: 300 becomes 0xAC
        // 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    private void writeFixed(long bits, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // Little-endian: the lowest byte is written first.
            out.write((int) (bits >>> (8 * i)) & 0xFF);
        }
    }
}
