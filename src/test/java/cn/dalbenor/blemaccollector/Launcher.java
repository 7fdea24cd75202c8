/*
 * Sizes a bitmap to the laid-out decor view, draws the view into it and compresses it losslessly,
 * then walks the view tree depth first and prints each TextView's text. TestPeripheral is reset
 * before and after the run so its shared state does not leak into other tests.
 */
package cn.dalbenor.blemaccollector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dalbenor.lib.bluetooth.TestPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=Launcher): builds the real MainActivity under Robolectric,
 * saves its screen as target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        TestPeripheral.reset();
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size for the bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        print(root);
        TestPeripheral.reset();
    }

    static void print(View view) {
        // TextView is checked before ViewGroup, and subclasses such as buttons and edit fields
        // print under their own class name.
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
