/*
 * Immutable value describing what the quick-settings tile shows: running and starting flags, a
 * node name, and traffic used and total in gigabytes. copy$default builds changed copies, and
 * equals, hashCode and toString all cover the same five fields.
 */
package belnenex.plugin;

import kotlin.jvm.internal.Intrinsics;

public final class TileSnapshot {
    public final boolean running;
    public final boolean starting;
    public final String nodeName;
    public final double trafficTotalGb;
    public final double trafficUsedGb;

    /**
     * The argument order is used before total, which differs from the field declaration order.
     * Callers pass used as the fourth argument.
     */
    public TileSnapshot(boolean running, boolean starting, String nodeName, double trafficUsedGb, double trafficTotalGb) {
        this.running = running;
        this.starting = starting;
        this.nodeName = nodeName;
        this.trafficUsedGb = trafficUsedGb;
        this.trafficTotalGb = trafficTotalGb;
    }

    /**
     * Each mask bit takes a field from the source instead of the argument: 1 running, 4 nodeName,
     * 8 used, 16 total. starting has no bit and always comes from the argument. For example, mask
     * 28 keeps the name and the traffic values, and takes running and starting from the caller.
     */
    public static TileSnapshot copy$default(TileSnapshot tileSnapshot, boolean running, boolean starting, String nodeName, double trafficUsedGb, double trafficTotalGb, int mask) {
        boolean newRunning = (mask & 1) != 0 ? tileSnapshot.running : running;
        String newNodeName = (mask & 4) != 0 ? tileSnapshot.nodeName : nodeName;
        double newUsed = (mask & 8) != 0 ? tileSnapshot.trafficUsedGb : trafficUsedGb;
        double newTotal = (mask & 16) != 0 ? tileSnapshot.trafficTotalGb : trafficTotalGb;
        // Calling getClass throws if the source snapshot is null, even when no mask bit caused a
        // field to be read from it.
        tileSnapshot.getClass();
        // The name that ends up chosen must be non-null, whether it came from the source or from
        // the argument.
        Intrinsics.checkNotNullParameter(newNodeName, "nodeName");
        return new TileSnapshot(newRunning, starting, newNodeName, newUsed, newTotal);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileSnapshot)) {
            return false;
        }
        TileSnapshot tileSnapshot = (TileSnapshot) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode, so equal snapshots always hash alike.
        return this.running == tileSnapshot.running && this.starting == tileSnapshot.starting && Intrinsics.areEqual(this.nodeName, tileSnapshot.nodeName) && Double.compare(this.trafficUsedGb, tileSnapshot.trafficUsedGb) == 0 && Double.compare(this.trafficTotalGb, tileSnapshot.trafficTotalGb) == 0;
    }

    @Override
    public final int hashCode() {
        // Combines all five fields with the multiplier 31, in declaration order from running to
        // trafficTotalGb.
        return Double.hashCode(this.trafficTotalGb) + ((Double.hashCode(this.trafficUsedGb) + ((this.nodeName.hashCode() + ((Boolean.hashCode(this.starting) + (Boolean.hashCode(this.running) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "BelneNexTileSnapshot(running=" + this.running + ", starting=" + this.starting + ", nodeName=" + this.nodeName + ", trafficUsedGb=" + this.trafficUsedGb + ", trafficTotalGb=" + this.trafficTotalGb + ")";
    }
}
