// Stand-in for the Lottie-like Content type that shapes.PolystarShape returns (not in the tree).
package content;

public interface Content {
}
