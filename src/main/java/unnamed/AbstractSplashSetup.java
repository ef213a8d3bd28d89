package unnamed;

import com.prisania.sms.MainActivity;

/**
 * Splash-screen handling for an activity started with the splash theme: applyTheme() switches to
 * the theme meant for after the splash.
 */
public abstract class AbstractSplashSetup {
    public final MainActivity activity;

    public AbstractSplashSetup(MainActivity activity) {
        this.activity = activity;
    }

    public abstract void applyTheme();
}
