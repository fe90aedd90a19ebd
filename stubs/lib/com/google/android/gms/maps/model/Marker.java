// Stand-in for the Google Maps SDK's Marker: keeps position, icon, z-index and whether it is removed;
// its info window is kept by the GoogleMap that made it (one window at a time). Identity equality,
// so it works as a HashMap key.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker: GoogleMap keeps which info window is shown. */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float zIndex;
    private final boolean draggable;
    private final float infoWindowAnchorU;
    private final float infoWindowAnchorV;
    private boolean removed;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        zIndex = options.getZIndex();
        draggable = options.isDraggable();
        infoWindowAnchorU = options.getInfoWindowAnchorU();
        infoWindowAnchorV = options.getInfoWindowAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The icon set last, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public void showInfoWindow() {
        if (!removed) owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        hideInfoWindow();
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
