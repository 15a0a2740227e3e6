package common;

import jp.gartalia.trsapp.R;

/**
 * The icons that the code names, from the app's R.
 */
public final class Icons {
    public static final int notificationIcon = R.drawable.notification_icon;
}
