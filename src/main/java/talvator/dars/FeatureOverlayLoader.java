/*
 * Builds a snapshot of colored map shapes from the vector feature layers around one anchor point,
 * so drawing code can read them without querying the stores itself. refresh walks the layer tree
 * and picks the anchor on the caller's thread. It then hands the store queries to one daemon
 * worker. The worker turns each feature's geometry into point, line or polygon shapes and replaces
 * the overlays list in a single write, which getOverlays returns. The loading flag lets only one
 * reload run at a time, and after shutdown the worker accepts no more reloads.
 */
package talvator.dars;

import android.util.Log;

import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.map.layer.Layer;
import com.galdetix.map.layer.feature.Feature;
import com.galdetix.map.layer.feature.FeatureCursor;
import com.galdetix.map.layer.feature.FeatureDataStore2;
import com.galdetix.map.layer.feature.geometry.Envelope;
import com.galdetix.map.layer.feature.geometry.Geometry;
import com.galdetix.map.layer.feature.geometry.GeometryCollection;
import com.galdetix.map.layer.feature.geometry.GeometryFactory;
import com.galdetix.map.layer.feature.geometry.LineString;
import com.galdetix.map.layer.feature.geometry.Point;
import com.galdetix.map.layer.feature.geometry.Polygon;
import com.galdetix.map.layer.feature.style.Style;
import com.galdetix.map.layer.feature.style.a;
import com.galdetix.map.layer.feature.style.b;
import com.galdetix.map.layer.feature.style.d;
import com.galdetix.map.layer.feature.style.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads vector shapes from the map's visible feature layers near the self marker (or
 * the map center) on a background thread.
 */
final class FeatureOverlayLoader {

    private static final String TAG = "DjiFeatureOverlays";

    /**
     * Upper bound on the shapes kept across all layers together, not per layer; a multi-part
     * feature can use several of these slots.
     */
    static final int MAX_FEATURES = 1000;
    /**
     * Longer lines and rings are thinned by taking every n-th vertex so no more than this many
     * remain.
     */
    private static final int MAX_POINTS_PER_LINE = 500;
    /**
     * Half-width of the square search box in coordinate units, applied on both axes: an anchor at
     * 10,20 queries x 19.5 to 20.5 and y 9.5 to 10.5.
     */
    private static final double QUERY_PADDING = 0.5;

    /** Layers skipped when collecting feature layers. */
    private static final Set<String> IGNORED_LAYER_NAMES = new HashSet<>(Arrays.asList("Map Items",
            "Mobile Layer Outlines", "Native Layer Outlines", "GRG Outlines", "3D Models"));

    private final MapView mapView;
    /**
     * A single worker runs the reloads one after another. Its daemon thread does not keep the
     * process alive on exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "dars-dji-overlays");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True from a successful compareAndSet in refresh until the worker finishes or submission
     * fails; it blocks overlapping reloads.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Written only by the worker as a whole new list and read from other threads, so volatile
     * publishes each completed result at once.
     */
    private volatile List<GaldeTixLayer.MapShape> overlays = Collections.emptyList();

    FeatureOverlayLoader(MapView mapView) {
        this.mapView = mapView;
    }

    void shutdown() {
        // Interrupts a running query and rejects later tasks, so refresh after this falls into its
        // catch and only clears the flag.
        executor.shutdownNow();
    }

    List<GaldeTixLayer.MapShape> getOverlays() {
        // Returns the last completed result, an empty list before the first reload finishes; a
        // failed reload leaves the previous list in place.
        return overlays;
    }

