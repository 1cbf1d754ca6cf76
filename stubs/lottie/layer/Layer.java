// Stand-in for the Lottie-like Layer type that shapes.PolystarShape takes (not in the tree).
package layer;

public class Layer {
}
