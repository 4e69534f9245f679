package obdatro;

/**
 * Solves an overdetermined system A x = b in the least squares sense, through a Householder QR
 * decomposition of A (rows at least as many as columns, full column rank).
 */
public class LeastSquaresSolver {
    private final double[][] qr;
    private final double[] rDiag;
    private final int m, n;

    public LeastSquaresSolver(Matrix a) {
        m = a.getRows();
        n = a.getCols();
        qr = a.getDataCopy();
        rDiag = new double[n];
        for (int k = 0; k < n; k++) {
            double norm = 0;
            for (int i = k; i < m; i++) {
                norm = Math.hypot(norm, qr[i][k]);
            }
            if (norm != 0) {
                if (qr[k][k] < 0) {
                    norm = -norm;
                }
                for (int i = k; i < m; i++) {
                    qr[i][k] /= norm;
                }
                qr[k][k] += 1;
                for (int j = k + 1; j < n; j++) {
                    double s = 0;
                    for (int i = k; i < m; i++) {
                        s += qr[i][k] * qr[i][j];
                    }
                    s = -s / qr[k][k];
                    for (int i = k; i < m; i++) {
                        qr[i][j] += s * qr[i][k];
                    }
                }
            }
            rDiag[k] = -norm;
        }
    }

    /**
     * The x (n rows, as many columns as b) that minimises |A x - b|.
     */
    public Matrix solve(Matrix b) {
        if (b.getRows() != m) {
            throw new IllegalArgumentException("Matrix row dimensions must agree.");
        }
        for (int j = 0; j < n; j++) {
            if (rDiag[j] == 0) {
                throw new RuntimeException("Matrix is rank deficient.");
            }
        }
        int nx = b.getCols();
        double[][] x = b.getDataCopy();
        // x = Q^T b
        for (int k = 0; k < n; k++) {
            for (int j = 0; j < nx; j++) {
                double s = 0;
                for (int i = k; i < m; i++) {
                    s += qr[i][k] * x[i][j];
                }
                s = -s / qr[k][k];
                for (int i = k; i < m; i++) {
                    x[i][j] += s * qr[i][k];
                }
            }
        }
        // R x = Q^T b
        for (int k = n - 1; k >= 0; k--) {
            for (int j = 0; j < nx; j++) {
                x[k][j] /= rDiag[k];
            }
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < nx; j++) {
                    x[i][j] -= x[k][j] * qr[i][k];
                }
            }
        }
        Matrix result = new Matrix(n, nx);
        for (int i = 0; i < n; i++) {
            System.arraycopy(x[i], 0, result.getData()[i], 0, nx);
        }
        return result;
    }
}
