/*
 * Wraps A in JAMA's Matrix once and factors it by QR at construction, so any number of right-hand
 * sides can then be solved against that one factorisation.
 */
package obdatro;

import Jama.QRDecomposition;

/**
 * Solves an overdetermined system A x = b in the least squares sense, through JAMA's QR
 * decomposition of A (rows at least as many as columns, full column rank).
 */
public class LeastSquaresSolver {
    private final QRDecomposition qr;

    public LeastSquaresSolver(Matrix a) {
        qr = new QRDecomposition(new Jama.Matrix(a.getData(), a.getRows(), a.getCols()));
    }

    /**
     * The x (as many rows as A has columns, as many columns as b) that minimises |A x - b|.
     */
    public Matrix solve(Matrix b) {
        // JAMA throws here when b has a different number of rows than A, or when A is rank
        // deficient.
        Jama.Matrix x = qr.solve(new Jama.Matrix(b.getData(), b.getRows(), b.getCols()));
        return new Matrix(x.getArray(), x.getRowDimension(), x.getColumnDimension());
    }
}