    /** Start a background reload of all visible feature layers near the self marker or map center. */
    void refresh() {
        // A refresh that arrives while another is loading is dropped, not queued, so callers see
        // the older result until the running one ends.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        // Collect visible layers here, then run the store queries off-thread.
        List<com.galdetix.map.layer.feature.k> layers = new ArrayList<>();
        try {
            // If listing the layers fails, the query still runs on whatever was collected,
            // possibly nothing, which yields an empty overlay list.
            collectVisibleLayers(mapView.c(MapView.a.e), layers);
        } catch (Exception e) {
            Log.w(TAG, "layer list failed: " + e.getMessage());
        }
        GeoPoint anchor;
        com.galdetix.android.maps.ar selfMarker = mapView.getSelfMarker();
        // The self marker is used only when it has a point that is valid and not exactly at
        // latitude 0 and longitude 0; a marker at 0,0 falls back to the map center.
        if (selfMarker != null && selfMarker.getPoint() != null && selfMarker.getPoint().isValid()
                && (selfMarker.getPoint().getLatitude() != 0 || selfMarker.getPoint().getLongitude() != 0)) {
            anchor = selfMarker.getPoint();
        } else {
            anchor = mapView.getCenterPoint().get();
        }
        // Copied into finals so the worker queries around the position seen at call time, even if
        // the map moves meanwhile.
        final double lat = anchor.getLatitude();
        final double lon = anchor.getLongitude();
        try {
            executor.execute(() -> {
                try {
                    // Per-layer errors are caught inside queryFeatures; any other exception skips
                    // this assignment, keeps the old overlays, and still reaches the finally
                    // below.
                    overlays = queryFeatures(layers, lat, lon);
                } finally {
                    // Cleared in finally so a failed load cannot leave refresh blocked for good.
                    loading.set(false);
                }
            });
        } catch (Exception e) {
            // Submission failed, for example after shutdown, so no worker will clear the flag; it
            // is reset here instead.
            loading.set(false);
        }
    }

    /**
     * Depth-first walk that keeps the tree order of the layer list. Null, hidden and ignored-name
     * layers are skipped. Skipping a hidden g layer also drops all of its children. Feature k
     * layers are added. Layers of any other type are ignored.
     */
    private static void collectVisibleLayers(List<Layer> layers,
            List<com.galdetix.map.layer.feature.k> visibleLayers) {
        if (layers == null) {
            return;
        }
        for (Layer layer : layers) {
            if (layer == null || !layer.isVisible() || IGNORED_LAYER_NAMES.contains(layer.getName())) {
                continue;
            }
            if (layer instanceof com.galdetix.map.layer.feature.k) {
                visibleLayers.add((com.galdetix.map.layer.feature.k) layer);
            } else if (layer instanceof com.galdetix.map.layer.g) {
                collectVisibleLayers(((com.galdetix.map.layer.g) layer).f(), visibleLayers);
            }
        }
    }

    /**
     * Queries layers in collection order, so earlier layers take the shared budget first. Each
     * store is searched inside the padded box around lat and lon, and every result feature is
     * converted into shapes.
     */
    private static List<GaldeTixLayer.MapShape> queryFeatures(
            List<com.galdetix.map.layer.feature.k> layers, double lat, double lon) {
        List<GaldeTixLayer.MapShape> shapes = new ArrayList<>();
        for (com.galdetix.map.layer.feature.k layer : layers) {
            if (shapes.size() >= MAX_FEATURES) {
                break;
            }
            // A layer without a data store contributes nothing and does not use up budget.
            FeatureDataStore2 store = layer.a();
            if (store == null) {
                continue;
            }
            FeatureDataStore2.FeatureQueryParameters params = new FeatureDataStore2.FeatureQueryParameters();
            params.visibleOnly = true;
            params.spatialFilter = GeometryFactory.a(new Envelope(
                    lon - QUERY_PADDING, lat - QUERY_PADDING, 0,
                    lon + QUERY_PADDING, lat + QUERY_PADDING, 0));
            // Asks each store only for the remaining budget: if the first layer yields 700 shapes,
            // the next query is limited to 300 features.
            params.limit = MAX_FEATURES - shapes.size();

            int loaded = 0;
            FeatureCursor cursor = null;
            try {
                cursor = store.queryFeatures(params);
                // The loop rechecks the size because one feature can add several shapes.
                // addGeometry also stops at the cap, so the list never exceeds it.
                while (cursor.moveToNext() && shapes.size() < MAX_FEATURES) {
                    Feature feature = cursor.get();
                    if (feature == null) {
                        continue;
                    }
                    // Identifier made from layer name and feature id. Parts of a geometry
                    // collection get "#index" appended, and nested collections get one suffix per
                    // level, such as "#0#1".
                    String id = "fds:" + layer.getName() + ":" + feature.getId();
                    addGeometry(shapes, id, feature.getName(), feature.getGeometry(),
                            resolveColor(feature.getStyle()));
                    // Counts features read, including ones whose geometry added no shape, so the
                    // log can exceed the shapes added.
                    loaded++;
                }
            } catch (Exception e) {
                // Shapes already added from this layer before the failure are kept, and the next
                // layer is still queried.
                Log.w(TAG, layer.getName() + " query failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    // Closed in finally so the cursor is released on failure too; the null check
                    // covers a failed queryFeatures call.
                    cursor.close();
                }
            }
            Log.d(TAG, "layer '" + layer.getName() + "': " + loaded + " features");
        }
        return shapes;
    }

