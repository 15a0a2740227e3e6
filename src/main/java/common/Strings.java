package common;

import jp.gartalia.trsapp.R;

/**
 * The strings that the code names, from the app's R.
 */
public final class Strings {
    public static final int appName = R.string.app_name;
    public static final int decline = R.string.decline;
    public static final int answer = R.string.answer;
}
