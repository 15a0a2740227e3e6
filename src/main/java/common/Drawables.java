package common;

import jp.gartalia.trsapp.R;

/**
 * The drawables that the code names, from the app's R.
 */
public final class Drawables {
    public static final int callIcon = R.drawable.call_icon;
}
