package com.renrolix.sdk;

/**
 * <p>This class contains utility methods for performing mathematical operations over
 * the Galois Fields. Operations use a given primitive polynomial in calculations.</p>
 *
 */
public final class GaloisField  {
    private final int[] expTable;
    private final int[] logTable;
    private final GaloisPolynomial zero;
    private final GaloisPolynomial one;
    /**
     * The primitive is given as bits, with the low bit as the constant term.
     */
    public static final GaloisField DATA_MATRIX_FIELD = new GaloisField(0x012D);
    // x^8 + x^4 + x^3 + x^2 + 1
    public static final GaloisField QR_CODE_FIELD = new GaloisField(0x011D);

    /**
     *
     * @param primitive irreducible polynomial whose coefficients are represented by
     *  the bits of an int, where the least-significant bit represents the constant
     *  coefficient
     */
    private GaloisField(int primitive) {
        // expTable[i] is alpha^i with alpha = 2. Each doubling past 8 bits is reduced by XOR with
        // the primitive, keeping values in 0..255.
        expTable = new int[256];
        logTable = new int[256];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            expTable[i] = x;
            x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
            if (x >= 0x100) {
                x ^= primitive;
            }
        }
        // Stops at 254 because expTable[255] wraps back to expTable[0]. Including it would set
        // logTable[1] to 255 instead of 0.
        for (int i = 0; i < 255; i++) {
            logTable[expTable[i]] = i;
        }
        // logTable[0] == 0 but this should never be used

        zero = new GaloisPolynomial(this, new int[]{0});
        one = new GaloisPolynomial(this, new int[]{1});
    }

    /**
     * In characteristic 2, addition and subtraction are both XOR.
     */
    static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    int exp(int a) {
        return expTable[a];
    }

    GaloisPolynomial getZero() {
        return zero;
    }

    /**
     * Coefficients are highest degree first. Degree 3 with coefficient c gives {c, 0, 0, 0}. A
     * zero coefficient returns the shared zero polynomial.
     */
    GaloisPolynomial buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        }
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new GaloisPolynomial(this, coefficients);
    }

    /**
     * Zero has no logarithm. logTable[0] holds an unused 0, so it is rejected.
     */
    int log(int a) {
        if (a == 0) {
            throw new IllegalArgumentException();
        }
        return logTable[a];
    }

    int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // a^-1 = alpha^(255 - log a), since alpha^255 = 1.
        return expTable[255 - logTable[a]];
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        int logSum = logTable[a] + logTable[b];
        // The log sum is at most 508. Adding the high byte to the low byte reduces it mod 255 into
        // a valid index: 300 becomes 1 + 44 = 45.
        return expTable[(logSum >>> 8) + (logSum & 0xFF)];
    }



}
