package app.encoding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The protobuf field number, carried by a FieldDescriptor as a property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Protobuf {
    /**
     * Runtime retention lets ObjectWriter read it through the field descriptor.
     */
    int tag();
}
