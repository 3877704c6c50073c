package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for YACL's built config: its categories. */
public record YetAnotherConfigLib(List<ConfigCategory> categories) {
    public static Builder createBuilder() { return new Builder(); }
    public static class Builder {
        private final List<ConfigCategory> categories = new ArrayList<>();

        public Builder category(ConfigCategory category) { categories.add(category); return this; }
        /**
         * Needs no title here, while YACL's build requires one.
         */
        public YetAnotherConfigLib build() { return new YetAnotherConfigLib(categories); }
    }
}
