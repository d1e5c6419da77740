package com.belnenex.client;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: launches MainActivity under Robolectric and feeds it the page's IPC
 * messages from the file named by -Dipc.file, one JSON a line, printing each reply as the page
 * receives it. Acting as Android and the user, it binds the VPN service, keeps the app's cache
 * folder at target/app-cache and answers OK to the consent screen, document picker, unknown-sources
 * screen and add-tile dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    @Config(shadows = ShadowTileDialog.class)
    public void run() throws Exception {
        Page page = new Page();
        page.autoResult = Activity.RESULT_OK;
        page.connectService();
        page.addSystemScreens();
        // The app's cache folder, where an update APK is put for installApk, is target/app-cache.
        Path appCache = page.activity.getCacheDir().toPath();
        Files.delete(appCache);
        Files.createSymbolicLink(appCache, Files.createDirectories(Paths.get("target", "app-cache")).toAbsolutePath());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("ipc.file", "ipc-sample.jsonl")))) {
            if (!line.isBlank()) {
                String reply = page.post(line, 20000);
                System.out.println("page -> " + line);
                System.out.println("page <- " + (reply == null ? "(no reply)" : reply));
            }
        }
        page.controller.pause().stop().destroy();
    }
}
