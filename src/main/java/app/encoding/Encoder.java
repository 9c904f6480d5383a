/*
 * Turns objects into bytes with encoders registered per class. EncoderBuilder collects the
 * registrations, and build copies its maps into a new Encoder, so later registrations leave
 * already-built encoders unchanged. Each writeTo call makes a fresh ObjectWriter over the given
 * stream with the three lookups; encode does the same into an in-memory buffer and returns its
 * bytes. The builder's fallback is DEFAULT_ENCODER, which throws EncodingException naming the
 * object's class.
 */
package app.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.config.Configurator;
import app.config.EncoderConfig;
import app.descriptor.EncodingException;
import app.descriptor.ObjectEncoder;

public class Encoder {
    private final Map encoders;
    private final Map subtypeEncoders;
    private final ObjectEncoder fallbackEncoder;

    Encoder(Map encoders, Map subtypeEncoders, ObjectEncoder fallbackEncoder) {
        this.encoders = encoders;
        this.subtypeEncoders = subtypeEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static EncoderBuilder builder() {
        return new EncoderBuilder();
    }

    public void writeTo(Object obj, OutputStream outputStream) throws IOException {
        // No writer state is kept between calls, so one Encoder can serve repeated writes.
        new ObjectWriter(outputStream, this.encoders, this.subtypeEncoders, this.fallbackEncoder).write(obj);
    }

    public byte[] encode(Object obj) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            writeTo(obj, byteArrayOutputStream);
        } catch (IOException unused) {
            // an in-memory stream does not fail on write
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static final class EncoderBuilder implements EncoderConfig {
        private static final ObjectEncoder DEFAULT_ENCODER = (obj, objectEncoderContext) -> {
            throw new EncodingException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        };
        private final Map encoders = new HashMap();
        private final Map subtypeEncoders = new HashMap();
        private ObjectEncoder fallbackEncoder = DEFAULT_ENCODER;

        public Encoder build() {
            return new Encoder(new HashMap(this.encoders), new HashMap(this.subtypeEncoders), this.fallbackEncoder);
        }

        public EncoderBuilder configure(Configurator configurator) {
            // The configurator makes its registrations on this same builder; returning this lets
            // calls chain.
            configurator.configure(this);
            return this;
        }

        @Override // app.config.EncoderConfig
        public EncoderBuilder register(Class cls, ObjectEncoder objectEncoder) {
            this.encoders.put(cls, objectEncoder);
            // Removing cls from subtypeEncoders stops one class from holding both kinds of entry;
            // registering a class again replaces its earlier encoder.
            this.subtypeEncoders.remove(cls);
            return this;
        }
    }
}
