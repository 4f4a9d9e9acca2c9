// Stand-in for the Bukkit API: the server's ban list, kept in memory while the server runs.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BanList {
    public enum Type { NAME }

    /** Reasons by lower-cased name, since names are matched without case. */
    private final Map<String, String> reasons = new HashMap<>();

    /**
     * Unlike Bukkit, expiry and source are dropped.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(Locale.ROOT), reason);
    }

    public boolean isBanned(String target) {
        return reasons.containsKey(target.toLowerCase(Locale.ROOT));
    }

    public String getReason(String target) {
        return reasons.get(target.toLowerCase(Locale.ROOT));
    }
}
