package gmin.app.reservations.hr2g.free;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Lets the framework's own ZoomButtonsController run under Robolectric, whose default shadow
 * leaves it without its zoom buttons; osmdroid's MapView enables and disables those buttons.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
}
