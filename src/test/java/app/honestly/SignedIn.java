package app.honestly;

import org.robolectric.Robolectric;

/** Test support for the post, profile and reward tests: a new user on the main screen. */
public abstract class SignedIn extends AppRun {

    /** Runs the splash screen and the country choice as a new user does; returns the main screen. */
    public static MainActivity mainScreen() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitUntil("the splash to route", splash::isFinishing);
        SelectCountryActivity select = follow(splash, SelectCountryActivity.class);
        android.widget.ListView list = select.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitUntil("the user to be saved", select::isFinishing);
        return follow(select, MainActivity.class);
    }

    /** A private field of the app's object, read as the screen holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
