// Stand-in for the Lottie-like PolystarContent that shapes.PolystarShape creates (not in the tree):
// the content for one star or polygon shape, keeping the shape it was made from.
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;
import shapes.PolystarShape;

public class PolystarContent implements Content {

    private final PolystarShape shape;

    public PolystarContent(LottieDrawable lottieDrawable, Layer layer, PolystarShape shape) {
        this.shape = shape;
    }

    public PolystarShape getShape() {
        return shape;
    }
}
