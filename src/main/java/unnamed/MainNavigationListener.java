package unnamed;

import com.prisania.sms.MainActivity;

/**
 * The bottom navigation's selection listener: the activity whose screen a picked item shows.
 */
public final class MainNavigationListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }
}
