package com.pelmevan.cid.fido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (README): runs the app's launcher activity under Robolectric with real drawing,
 * follows the screens it opens, and leaves the screen it reaches in target/app-start/screen.png and
 * its visible text in target/app-start/screen.txt (also printed). The relying-party stand-in must
 * be running (stubs/server/start.sh). Run: mvn -q test -Dtest=AppStart [-Dapp.link=<a sponsorship link>]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("app.link");
        AppRun app = new AppRun().start(link == null ? AppRun.launcher()
                : new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)));
        File dir = new File("target/app-start");
        dir.mkdirs();
        app.screenshot(new File(dir, "screen.png").getPath());
        String text = "Screen: " + app.top.getClass().getSimpleName() + "\n" + app.visibleText();
        Files.write(new File(dir, "screen.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
    }
}
