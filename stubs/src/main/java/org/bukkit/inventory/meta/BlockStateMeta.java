// Stand-in for the Bukkit API: the meta of an item that holds a block, such as a shulker box.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {
    private BlockState blockState;

    BlockStateMeta(BlockState blockState) {
        this.blockState = blockState;
    }

    /** A copy, as on a server: changes to it stay off the item. */
    public BlockState getBlockState() {
        return blockState.copy();
    }

    /** Stores a copy, so later changes to the given state stay off the meta. */
    public void setBlockState(BlockState blockState) {
        this.blockState = blockState.copy();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && blockState.getContentsList().isEmpty();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (!blockState.getContentsList().isEmpty()) result.put("contents", blockState.getContentsList());
        return result;
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.blockState = blockState.copy();
        return copy;
    }
}
