package app.honestly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void newUserPicksCountryThenSeesMainScreen() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("the splash to route", splash::isFinishing);
        SelectCountryActivity select = follow(splash, SelectCountryActivity.class);

        android.widget.ListView list = select.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitUntil("the user to be saved", select::isFinishing);

        ParseUser user = ParseUser.getCurrentUser();
        assertNotNull(user.getObjectId());
        assertEquals("us", user.getString("decidedCountry"));
        MainActivity main = follow(select, MainActivity.class);
        assertTrue(main.mViewPager.getAdapter().getCount() >= 4);
    }
}
