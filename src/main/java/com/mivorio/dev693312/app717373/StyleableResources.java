package com.mivorio.dev693312.app717373;

/**
 * The attribute sets of the app's custom views, from res/values/attrs.xml.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
