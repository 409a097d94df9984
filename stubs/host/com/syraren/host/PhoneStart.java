/*
 * The host's part of the app's start (stand-in for a phone): Robolectric runs the launcher with the
 * stand-in identity server up, on a phone with a device id, a front camera, a microphone and a home
 * screen, keeps the main looper turning, prints the texts the screen shows and saves it as
 * target/start.png.
 * Run by: mvn -q test -Dtest=PhoneStart
 */
package com.syraren.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syraren.gvid.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.start();
        phone.turn(10000);
        System.out.println("The screen shows: " + phone.texts());
        View screen = phone.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : phone.windows()) {
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
