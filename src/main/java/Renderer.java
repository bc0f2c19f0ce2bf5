// A part of the larger game that Masterman3D only constructs; nothing in this program calls it yet.
public final class Renderer {

    public Renderer(Masterman3D game) {
    }
}
