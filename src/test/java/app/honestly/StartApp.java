/*
 * Drives the app under Robolectric from the splash screen to every tab of the main screen and
 * prints each screen's text to standard output. After the splash finishes, the intent it started
 * decides the path: if it is the country list, the first country is clicked and that screen is
 * waited out. The activity that started MainActivity is then followed. If the main screen in turn
 * started the interested-group screen, that screen is printed too. Last, each pager tab is
 * selected in turn and its fragment's view is printed.
 */
package app.honestly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on Robolectric (run by start.sh, not a test): launches the launcher activity,
 * follows the app's own navigation and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppRun {

    @Test
    public void start() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(splash);
        waitUntil("the splash screen to go on", splash::isFinishing);
        Activity from = splash;
        // Peeked rather than taken, so the intent stays queued for follow to use.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        if (next.getComponent().getClassName().equals(SelectCountryActivity.class.getName())) {
            SelectCountryActivity select = follow(splash, SelectCountryActivity.class);
            show(select);
            ListView list = select.findViewById(R.id.listView);
            System.out.println("(picks the first country: " + list.getItemAtPosition(0) + ")");
            // Position 0 and id 0 match the row whose item was printed just above.
            list.performItemClick(list.getChildAt(0), 0, 0);
            waitUntil("the country to be saved", select::isFinishing);
            // From here on, from holds whichever activity started MainActivity: the splash, or the
            // country list when a country had to be picked.
            from = select;
        }
        MainActivity main = follow(from, MainActivity.class);
        // Null when the main screen started nothing, so the group screen is shown only when
        // MainActivity opened it.
        Intent onboarding = shadowOf(main).peekNextStartedActivity();
        if (onboarding != null && onboarding.getComponent().getClassName().equals(SelectInterestedGroupActivity.class.getName())) {
            Activity groups = follow(main, SelectInterestedGroupActivity.class);
            // Two seconds of wall-clock time for the groups to load before the screen text is
            // read.
            Thread.sleep(2000);
            waitUntil("the groups", () -> true);
            show(groups);
            System.out.println("(goes back to the main screen)");
        }
        // Indexes pagerAdapter.fragments by tab, so that array needs at least as many entries as
        // the adapter's count.
        for (int tab = 0; tab < main.mViewPager.getAdapter().getCount(); tab++) {
            main.mViewPager.setCurrentItem(tab);
            Thread.sleep(2000);
            waitUntil("tab " + tab, () -> true);
            System.out.println("==== MainActivity, tab " + main.getSupportActionBar().getTitle() + " ====");
            System.out.print(screenText(main.pagerAdapter.fragments[tab].getView()));
        }
    }

    /**
     * Prints a header with the activity's simple class name, then the text of the whole window
     * from its decor view.
     */
    private static void show(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        System.out.print(screenText(activity.getWindow().getDecorView()));
    }
}
