package common;

import jp.gartalia.trsapp.R;

/**
 * The layouts that the code names, from the app's R.
 */
public final class Layouts {
    public static final int infoList = R.layout.info_list;
    public static final int infoListRow = R.layout.info_list_row;
}
