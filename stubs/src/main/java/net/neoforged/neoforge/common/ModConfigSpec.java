package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Stand-in for NeoForge's ModConfigSpec: typed values kept in a commented TOML file. */
public class ModConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * The stand-in's own hook for ModContainer.registerConfig, which plays the loader here. A
     * missing, out-of-range or mistyped value is written back with its default and comment, so
     * every get() after this sees a valid value.
     */
    public void bind(Path file) {
        file.getParent().toFile().mkdirs();
        final CommentedFileConfig loaded = CommentedFileConfig.builder(file)
                .onFileNotFound(FileNotFoundAction.READ_NOTHING).preserveInsertionOrder().sync().build();
        loaded.load();
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            if (value.validator.test(loaded.get(value.path))) {
                continue;
            }
            if (loaded.contains(value.path)) {
                LOGGER.warn("Config value {} in {} is invalid; reset to {}", String.join(".", value.path),
                        file.getFileName(), value.defaultValue);
            }
            loaded.set(value.path, value.defaultValue);
            loaded.setComment(value.path, value.comment);
            corrected = true;
        }
        config = loaded;
        if (corrected) {
            save();
        }
    }

    public void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config before config is loaded.");
        }
        config.save();
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * Adds the name as a single section, while NeoForge's push splits a dotted name into
         * nested sections, so "a.b" here names one key with a dot in it.
         */
        public Builder push(String path) {
            section.add(path);
            return this;
        }

        /**
         * Popping with nothing pushed throws IndexOutOfBoundsException from the list, where
         * NeoForge throws IllegalArgumentException.
         */
        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, comment, Boolean.class::isInstance));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, comment, v -> v instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, comment, v -> v instanceof Double d && d >= min && d <= max));
        }

        public ModConfigSpec build() {
            final ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private List<String> path(String key) {
            final List<String> path = new ArrayList<>(section);
            path.add(key);
            return path;
        }

        /** A comment belongs to the next define only. */
        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        /**
         * Reads the loaded config on every call, where NeoForge caches the value until the config
         * reloads.
         */
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }
}
