// Stand-in for Minecraft's Options: the client settings the mod reads (hidden GUI, field of view, camera type).
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public CameraType m_92176_() {
        return cameraType;
    }
}
