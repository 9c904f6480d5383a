/*
 * Describes a named field together with a set of annotations keyed by annotation type. of gives a
 * descriptor with no annotations, and the Builder collects annotations and freezes them in build.
 * Built descriptors cannot be changed, and equality and hashing use the name together with the
 * annotation map.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    public static final class Builder {
        private final String name;
        private Map properties = null;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copies the collected map before wrapping it, so later addProperty calls on the same
            // builder do not alter descriptors already built. With nothing added it uses the same
            // shared empty map as of, so of(name) and builder(name).build() are equal.
            return new FieldDescriptor(this.name, this.properties == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(new HashMap(this.properties)));
        }

        public Builder addProperty(Annotation annotation) {
            if (this.properties == null) {
                this.properties = new HashMap();
            }
            // The map is keyed by annotation type, so adding a second annotation of the same type
            // replaces the first.
            this.properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }

    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.EMPTY_MAP);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    private final String name;
    private final Map properties;

    private FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return this.name;
    }

    public Annotation getProperty(Class cls) {
        // Returns null when no annotation of that exact type was added.
        return (Annotation) this.properties.get(cls);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        return this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties);
    }

    public int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    public String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
