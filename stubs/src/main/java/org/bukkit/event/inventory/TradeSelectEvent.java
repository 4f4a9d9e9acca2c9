// Stand-in for the Bukkit API: a player selects a trade in a merchant window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class TradeSelectEvent {
    private final HumanEntity whoClicked;

    public TradeSelectEvent(HumanEntity whoClicked) {
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }
}
