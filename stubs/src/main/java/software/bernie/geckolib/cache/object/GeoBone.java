// Stand-in for GeckoLib's GeoBone: a named bone in a model's bone tree, with pivot, rotation and box cubes.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<float[]> cubes = new ArrayList<>();
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float rotX;
    private final float rotY;
    private final float rotZ;

    /** A bone under parent (null for a top-level bone); pivot in model units (1/16 block), rotation in radians. */
    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                   float rotX, float rotY, float rotZ) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    /** Box cubes as {originX, originY, originZ, sizeX, sizeY, sizeZ} in model units. */
    public List<float[]> getCubes() {
        return cubes;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    @Override
    public String toString() {
        return name;
    }
}
