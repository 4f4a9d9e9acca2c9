/*
 * Builds item tags as a 128-bit murmur3 hex string over the player name, material, time and amount
 * plus a random UUID, so equal inputs still give different tags.
 */
package org.lordavo.blocksigningplugin.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HashUtil {
    public static String calculateHash(String playerName, String itemTypeName, long timestamp, int stackSize) {
        String uniqueId = UUID.randomUUID().toString();
        return Hashing.murmur3_128()
                .hashString(playerName + itemTypeName + timestamp + stackSize + uniqueId, StandardCharsets.UTF_8)
                .toString();
    }
}
