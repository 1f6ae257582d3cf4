/*
 * Launches the launcher activity with native graphics on a 360x640dp xhdpi screen and writes a PNG
 * of it. If that activity started another screen, it then launches RegisterMobileActivity with
 * that intent and writes its PNG too.
 */
package com.lorsalin.hezarsharj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): the backend replacement on 127.0.0.1 behind the JVM's proxy
 * setting, then the launcher MainActivity in Robolectric, following the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Activity screen = launch(MainActivity.class, null);
		show(screen);
		Intent next = nextStarted(screen);
		if (next != null) {
			show(launch(RegisterMobileActivity.class, next));
		}
	}

	static void show(Activity activity) throws Exception {
		// An unlaid-out decor view has zero width or height, which makes createBitmap throw, so
		// idle comes first.
		idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so a target folder must already exist under the working directory,
		// and each run overwrites the file of the same name.
		String file = "target/" + activity.getClass().getSimpleName() + ".png";
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" -> " + file);
	}
}
