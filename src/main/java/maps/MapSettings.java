/*
 * Contract from which the map screens read their zoom range, base tile source and overlay type;
 * DefaultMapSettings supplies the fixed values.
 */
package maps;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Map configuration shared by the map screens: zoom limits, base tile source and the type of
 * the tile overlay laid over it.
 */
public interface MapSettings {

    int getMinZoom();

    int getMaxZoom();

    ITileSource getTileSource();

    int getOverlayType();
}
