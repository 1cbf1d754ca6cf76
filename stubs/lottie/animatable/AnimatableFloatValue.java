// Stand-in for the Lottie-like AnimatableFloatValue type that shapes.PolystarShape holds (not in the
// tree).
package animatable;

public class AnimatableFloatValue {
}
