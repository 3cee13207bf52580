package org.bridatro.pointblankevents.util;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Reports a missing animation resource at most once per message per session, so
 * repeated references log a single warning.
 */
public final class MissingAnimationReporter {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private MissingAnimationReporter() {
    }

    /** Logs a warning only the first time this message is seen this session. */
    public static void reportOnce(String message) {
        // A null message is ignored rather than recorded.
        if (message == null) return;
        // add on the concurrent set is atomic, so racing threads log a message only once. The set
        // is never emptied during the session.
        if (REPORTED.add(message)) {
            LOGGER.warn("{} (repeat reports for this animation are suppressed)", message);
        }
    }
}
