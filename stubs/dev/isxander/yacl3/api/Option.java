package dev.isxander.yacl3.api;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for YACL's option, its own builder. */
public class Option<T> {
    private Component name;
    private Supplier<T> getter;
    private Consumer<T> setter;
    private T pending;

    public static <T> Option<T> createBuilder() { return new Option<>(); }
    public Option<T> name(Component name) { this.name = name; return this; }
    /**
     * The default argument is ignored in this stub, unlike YACL, which keeps it for resetting an
     * option.
     */
    public Option<T> binding(T def, Supplier<T> getter, Consumer<T> setter) { this.getter = getter; this.setter = setter; return this; }
    public Option<T> controller(Function<Option<T>, ?> controller) { return this; }
    public Option<T> build() { pending = getter.get(); return this; }
    public Component name() { return name; }
    public T pendingValue() { return pending; }
    public void requestSet(T value) { pending = value; }
    public void applyValue() { setter.accept(pending); }
}
