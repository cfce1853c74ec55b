package com.mivorio.dev127586.app859697;

/**
 * The attribute arrays that the project's custom views read, one attribute each.
 */
final class CustomAttributes {
    static final class Styleable {
        static final int[] SlidingPanel = {R.attr.duration};
        static final int[] TintableImageView = {R.attr.tintList};
    }
}
