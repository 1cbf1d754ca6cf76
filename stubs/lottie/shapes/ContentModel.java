// Stand-in for the Lottie-like ContentModel that shapes.PolystarShape implements (these types are
// not in the tree, and the real Lottie API has other signatures): a model that builds content.
package shapes;

import com.airbnb.lottie.a_2;
import content.Content;
import layer.Layer;

public interface ContentModel {

    Content createContent(a_2 lottieDrawable, Layer layer);
}
