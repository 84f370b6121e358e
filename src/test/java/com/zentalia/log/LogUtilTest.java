/*
 * Checks that LogUtil appends lines to a log file in the app's "solvovoLog" external files
 * directory, that BaseCoreApplication's startup line is already there, that logging still reaches
 * the file after release(), and that nothing is written once saving is turned off.
 */
package com.zentalia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentalia.lpvr.app.BaseCoreApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseCoreApplication.class)
public class LogUtilTest {

    @After
    public void tearDown() {
        // LogConfig is a shared singleton, so saving is switched off and LogUtil released after
        // each test to keep the next test unaffected.
        LogConfig.getInstance().setSaveToFile(false);
        LogUtil.release();
    }

    @Test
    public void linesAppendToTheProjectLogFile() throws Exception {
        File logDir = RuntimeEnvironment.getApplication().getExternalFilesDir("solvovoLog");
        File file = LogUtil.getLogFile();
        assertEquals(logDir, file.getParentFile());
        assertTrue(read(file).contains("I/BaseCoreApplication: com.solvovo 打开"));

        LogUtil.release();
        // Logging after release() must still append to the same file.
        LogUtil.error("Tag", "after release");
        assertTrue(read(file).contains("E/Tag: after release"));

        // With saving off, later lines must not reach the file.
        LogConfig.getInstance().setSaveToFile(false);
        LogUtil.info("Tag", "not saved");
        assertFalse(read(file).contains("not saved"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
