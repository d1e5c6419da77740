/*
 * Pins the helper rules of the core plug-in and the tile through their static entry points, with
 * no page or service running. The tests need no fixture beyond a temporary folder for log files. A
 * redaction case feeds text with URLs, emails, bearer tokens, secret fields and paths and expects
 * placeholders. The log case writes files and checks rotation and the joined tail. The tile and
 * status cases build snapshots or results and check the text, percentages and normalised shared
 * state.
 */
package com.belnenex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belnenex.plugin.TileHelper;
import belnenex.plugin.TileSnapshot;

import com.belnenex.client.core.BelneNexCorePlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: redaction, log rotation and tail, tile text, status and storage keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A fresh directory for each test, so log files and backups written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Files.write with no options creates or truncates, so each call replaces the whole content.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void redactSecretsHidesUrlsEmailsTokensSecretFieldsAndPaths() {
        assertEquals("see [url] now", BelneNexCorePlugin.redactSecrets("see https://sub.example.com/api?token=abc now"));
        assertEquals("mail [email]", BelneNexCorePlugin.redactSecrets("mail Someone.Name@Example.org"));
        assertEquals("Bearer [secret]", BelneNexCorePlugin.redactSecrets("Bearer eyJhbGci.x-y"));
        // Only the named secret fields lose their values, up to the next '&' or space; the
        // unrelated x=1 between them is kept.
        assertEquals("password=[secret]&x=1 code=[secret]", BelneNexCorePlugin.redactSecrets("password=abc&x=1 code=9911"));
        // Secret JSON fields become the quoted placeholder whether the value was a string or a
        // number, and the space after their colon goes; the name field is left exactly as written.
        assertEquals("{\"authToken\":\"[secret]\", \"inviteCode\":\"[secret]\", \"name\": \"hk\"}",
                BelneNexCorePlugin.redactSecrets("{\"authToken\": \"x\", \"inviteCode\": 42, \"name\": \"hk\"}"));
        assertEquals("homeDir=[local-path] size=3", BelneNexCorePlugin.redactSecrets("homeDir=/data/user/0/app size=3"));
        // An exception with no message still gets both parts, its simple class name and an empty
        // error.
        assertEquals("errorType=IllegalStateException error=", BelneNexCorePlugin.describeError(new IllegalStateException()));
    }

    @Test
    public void logRotationShiftsBackupsAndTheTailReadsOldestFirst() throws Exception {
        File log = new File(folder.getRoot(), "belnenex.log");
        // A log file that does not exist yet reads as an empty tail.
        assertEquals("", BelneNexCorePlugin.readLogTail(log));
        write(log, "small");
        // A file this small is left in place rather than rotated.
        BelneNexCorePlugin.rotateLogFile(log);
        assertTrue(log.exists());
        for (int i = 1; i <= 5; i++) {
            write(new File(folder.getRoot(), "belnenex.log." + i), "backup" + i);
        }
        // 1048576 chars of 'x', a file large enough that rotation moves it away.
        char[] big = new char[1048576];
        Arrays.fill(big, 'x');
        write(log, new String(big));
        BelneNexCorePlugin.rotateLogFile(log);
        assertFalse(log.exists());
        // The rotated log becomes backup 1 and the old backups shift up one; backup 5 now holds
        // what backup 4 held, so the old backup 5 is gone.
        assertEquals(1048576L, new File(folder.getRoot(), "belnenex.log.1").length());
        assertEquals("backup4", new String(Files.readAllBytes(new File(folder.getRoot(), "belnenex.log.5").toPath()), StandardCharsets.UTF_8));
        write(log, "live");
        String tail = BelneNexCorePlugin.readLogTail(log);
        // The joined text is longer than the cap, so only its last 500000 chars come back; the
        // ending shows backup 1 and the live log joined by a newline.
        assertEquals(500000, tail.length());
        assertTrue(tail.endsWith("x\nlive"));
        // An empty backup adds no line: the tail joins backups 5 down to 2 and then the live log.
        write(new File(folder.getRoot(), "belnenex.log.1"), "");
        assertEquals("backup4\nbackup3\nbackup2\nbackup1\nlive", BelneNexCorePlugin.readLogTail(log));
    }

    @Test
    public void tileStatusTextAndUsagePercent() {
        assertEquals("正在连接 · HK", TileHelper.buildStatusText(new TileSnapshot(false, true, " HK ", 0, 0)));
        assertEquals("正在连接", TileHelper.buildStatusText(new TileSnapshot(true, true, "", 1, 2)));
        // A 30-char name is cut to its first 24 chars, and 3.5 of 10 shows as 35%.
        assertEquals("Hong Kong Premium Line 0 · 已用 35%", TileHelper.buildStatusText(new TileSnapshot(true, false, "Hong Kong Premium Line 01 IPLC", 3.5, 10)));
        assertEquals("HK", TileHelper.buildStatusText(new TileSnapshot(true, false, "HK", 1, 0)));
        // 12 of 10 is capped at 100%, and an empty name leaves only the usage part.
        assertEquals("已用 100%", TileHelper.buildStatusText(new TileSnapshot(true, false, "", 12, 10)));
        assertEquals("未连接", TileHelper.buildStatusText(new TileSnapshot(false, false, "HK", 1, 2)));
        assertNull(TileHelper.usagePercent(new TileSnapshot(true, false, "", 1, 0)));
        TileHelper.applyState(RuntimeEnvironment.getApplication(), new TileSnapshot(true, true, " HK ", Double.NaN, -5));
        // Applying state trims the name, turns NaN and negative amounts into 0 and clears the
        // starting flag when the running flag is set.
        assertEquals(new TileSnapshot(true, false, "HK", 0, 0), TileHelper.state);
        TileHelper.updateRunning(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void statusResultAndStorageKeyRules() throws Exception {
        JSONObject running = BelneNexCorePlugin.buildStatus(true, "rt", 42L, "{}");
        // The start time comes back as text only while running with a non-zero time; either
        // condition missing gives an empty string.
        assertEquals("42", running.getString("runtimeStartedAt"));
        assertEquals("", BelneNexCorePlugin.buildStatus(false, "", 42L, "").getString("runtimeStartedAt"));
        assertEquals("", BelneNexCorePlugin.buildStatus(true, "", 0L, "").getString("runtimeStartedAt"));
        assertTrue(BelneNexCorePlugin.buildResult("already_added", "").getBoolean("ok"));
        assertFalse(BelneNexCorePlugin.buildResult("not_added", "").getBoolean("ok"));
        // Dots, dashes, underscores, digits and non-ASCII letters are allowed; a blank key, a
        // slash or 121 chars are refused.
        assertTrue(BelneNexCorePlugin.isValidStorageKey("auth.token-v2_用户"));
        assertFalse(BelneNexCorePlugin.isValidStorageKey(" "));
        assertFalse(BelneNexCorePlugin.isValidStorageKey("a/b"));
        assertFalse(BelneNexCorePlugin.isValidStorageKey(new String(new char[121]).replace('\0', 'k')));
        assertEquals("raw", BelneNexCorePlugin.decodeFallbackPayload("raw"));
    }
}
