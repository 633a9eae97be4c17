package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Kotlin's mapOf over ServiceDuration pairs. */
public final class Maps {
    private Maps() {}

    public static Map<String, Long> toMap(ServiceDuration... durations) {
        Map<String, Long> map = new LinkedHashMap<>();
        for (ServiceDuration duration : durations) {
            map.put(duration.functionId, duration.durationMs);
        }
        return Collections.unmodifiableMap(map);
    }
}
