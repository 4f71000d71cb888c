/*
 * Checks that the application installs GlobalErrorHandler as the default uncaught-exception
 * handler. It also checks that an uncaught exception is written to the log file on external
 * storage and passed on exactly once to the handler that was the default before it. A recording
 * handler stands in for that default during the test, and the original is restored at the end.
 */
package com.renrovan.media;

import android.os.Environment;

import com.renrovan.media.tools.GlobalErrorHandler;
import com.renrovan.media.tools.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @Test
    public void uncaughtExceptionsAreLoggedToTheFileAndHandedOn() throws Exception {
        // Robolectric creates the application before the test runs, so this checks the handler
        // installed at startup.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof GlobalErrorHandler);

        final List<Throwable> handedOn = new ArrayList<>();
        // The recorder takes the default's place, so the crash below goes into the list instead of
        // ending the run.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn.add(ex);
            }
        });
        // Built after the recorder is set, so the recorder is the default it passes exceptions to.
        GlobalErrorHandler handler = new GlobalErrorHandler(RuntimeEnvironment.getApplication());
        // File logging is off outside this test and is turned back off after the assertions.
        Logger.WRITE_TO_FILE = true;
        RuntimeException crash = new RuntimeException("crash in a worker");
        handler.uncaughtException(new Thread("worker"), crash);

        File log = new File(Environment.getExternalStorageDirectory(), "RenrovanMedia/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("Uncaught exception in thread worker"));
        assertTrue(text.contains("crash in a worker"));
        // Exactly one hand-off: the exception is neither swallowed nor passed on twice.
        assertEquals(1, handedOn.size());
        Logger.WRITE_TO_FILE = false;
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }
}
