/*
 * Checks PolystarShape's type lookup, where 1 and 2 give STAR and POLYGON and 0 gives null. It
 * also checks that createContent builds a new PolystarContent on every call, each holding the
 * shape that made it.
 */
package shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import content.PolystarContent;

public class PolystarShapeTest {

	@Test
	public void typeCodesMapToStarAndPolygonAndOtherCodesToNull() {
		assertEquals(PolystarShape.PolystarType.STAR, PolystarShape.PolystarType.forValue(1));
		assertEquals(PolystarShape.PolystarType.POLYGON, PolystarShape.PolystarType.forValue(2));
		assertNull(PolystarShape.PolystarType.forValue(0));
	}

	@Test
	public void createContentHandsTheShapeToANewContentEachCall() {
		// The nulls show that the constructor and createContent work without the other parts of
		// the shape.
		PolystarShape shape = new PolystarShape("star", PolystarShape.PolystarType.STAR, null, null, null, null, null, null, null, false);
		PolystarContent first = (PolystarContent) shape.createContent(null, null);
		assertSame(shape, first.getShape());
		assertNotSame(first, shape.createContent(null, null));
	}
}
