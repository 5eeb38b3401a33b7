/*
 * Extends osmdroid's TilesOverlay to pick the shared tile provider's source from a map type number
 * and to hide the loading grid for type 5. The constructor records the overlay's default loading
 * colours once, so configure can restore them after a type 5 call made them transparent. configure
 * is the only entry point and acts on the provider that the overlay shares with the map.
 */
package maps;

import android.content.Context;
import android.graphics.Color;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay drawn from the map's own tile provider. The map type picks the tile source:
 * 1 drawn (Mapnik), 2 cycle map, 3 public transport, 4 terrain reference (hike and bike map).
 * Type 5 is the screenshot look: the current source stays and tiles not loaded yet are left
 * transparent instead of showing the loading grid.
 */
public class CustomerTileOverlay extends TilesOverlay {

    /**
     * Indexed by map type minus one, so type 1 reads index 0 and type 4 reads index 3.
     */
    private static final ITileSource[] MAP_TYPE_SOURCES = {
            TileSourceFactory.MAPNIK,
            TileSourceFactory.CYCLEMAP,
            TileSourceFactory.PUBLIC_TRANSPORT,
            TileSourceFactory.HIKEBIKEMAP
    };

    /**
     * Read in the constructor before any configure call, so these hold the TilesOverlay defaults.
     */
    private final int loadingBackgroundColor;
    private final int loadingLineColor;

    public CustomerTileOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
        loadingBackgroundColor = getLoadingBackgroundColor();
        loadingLineColor = getLoadingLineColor();
    }

    /**
     * Applies the overlay type (only type 1 draws), the map type and the current zoom. A source
     * that has no tiles at this zoom gives way to Mapnik.
     */
    public void configure(int overlayType, int mapType, int zoomLevel) {
        // Runs before the type 5 return, so the enabled state is applied for every map type.
        setEnabled(overlayType == 1);

        // Returns before any source is chosen, so the provider keeps whatever source it already
        // had.
        if (mapType == 5) {
            setLoadingBackgroundColor(Color.TRANSPARENT);
            setLoadingLineColor(Color.TRANSPARENT);
            return;
        }
        setLoadingBackgroundColor(loadingBackgroundColor);
        setLoadingLineColor(loadingLineColor);

        // Types outside 1 to 4, such as 0 or 6, fall back to Mapnik.
        ITileSource source = (mapType >= 1 && mapType <= MAP_TYPE_SOURCES.length)
                ? MAP_TYPE_SOURCES[mapType - 1] : TileSourceFactory.MAPNIK;
        // A zoom outside the chosen source's range switches to Mapnik, whose own range is not
        // checked again.
        if (zoomLevel < source.getMinimumZoomLevel() || zoomLevel > source.getMaximumZoomLevel()) {
            source = TileSourceFactory.MAPNIK;
        }
        // Reference comparison; the call is skipped when the provider already uses this source, as
        // happens on repeated configure calls.
        if (mTileProvider.getTileSource() != source) {
            mTileProvider.setTileSource(source);
        }
    }
}
