package scratch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class T3ScratchTest {
    @Test
    public void probe() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "i.png");
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 90, out); }
        System.out.println("PROBE mode " + org.robolectric.annotation.GraphicsMode.class + " before " + Integer.toHexString(BitmapFactory.decodeFile(f.getPath()).getPixel(0, 0)));
        WebAppUtils.saveRoundedIcon(RuntimeEnvironment.getApplication(), f.getPath(), 15);
        Bitmap r = BitmapFactory.decodeFile(f.getPath());
        System.out.println("PROBE after " + Integer.toHexString(r.getPixel(0, 0)) + " " + Integer.toHexString(r.getPixel(48, 48)) + " " + r.getConfig() + " alpha " + r.hasAlpha());
        Bitmap out = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        System.out.println("PROBE fresh " + Integer.toHexString(out.getPixel(0, 0)));
    }
}
