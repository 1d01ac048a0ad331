package com.renrolix.sdk;

/**
 * A polynomial whose coefficients are elements of a GaloisField.
 */
final class GaloisPolynomial {
    private final GaloisField field;
    private final int[] coefficients;

    GaloisPolynomial(GaloisField field, int[] coefficients) {
        this.field = field;
        // The array is kept, not copied, so the caller's later writes show here.
        this.coefficients = coefficients;
    }
}
