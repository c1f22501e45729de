// Stand-in for CBViewHolderCreator of the bigkoo ConvenientBanner library (not served by any registry): makes one
// Holder per banner page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<VH> {
    VH createHolder();
}
