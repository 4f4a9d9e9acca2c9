// Stand-in for the Bukkit API: an event whose default action a listener may cancel.
package org.bukkit.event;

public abstract class Cancellable {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
