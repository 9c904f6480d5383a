package app.config;

/**
 * Registers a group of encoders at once.
 */
public interface Configurator {
    /**
     * May register any number of classes into the given config.
     */
    void configure(EncoderConfig encoderConfig);
}
