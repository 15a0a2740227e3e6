package common;

import jp.gartalia.trsapp.R;

/**
 * The view ids that the code names, from the app's R.
 */
public final class ViewIds {
    public static final int recyclerView = R.id.recyclerView;
    public static final int backButton = R.id.backButton;
    public static final int title = R.id.title;
    public static final int text = R.id.text;
    public static final int date = R.id.date;
}
