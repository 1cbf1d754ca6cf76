// Stand-in for the Lottie-like ContentModel that shapes.PolystarShape implements (these types are
// not in the tree, and the real Lottie API has other signatures): a model that builds content.
package shapes;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.Layer;
import content.Content;

public interface ContentModel {

    Content createContent(LottieDrawable lottieDrawable, Layer layer);
}
