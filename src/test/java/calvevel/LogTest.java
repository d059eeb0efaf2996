/*
 * Captures standard output to check that each Log level prints one line holding a bracketed time
 * stamp, the level and the message. An error with an exception prints its message, then a second
 * error line, then the stack trace.
 */
package calvevel;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Time-stamped log lines on standard output.
 */
public class LogTest {

    @Test
    public void writesOneTimeStampedLineALevelAndStackTracesForErrors() {
        Log log = new Log();
        String lines = FmpBuilder.stdout(() -> {
            log.debug("one");
            log.info("two");
            log.warn("three");
            log.error("four");
        });
        assertTrue(lines, lines.matches("\\[[^\\]]+\\] DEBUG - one\\R\\[[^\\]]+\\] INFO - two\\R"
                + "\\[[^\\]]+\\] WARN - three\\R\\[[^\\]]+\\] ERROR - four\\R"));

        String trace = FmpBuilder.stdout(() -> log.error(new IOException("five")));
        assertTrue(trace, trace.matches("(?s)\\[[^\\]]+\\] ERROR - five\\R\\[[^\\]]+\\] ERROR - Exception ocurred at: \\R"
                + "java.io.IOException: five\\R\\s+at calvevel.LogTest.*"));
    }
}
