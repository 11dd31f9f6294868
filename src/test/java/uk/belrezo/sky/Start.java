/*
 * The start of the app here, where Robolectric is its host: launches the real MainActivity as
 * Android does and prints what it shows, the URL its WebView loaded, what its own asset loader
 * serves for that URL and, after a crash (-Dcrash="report" leaves one), the safe-mode dialog.
 * Run with: mvn -q test -Dtest=Start
 */
package uk.belrezo.sky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String crash = System.getProperty("crash");
        if (crash != null) Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.txt").toPath(),
                crash.getBytes(StandardCharsets.UTF_8));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loaded: " + url);
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, MainActivityTest.request(url));
        System.out.println(r == null || r.getData() == null ? "served: nothing"
                : "served: " + r.getMimeType() + ", " + r.getData().readAllBytes().length + " bytes");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) System.out.println("dialog: " + shadowOf(d).getTitle() + "\n"
                + ((TextView) d.findViewById(android.R.id.message)).getText());
    }
}
