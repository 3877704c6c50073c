package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

/** Stand-in for YACL's tick box controller. */
public class TickBoxControllerBuilder {
    public static TickBoxControllerBuilder create(Option<Boolean> option) { return new TickBoxControllerBuilder(); }
}
