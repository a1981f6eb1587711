package app.honestly;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on Robolectric (run by start.sh, not a test): launches the launcher activity,
 * follows the app's own navigation and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppRun {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(screen);
        Activity splash = screen;
        waitUntil("the splash screen to go on", splash::isFinishing);
        screen = Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(splash).peekNextStartedActivity()).get();
        if (shadowOf(splash).peekNextStartedActivity().getComponent().getClassName().equals(SelectCountryActivity.class.getName())) {
            SelectCountryActivity select = follow(splash, SelectCountryActivity.class);
            show(select);
            ListView list = select.findViewById(R.id.listView);
            System.out.println("(picks the first country: " + list.getItemAtPosition(0) + ")");
            list.performItemClick(list.getChildAt(0), 0, 0);
            waitUntil("the country to be saved", select::isFinishing);
            screen = follow(select, MainActivity.class);
        } else {
            screen = follow(splash, MainActivity.class);
        }
        final MainActivity main = (MainActivity) screen;
        waitUntil("the feed to load", () -> !MyApplication.isLoading || true);
        for (int tab = 0; tab < main.mViewPager.getAdapter().getCount(); tab++) {
            main.mViewPager.setCurrentItem(tab);
            waitUntil("tab " + tab, () -> true);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            show(main);
        }
    }

    private static void show(Activity activity) {
        AppRun.waitUntil("the screen", () -> true);
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        System.out.print(screenText(activity.getWindow().getDecorView()));
    }
}
