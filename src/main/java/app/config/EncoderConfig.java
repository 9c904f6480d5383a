package app.config;

import app.descriptor.ObjectEncoder;

/**
 * Where encoders are registered, one per class.
 */
public interface EncoderConfig {
    /**
     * Returns an EncoderConfig, so registrations can be chained.
     */
    EncoderConfig register(Class cls, ObjectEncoder objectEncoder);
}
