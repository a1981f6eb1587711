/*
 * Live wallpaper whose engine draws frames with a task posted to a handler. The constructor and
 * each return to visibility post the task, and hiding the wallpaper or destroying the surface
 * removes it. Each run locks the surface canvas, paints it black, posts it, then drops pending
 * posts, so one post yields one frame.
 */
package app.honestly;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class LiveWallPaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	class WallpaperEngine extends Engine {

		/**
		 * Created without a looper argument, so it runs tasks on the looper of the thread that
		 * builds the engine.
		 */
		private final Handler handler = new Handler();
		private final Runnable drawTask = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		private Paint paint;

		public WallpaperEngine() {
			this.paint = new Paint();
			handler.post(drawTask);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				handler.post(drawTask);
			} else {
				handler.removeCallbacks(drawTask);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawTask);
		}

		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {

					// ここに描画処理

					canvas.drawColor(Color.BLACK);
					canvas.drawCircle(0, 0, 0, paint);
				}
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}

			handler.removeCallbacks(drawTask);
		}
	}
}
