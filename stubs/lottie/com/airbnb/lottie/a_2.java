// Stand-in for com.airbnb.lottie.a_2, the drawable type that shapes.PolystarShape takes (not in the
// tree, and not a class the served Lottie library has).
package com.airbnb.lottie;

public class a_2 {
}
