/*
 * Stand-in for the CarouselView library's page factory (the library is served by no registry):
 * makes the view of each page.
 */
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {

    View setViewForPosition(int position);
}
