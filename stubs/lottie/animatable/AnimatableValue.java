// Stand-in for the Lottie-like AnimatableValue type that shapes.PolystarShape holds (not in the tree).
package animatable;

public interface AnimatableValue<K, A> {
}
