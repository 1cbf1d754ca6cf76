/*
 * Immutable model of a star or polygon shape whose point count, position, rotation, inner and
 * outer radii and corner roundness are animatable values. The constructor stores every argument as
 * given and the getters return them unchanged. createContent hands this model, with the drawable
 * and layer, to a new PolystarContent. PolystarType maps the integers 1 and 2 to STAR and POLYGON.
 */
package shapes;

import android.graphics.PointF;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.animatable.AnimatableFloatValue;
import com.airbnb.lottie.model.animatable.AnimatableValue;
import com.airbnb.lottie.model.layer.Layer;
import content.Content;
import content.PolystarContent;

public class PolystarShape implements ContentModel {

    public enum PolystarType {
        STAR(1),
        POLYGON(2);

        private final int value;

        PolystarType(int value) {
            this.value = value;
        }

        /**
         * Linear search over values(). Any integer other than 1 or 2, for example 3, returns null,
         * so a caller can end up storing a null type.
         */
        public static PolystarShape.PolystarType forValue(int value) {
            for (PolystarShape.PolystarType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private final String name;
    private final PolystarType type;
    private final AnimatableFloatValue points;
    private final AnimatableValue<PointF, PointF> position;
    private final AnimatableFloatValue rotation;
    private final AnimatableFloatValue outerRadius;
    private final AnimatableFloatValue outerRoundness;
    private final AnimatableFloatValue innerRadius;
    private final AnimatableFloatValue innerRoundness;
    /**
     * Only stored and exposed through isHidden; no method in this class acts on it.
     */
    private final boolean hidden;

    public PolystarShape(String name, PolystarType type, AnimatableFloatValue points, AnimatableValue<PointF, PointF> position, AnimatableFloatValue rotation,
                        AnimatableFloatValue outerRadius, AnimatableFloatValue outerRoundness, AnimatableFloatValue innerRadius, AnimatableFloatValue innerRoundness,
                        boolean hidden) {
        this.name = name;
        this.type = type;
        this.points = points;
        this.position = position;
        this.rotation = rotation;
        this.outerRadius = outerRadius;
        this.outerRoundness = outerRoundness;
        this.innerRadius = innerRadius;
        this.innerRoundness = innerRoundness;
        this.hidden = hidden;
    }

    @Override
    public Content createContent(
        LottieDrawable lottieDrawable,
        Layer layer
    ) {
        // Builds a new content object on every call, and each one refers back to this same
        // immutable model.
        return new PolystarContent(lottieDrawable, layer, this);
    }

    public AnimatableFloatValue getOuterRadius() {
        return outerRadius;
    }

    public AnimatableFloatValue getInnerRadius() {
        return innerRadius;
    }

    public String getName() {
        return name;
    }

    public AnimatableFloatValue getOuterRoundness() {
        return outerRoundness;
    }

    public AnimatableFloatValue getInnerRoundness() {
        return innerRoundness;
    }

    public AnimatableFloatValue getPoints() {
        return points;
    }

    public AnimatableValue<PointF, PointF> getPosition() {
        return position;
    }


    public AnimatableFloatValue getRotation() {
        return rotation;
    }

    public PolystarType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }
}
