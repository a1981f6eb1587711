/*
 * Shows one image, from the URL in the "imageUrl" extra, in a pinch-zoom view. Picasso loads the
 * image and shows a placeholder meanwhile. The menu's close action finishes the screen, and other
 * menu items go to the default handling.
 */
package app.honestly;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import com.squareup.picasso.Picasso;

public class FullscreenImageActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);

		ImageViewTouch image = (ImageViewTouch) findViewById(R.id.image);
		// Fit-to-screen shows the whole image scaled into the view at first, before any zooming.
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		String url = getIntent().getStringExtra("imageUrl");
		Picasso.with(this).load(url).placeholder(R.drawable.loading).into(image);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fullscreen_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // Only action_close is handled here; any other item falls through to super.
            case R.id.action_close:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
