/*
 * Stand-in for the Huawei Map Kit's Circle (see HuaweiMap): a circle on the stand-in map, made by
 * HuaweiMap.addCircle from its options (the constructor is the stand-in's; the map passes how to take it off).
 */
package com.huawei.hms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final Consumer<Circle> onRemove;

    public Circle(Consumer<Circle> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
