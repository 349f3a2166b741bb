// Stand-in for the RecyclerViewFastScroll library (com.futuremind), which no registry serves: the
// adapter side, giving the bubble's text for a row.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
