/*
 * Holds a dense m-by-n table of doubles stored row by row in data, built by allocating, by
 * wrapping a caller's array or by unpacking a column-packed array. Accessors give the size, single
 * entries, the live array, deep copies and inclusive sub-blocks, and clone returns a deep copy
 * through copy.
 */
package obdatro;

import java.io.Serializable;

public class Matrix implements Serializable, Cloneable {
    private double data[][];
    private int m;
    private int n;
    public Matrix(int i, int j)
    {
        m = i;
        n = j;
        data = new double[i][j];
    }

    public Matrix(double ad[][], int i, int j)
    {
        // Keeps the caller's array itself, so later writes to it show through, and i and j are
        // taken as given without checking them against its size.
        data = ad;
        m = i;
        n = j;
    }

    // Builds an m-row matrix from a column-packed one-dimensional array
    public Matrix(double ad[], int i)
    {
        m = i;
        // Entry (j, l) reads ad[j + l*i], so for i = 2 and six values n is 3 and data[1][2] comes
        // from ad[5]; a zero row count is accepted only with an empty array.
        n = i == 0 ? 0 : ad.length / i;
        if(i * n != ad.length)
            throw new IllegalArgumentException("Array length must be a multiple of m.");
        data = new double[i][n];
        for(int j = 0; j < i; j++)
        {
            for(int l = 0; l < n; l++)
                data[j][l] = ad[j + l * i];

        }

    }

    public Matrix copy()
    {
        Matrix matrix = new Matrix(m, n);
        double ad[][] = matrix.getData();
        for(int i = 0; i < m; i++)
        {
            for(int j = 0; j < n; j++)
                ad[i][j] = data[i][j];

        }

        return matrix;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * Returns the internal rows, so edits change this matrix.
     */
    public double[][] getData()
    {
        return data;
    }

    public double[][] getDataCopy()
    {
        double ad[][] = new double[m][n];
        for(int i = 0; i < m; i++)
        {
            for(int j = 0; j < n; j++)
                ad[i][j] = data[i][j];

        }

        return ad;
    }

    public int getRows()
    {
        return m;
    }

    public int getCols()
    {
        return n;
    }

    public double getValue(int i, int j)
    {
        return data[i][j];
    }

    public Matrix subMatrix(int i, int j, int k, int l)
    {
        // Row bounds i..j and column bounds k..l are both inclusive, so (0, 1, 0, 1) yields a
        // 2-by-2 block.
        Matrix matrix = new Matrix(j - i + 1, l - k + 1);
        double ad[][] = matrix.getData();
        try
        {
            for(int i1 = i; i1 <= j; i1++)
            {
                for(int j1 = k; j1 <= l; j1++)
                    ad[i1 - i][j1 - k] = data[i1][j1];

            }

        }
        catch(ArrayIndexOutOfBoundsException _ex)
        {
            throw new ArrayIndexOutOfBoundsException("Submatrix indices");
        }
        return matrix;
    }
}