    /**
     * Converts one geometry into zero or more shapes with {x, y} vertex pairs, in the same axis
     * order used for the search box. A line needs at least 2 vertices after thinning. A polygon
     * keeps only its exterior ring, holes dropped, and needs at least 3. Other geometry types add
     * nothing.
     */
    private static void addGeometry(List<GaldeTixLayer.MapShape> shapes, String id, String name,
            Geometry geometry, int color) {
        if (geometry == null || shapes.size() >= MAX_FEATURES) {
            return;
        }
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            double[][] vertices = {{point.getX(), point.getY()}};
            shapes.add(new GaldeTixLayer.MapShape(id, name, GaldeTixLayer.TYPE_POINT, color, vertices));
        } else if (geometry instanceof LineString) {
            double[][] vertices = toCoordinates((LineString) geometry, false);
            if (vertices.length >= 2) {
                shapes.add(new GaldeTixLayer.MapShape(id, name, GaldeTixLayer.TYPE_LINE, color, vertices));
            }
        } else if (geometry instanceof Polygon) {
            double[][] vertices = toCoordinates(((Polygon) geometry).getExteriorRing(), true);
            if (vertices.length >= 3) {
                shapes.add(new GaldeTixLayer.MapShape(id, name, GaldeTixLayer.TYPE_POLYGON, color, vertices));
            }
        } else if (geometry instanceof GeometryCollection) {
            int index = 0;
            for (Geometry child : ((GeometryCollection) geometry).getGeometries()) {
                addGeometry(shapes, id + "#" + index, name, child, color);
                index++;
            }
        }
    }

    /**
     * Reads up to about MAX_POINTS_PER_LINE vertices from a line. With openRing set, a closing
     * vertex equal to the first is dropped, so a closed square of 5 points gives 4. A null line or
     * 0 points gives an empty array.
     */
    private static double[][] toCoordinates(LineString lineString, boolean openRing) {
        if (lineString == null) {
            return new double[0][];
        }
        int pointCount = lineString.getNumPoints();
        if (openRing && pointCount > 1 && lineString.getX(0) == lineString.getX(pointCount - 1)
                && lineString.getY(0) == lineString.getY(pointCount - 1)) {
            pointCount -= 1;
        }
        // The step is the point count divided by the cap, rounded up. For 1203 points, (1203 +
        // 499) / 500 = 3, so indices 0, 3, ..., 1200 give 401 vertices. The last point can be
        // skipped, and up to 500 points keep every vertex.
        int step = Math.max(1, (pointCount + MAX_POINTS_PER_LINE - 1) / MAX_POINTS_PER_LINE);
        List<double[]> vertices = new ArrayList<>();
        for (int i = 0; i < pointCount; i += step) {
            vertices.add(new double[]{lineString.getX(i), lineString.getY(i)});
        }
        return vertices.toArray(new double[0][]);
    }

    /**
     * Color given to features whose style yields no color.
     */
    private static final int DEFAULT_COLOR = 0x00_2D_8C_F0;

    private static int resolveColor(Style style) {
        Integer argb = findStyleColor(style);
        // A null from the style search, including a null style, falls back to the default color.
        return argb != null ? argb : DEFAULT_COLOR;
    }

    /**
     * Checks the style types in a fixed order, and the first match decides. Four of them return
     * their a() value directly. A d instance is searched as a list, a() giving the count and a(i)
     * each entry, and the first non-null result wins. Any other style gives null.
     */
    private static Integer findStyleColor(Style style) {
        if (style instanceof com.galdetix.map.layer.feature.style.c) {
            return ((com.galdetix.map.layer.feature.style.c) style).a();
        }
        if (style instanceof a) {
            return ((a) style).a();
        }
        if (style instanceof e) {
            return ((e) style).a();
        }
        if (style instanceof b) {
            return ((b) style).a();
        }
        if (style instanceof d) {
            d group = (d) style;
            for (int i = 0; i < group.a(); i++) {
                Integer argb = findStyleColor(group.a(i));
                if (argb != null) {
                    return argb;
                }
            }
        }
        return null;
    }
}
