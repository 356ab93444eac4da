package turtle.soca.onlinemusic.in;

/**
 * The attribute sets of the app's own views, as res/values/attrs.xml declares them.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
