package com.belnenex.client;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric and feeds it the page's IPC
 * messages from the file named by -Dipc.file, one JSON a line, printing each reply as the page
 * receives it. Acting as Android and the user, it binds the VPN service and answers OK to any
 * activity started for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.autoResult = Activity.RESULT_OK;
        page.connectService();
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
