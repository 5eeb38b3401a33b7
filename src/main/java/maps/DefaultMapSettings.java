/*
 * Fixed MapSettings values: each getter returns a constant, so every call gives the same
 * configuration.
 */
package maps;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Default map configuration: Mapnik tiles, zoom 3 to 18, tile overlay type 1.
 */
public class DefaultMapSettings implements MapSettings {

    @Override
    public int getMinZoom() {
        return 3;
    }

    @Override
    public int getMaxZoom() {
        return 18;
    }

    @Override
    public ITileSource getTileSource() {
        return TileSourceFactory.MAPNIK;
    }

    @Override
    public int getOverlayType() {
        // Type 1 is the only overlay type that CustomerTileOverlay.configure enables.
        return 1;
    }
}
