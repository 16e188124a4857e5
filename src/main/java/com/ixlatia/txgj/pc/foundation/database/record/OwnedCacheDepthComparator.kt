package com.ixlatia.txgj.pc.foundation.database.record

import java.nio.file.Path

// Orders paths by depth, deepest first.
private class OwnedCacheDepthComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int {
        // Passing b before a reverses the order, and equal depths compare as 0.
        return compareValues(b.nameCount, a.nameCount)
    }
}
